/*
 * Shows the talk-time packs, buys the tapped one and credits it through the CM API. Each list
 * position maps by index to PRODUCT_IDS and PRICES, which line up with the purchase_pack_titles
 * and purchase_pack_advantages arrays and the three colors. A tap calls Billing.buy. A null
 * purchase or a failed receipt call is reported as a PURCHASE_FAIL activity and shown as a toast.
 * An accepted receipt replaces the cached user and stored balance and broadcasts
 * user_balance_changed.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.adapter.PurchaseAdapter;
import com.fenmelio.chatmeydanim.enums.UserActivityType;
import com.fenmelio.chatmeydanim.model.cmapimodel.PurchaseReceipt;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserActivityRequest;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.model.viewmodel.PurchaseItem;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.fenmelio.chatmeydanim.util.ToastHelper;

import org.json.JSONObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubbilling.Billing;

/**
 * Lists the talk-time packs. A tapped pack is bought from the store; a paid purchase is sent to
 * the CM API as a receipt, which credits the balance shown in the drawer.
 */
public class PurchaseActivity2 extends DrawerActivity implements PurchaseAdapter.OnViewClickListener {

    /**
     * Same order as the packs built in getPurchaseItems.
     */
    private static final String[] PRODUCT_IDS = {"cm_pack_30", "cm_pack_60", "cm_pack_120"};
    /**
     * Prices shown on the packs. This array and both string arrays need an entry at every index of
     * PRODUCT_IDS, or getPurchaseItems throws.
     */
    private static final String[] PRICES = {"15", "25", "45"};

    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // Called after setContentView so that the layout is in place when the base and drawer
        // setup run.
        super.onCreateBaseActivity();
        super.onCreateDrawer();

        // The toolbar title is the pack entry of the registered-user drawer list, the same index
        // getSelfNavDrawerItem returns.
        setToolBar(getResources().getStringArray(R.array.drawer_items_real)[REAL_NAVDRAWER_ITEM_PACK]);
        setRecyclerView();
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return REAL_NAVDRAWER_ITEM_PACK;
    }

    private void setRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.purchase_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        PurchaseAdapter adapter = new PurchaseAdapter(this, getPurchaseItems());
        mRecyclerView.setAdapter(adapter);
        // A tap calls onContextClick with the row position.
        adapter.setOnRecyclerViewClickListener(this);
    }

    private ArrayList<PurchaseItem> getPurchaseItems() {
        String[] titles = getResources().getStringArray(R.array.purchase_pack_titles);
        String[] advantages = getResources().getStringArray(R.array.purchase_pack_advantages);
        int[] colors = {getResources().getColor(R.color.cm_blue), getResources().getColor(R.color.cm_green),
                getResources().getColor(R.color.cm_orange)};

        ArrayList<PurchaseItem> items = new ArrayList<>();
        // The bound comes from PRODUCT_IDS, so with three ids, indexes 0, 1 and 2 are read from
        // each array.
        for (int i = 0; i < PRODUCT_IDS.length; i++) {
            PurchaseItem item = new PurchaseItem();
            item.title = titles[i];
            item.advantage = advantages[i];
            item.price = PRICES[i];
            item.iconColor = colors[i];
            // The middle pack is the one marked popular.
            item.isPopular = i == 1;
            items.add(item);
        }
        return items;
    }

    @Override
    public void onContextClick(View v, int position) {
        // position indexes PRODUCT_IDS directly, so row 1 buys cm_pack_60.
        buy(PRODUCT_IDS[position]);
    }

    private void buy(String productId) {
        // buy returns the purchase directly, with null for any failure; no store callback is
        // awaited here.
        Billing.Purchase purchase = Billing.buy(productId);
        if (purchase == null) {
            purchaseFailed(productId);
        } else {
            sendReceipt(purchase);
        }
    }

    private void sendReceipt(final Billing.Purchase purchase) {
        PurchaseReceipt receipt = new PurchaseReceipt();
        receipt.setProductId(purchase.productId);
        receipt.setOrderId(purchase.orderId);
        receipt.setPurchaseToken(purchase.purchaseToken);

        // The dialog is hidden first in both callbacks.
        showLoadingProgressDialog();
        CMAdapter.getService().sendPurchaseReceipt(receipt, new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                hideLoadingProgressDialog();
                // A success with no user in the answer leaves the cache, the balance and the
                // screen unchanged and shows no toast.
                if (userResponse != null && userResponse.getUser() != null) {
                    UserManager.setCMUser(userResponse.getUser());
                    UserManager.updateCMUserPrefData(userResponse.getUser());
                    // DrawerActivity rebuilds the drawer, balance included, on this broadcast.
                    LocalBroadcastManager.getInstance(PurchaseActivity2.this).sendBroadcast(new Intent("user_balance_changed"));
                    ToastHelper.showToastLong(PurchaseActivity2.this, getString(R.string.purchase_success));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                hideLoadingProgressDialog();
                // purchase is final so that this callback can read its productId for the report.
                purchaseFailed(purchase.productId);
            }
        });
    }

    /**
     * Reports the failed purchase as a PURCHASE_FAIL user activity and tells the user.
     */
    private void purchaseFailed(String productId) {
        UserActivityRequest activity = new UserActivityRequest();
        activity.setUserId(PrefUtils.getCmUserId(this));
        activity.setUserActivityType(UserActivityType.PURCHASE_FAIL.name());
        // JSONObject.quote escapes the id and wraps it in quotes, so cm_pack_30 gives
        // {"product_id":"cm_pack_30"}.
        activity.setPayload("{\"product_id\":" + JSONObject.quote(productId) + "}");
        UserManager.sendUserActivity(activity);

        ToastHelper.showToastLong(this, getString(R.string.purchase_failed));
    }
}
