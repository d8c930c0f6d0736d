package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.ProfileDetailActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: both sessions, three tabs, the people tab (CM online users) and a tap to a profile. */
@RunWith(RobolectricTestRunner.class)
public class HomePeopleTest {

    /** A country no other test uses, so the online list holds only this test's users. */
    static String newCountry() {
        return "X" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();
    }

    /** A new guest of the country opens home as a signed-in user does; returns once the tabs are built. */
    static HomeActivity openHome(String country) {
        TestSupport.signUpGuest("EN", country);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitFor(() -> ((ViewPager) home.findViewById(R.id.pager)).getAdapter() != null);
        return home;
    }

    @Test
    public void peopleTabListsOnlineUsersOfMyCountryAndOpensTheTappedProfile() {
        String country = newCountry();
        Peer neighbour = new Peer(country, "FEMALE", "REAL");
        neighbour.photo();
        Peer man = new Peer(country, "MALE", "REAL");
        Peer foreigner = new Peer(newCountry(), "MALE", "REAL");
        HomeActivity home = openHome(country);

        assertNotNull(UserManager.CM_TOKEN);
        assertNotNull(UserManager.QB_USER);
        assertEquals(3, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());

        RecyclerView list = (RecyclerView) home.findViewById(R.id.people_list_recycler_view);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        String text = TestSupport.screenText(list);
        assertTrue(text, text.contains(neighbour.login));
        assertFalse(text, text.contains(foreigner.login));
        // My preferred gender (women, as onboarding checks it first) keeps only them.
        assertFalse(text, text.contains(man.login));
        assertFalse(text, text.contains(UserManager.getCMUser().getUsername()));
        // Her picture is downloaded with the session's token.
        ImageView photo = list.getChildAt(0).findViewById(R.id.people_list_profile_image_view);
        TestSupport.waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(neighbour.cmId, ((User) next.getSerializableExtra(Const.TAG_USER)).getId());
        assertFalse(next.getBooleanExtra(Const.TAG_IS_MY_PROFILE, true));
    }
}
