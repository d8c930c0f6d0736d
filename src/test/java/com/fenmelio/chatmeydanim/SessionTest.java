/*
 * Tests the session start-up of HomeActivity against the stub server. Success restores the stored
 * CM and QB users, aligns the tokens, starts the call listener service and builds the tabs. A CM
 * failure shows the server's message and leaves home without tabs. A stale QB token is replaced so
 * that the rooms still load. Static state from UserManager, Const, QBHttp and HomeActivity is read
 * directly, and signUpGuest resets it before each case.
 */
package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.service.IncomeCallListenerService;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.quickblox.core.QBHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session chain (CMSessionManager/QBSessionManager through BaseActivity and HomeActivity):
 * success, CM failure, and the refresh after a "Required session" error.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void bothSessionsRestoreTheStoredUserThenHomeBuildsItsTabs() {
        User guest = TestSupport.signUpGuest("EN", "US");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The pager gets its adapter only after both sessions succeed, so this wait covers the
        // whole chain.
        TestSupport.waitFor(() -> pager(home).getAdapter() != null);
        assertEquals(guest.getId(), UserManager.getCMUser().getId());
        // The CM user's external id is the QB user id written as a string.
        assertEquals(guest.getExternalId(), String.valueOf(UserManager.QB_USER.getId()));
        assertEquals(QBHttp.getToken(), UserManager.QB_TOKEN);
        assertTrue(UserManager.CM_TOKEN != null && !Const.isFirst && !Const.isFirstQB);
        // The first service the home screen starts is the call listener, and it receives the QB
        // login.
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(IncomeCallListenerService.class.getName(), service.getComponent().getClassName());
        assertEquals(UserManager.QB_USER.getLogin(), service.getStringExtra("user_login"));
        assertEquals(View.GONE, home.findViewById(R.id.toolbar_progress).getVisibility());
    }

    /** A stored id that is nobody's, or a stored password that is no longer the CM user's. */
    @Test
    public void cmSessionFailureShowsTheCmErrorAndLeavesTheLoadingState() {
        // Each round signs up a new guest, because signUpGuest resets the statics that the
        // previous round's home screen changed.
        for (String expected : new String[]{"User not found", "Password is wrong"}) {
            User guest = TestSupport.signUpGuest("EN", "US");
            if (expected.startsWith("User")) {
                // A stored id that no guest has makes the CM lookup fail with "User not found".
                PrefUtils.setCmUserId(CMApplication.getInstance(), 987654321L);
            } else {
                // Changing the password only on the server record makes the stored login's
                // password mismatch.
                TestSupport.server().cm.users.get(guest.getId()).addProperty("password", "changed elsewhere");
            }
            // Without the reset, the wait below could be satisfied by a toast from the earlier
            // round.
            ShadowToast.reset();
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, home.findViewById(R.id.toolbar_progress).getVisibility());
            assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());
            // No adapter means the tabs were never built after the failure.
            assertNull(pager(home).getAdapter());
        }
    }

    @Test
    public void requiredSessionErrorReopensBothSessionsAndTheRoomsLoad() {
        TestSupport.signUpGuest("EN", "US");
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitFor(() -> pager(first.get()).getAdapter() != null);
        // Destroying the first screen leaves the static session state of the process in place.
        first.pause().stop().destroy();
        // The QB session expires while the process lives on; home opens again on the stale token.
        QBHttp.setToken("expired");
        // Both copies of the token are set to the same stale value, as they would be after a real
        // expiry.
        UserManager.QB_TOKEN = "expired";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitFor(() -> {
            RecyclerView rooms = (RecyclerView) home.findViewById(R.id.room_list_recycler_view);
            return rooms != null && rooms.getAdapter() != null && rooms.getAdapter().getItemCount() > 0;
        });
        // The stale token has been replaced, and the new one is the same in QBHttp and
        // UserManager.
        assertTrue(!"expired".equals(QBHttp.getToken()) && QBHttp.getToken().equals(UserManager.QB_TOKEN));
        assertTrue(HomeActivity.isCMOk && HomeActivity.isQBOk);
    }

    private static ViewPager pager(HomeActivity home) {
        return (ViewPager) home.findViewById(R.id.pager);
    }
}
