/*
 * Drives the profile-viewers screen against the stub server in two tests. The first signs a guest
 * in through home, shows the still-empty screen, records a profile view from a second peer over
 * HTTP, then checks two paths: a pull-to-refresh on the open screen and a newly built screen. Both
 * must list that viewer, and a tap must open his profile. The second test plants a CM token the
 * server does not know, so the screen's first load fails and the server's message surfaces as a
 * toast.
 */
package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.fenmelio.chatmeydanim.activity.LooksForMeActivity;
import com.fenmelio.chatmeydanim.activity.ProfileDetailActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Who viewed my profile (CM profile views), and a failed CM call shown to the user. */
@RunWith(RobolectricTestRunner.class)
public class LooksForMeTest {

    @Test
    public void listsWhoViewedMyProfileAndOpensTheirProfile() {
        // openHome signs up a guest in a fresh country and waits for home's tabs, so UserManager
        // holds the CM user whose id becomes the view's target below.
        HomePeopleTest.openHome(HomePeopleTest.newCountry());
        LooksForMeActivity empty = Robolectric.buildActivity(LooksForMeActivity.class).setup().get();
        View background = empty.findViewById(R.id.profile_viewed_empty_screen_background);
        // The viewer is created only after this wait, so the first load can find no views and must
        // show the empty background.
        TestSupport.waitFor(() -> background.getVisibility() == View.VISIBLE);

        Peer viewer = new Peer("DE", "MALE", "REAL");
        viewer.photo();
        JsonObject view = new JsonObject();
        view.addProperty("userId", viewer.cmId);
        view.addProperty("targetUserId", UserManager.getCMUser().getId());
        view.addProperty("duration", 0);
        view.addProperty("userInteractionActivityType", "PROFILE_VIEWED");
        view.addProperty("payload", "");
        // The view is posted with the viewer's own CM token, as his phone would, so the server
        // records him as the one who looked.
        viewer.cm("POST", "/interactions", view);

        // Pulled to refresh, the empty screen lists the viewer, with the picture downloaded with
        // the session's token, and its empty background goes.
        TestSupport.pullToRefresh(empty.findViewById(R.id.profile_viewed_list_swipe_refresh_layout));
        RecyclerView refreshed = (RecyclerView) empty.findViewById(R.id.profile_viewed_list_recycler_view);
        TestSupport.waitFor(() -> refreshed.getChildCount() > 0);
        assertEquals(View.GONE, background.getVisibility());
        ImageView photo = refreshed.getChildAt(0).findViewById(R.id.profile_viewed_item_photo);
        TestSupport.waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);

        // A second screen, built after the view exists, checks the initial load as well as the
        // refresh above.
        LooksForMeActivity looks = Robolectric.buildActivity(LooksForMeActivity.class).setup().get();
        RecyclerView list = (RecyclerView) looks.findViewById(R.id.profile_viewed_list_recycler_view);
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        String text = TestSupport.screenText(list);
        assertTrue(text, text.contains(viewer.login));
        // One posted view gives exactly one row.
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        Intent next = shadowOf(looks).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(viewer.cmId, ((User) next.getSerializableExtra(Const.TAG_USER)).getId());
    }

    @Test
    public void aFailedCallIsShownAsAToast() {
        // A session token the server does not know, with the sessions taken as open.
        TestSupport.resetApp();
        // Set after resetApp, so these are the state the activity starts from.
        Const.isFirst = false;
        Const.isFirstQB = false;
        UserManager.CM_TOKEN = "stale-token";
        Robolectric.buildActivity(LooksForMeActivity.class).setup();
        // The expected text is the server's own error message; waitFor polls because the failing
        // call answers asynchronously.
        TestSupport.waitFor(() -> "Session not found".equals(ShadowToast.getTextOfLatestToast()));
    }
}
