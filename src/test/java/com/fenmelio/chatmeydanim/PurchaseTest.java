/*
 * Covers buying packs on PurchaseActivity2, swapping Billing.store for each test and checking the
 * results on the CM test server. Each test first makes a registered user with signUpReal. It then
 * either reaches the packs screen from home's drawer or builds it directly, lays out the
 * RecyclerView with packs so its rows exist, and clicks a row. A failed buy must show the failure
 * toast and leave a PURCHASE_FAIL activity on the server, which activities looks up. A paid buy
 * must credit the balance both on the server and in the screen's remaining-time text. The @After
 * hook puts Billing.store back to UNPAID after every test, so a store set in one test cannot carry
 * into the next.
 */
package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.DrawerActivity;
import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.PurchaseActivity2;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubbilling.Billing;
import stubserver.CmApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The packs screen, reached from a registered user's drawer, buying through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void unpaidAgain() {
        Billing.store = Billing.UNPAID;
    }

    @Test
    public void drawerOpensPacksAndUnpaidPurchaseIsReportedAndTold() {
        final User me = signUpReal();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until both sessions report ready before touching the drawer.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HomeActivity.isCMOk && HomeActivity.isQBOk;
            }
        });
        ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
        // The position of the pack entry in a registered user's drawer, used as both position and
        // id.
        int pack = DrawerActivity.REAL_NAVDRAWER_ITEM_PACK;
        // performItemClick needs a row view; taking it from the adapter avoids relying on the list
        // having laid out its rows.
        drawer.performItemClick(drawer.getAdapter().getView(pack, null, drawer), pack, pack);
        // Advances the main looper by 300 ms, so a start the drawer delays by up to that long has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PurchaseActivity2.class.getName(), next.getComponent().getClassName());

        PurchaseActivity2 purchase = Robolectric.buildActivity(PurchaseActivity2.class, next).setup().get();
        RecyclerView list = packs(purchase);
        // Counting children depends on the measure and layout that packs() performs.
        assertEquals(3, list.getChildCount());
        String text = TestSupport.screenText(list);
        // Each row reads top to bottom as price, minutes and label.
        assertTrue(text, text.contains("15TL\n30 Minutes\nStarter pack\n25TL\n60 Minutes\nMost popular\n45TL\n120 Minutes\nBest value"));

        // Billing.store is UNPAID here, so buying the first pack fails.
        list.getChildAt(0).performClick();
        // The toast is checked right after the click, while the server report arrives later and is
        // polled.
        assertEquals(purchase.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        final CmApi cm = TestSupport.server().cm;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activities(cm, me.getId(), "PURCHASE_FAIL").isEmpty();
            }
        });
        // The report's payload names the product that was tried, here the first pack's id.
        assertTrue(activities(cm, me.getId(), "PURCHASE_FAIL").get(0).get("payload").getAsString().contains("\"cm_pack_30\""));
        // Nothing is credited when the purchase fails.
        assertEquals(0, cm.users.get(me.getId()).get("balance").getAsInt());
    }

    @Test
    public void paidPurchaseCreditsTheBalanceShownInTheDrawer() {
        final User me = signUpReal();
        // A store that succeeds for any product and echoes the product id into the order id and
        // the token.
        Billing.store = new Billing.Store() {
            @Override
            public Billing.Purchase buy(String productId) {
                Billing.Purchase purchase = new Billing.Purchase();
                purchase.productId = productId;
                purchase.orderId = "order-" + productId;
                purchase.purchaseToken = "token-" + productId;
                return purchase;
            }
        };
        final PurchaseActivity2 purchase = Robolectric.buildActivity(PurchaseActivity2.class).setup().get();
        final TextView balance = (TextView) purchase.findViewById(R.id.remaining_time_textview);
        // Waits for the starting balance text with zero minutes and seconds, so the change after
        // buying can be told apart.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return balance.getText().toString().endsWith(" 00m 00s");
            }
        });

        // The second row is the 60-minute pack: 60 × 60 = 3600 seconds on the server, shown as 60m
        // 00s.
        packs(purchase).getChildAt(1).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return balance.getText().toString().endsWith(" 60m 00s");
            }
        });
        assertEquals(3600, TestSupport.server().cm.users.get(me.getId()).get("balance").getAsInt());
        assertEquals(purchase.getString(R.string.purchase_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiptRefusedByTheServerIsReportedAsFailed() {
        final User me = signUpReal();
        // Returns a product id the server does not know and no order or token, so the server
        // refuses the receipt.
        Billing.store = new Billing.Store() {
            @Override
            public Billing.Purchase buy(String productId) {
                Billing.Purchase purchase = new Billing.Purchase();
                purchase.productId = "cm_pack_unknown";
                return purchase;
            }
        };
        final PurchaseActivity2 purchase = Robolectric.buildActivity(PurchaseActivity2.class).setup().get();
        // Clicks only after both first-run flags have cleared.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Const.isFirst && !Const.isFirstQB;
            }
        });
        // The third row is bought this time, though the store reports the unknown id regardless.
        packs(purchase).getChildAt(2).performClick();
        final CmApi cm = TestSupport.server().cm;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activities(cm, me.getId(), "PURCHASE_FAIL").isEmpty();
            }
        });
        // The failure toast and the hidden loading dialog together show that the failure path
        // ended the wait for the purchase.
        assertEquals(purchase.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(purchase.loadingDialog.isShowing());
    }

    /** A guest made registered on the server (a birthday, as completing registration gives). */
    private static User signUpReal() {
        User guest = TestSupport.signUpGuest("EN", "TR");
        CmApi cm = TestSupport.server().cm;
        // Synchronized on cm, as activities() is, so this edit is not interleaved with other code
        // holding the same lock.
        synchronized (cm) {
            cm.users.get(guest.getId()).addProperty("birthday", 631152000L);
        }
        return guest;
    }

    private static RecyclerView packs(PurchaseActivity2 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.purchase_recycler_view);
        // Measures with zero specs and then lays out a fixed 480 by 2000 area, so the adapter
        // binds rows for all three packs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static List<JsonObject> activities(CmApi cm, long userId, String type) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (cm) {
            // Matches are copied while the lock is held, so callers can use the list after it is
            // released.
            for (JsonObject activity : cm.activities) {
                if (activity.get("userId").getAsLong() == userId && type.equals(activity.get("userActivityType").getAsString())) {
                    found.add(activity);
                }
            }
        }
        return found;
    }
}
