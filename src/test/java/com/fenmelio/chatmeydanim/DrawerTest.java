/*
 * Robolectric tests of HomeActivity's navigation drawer for a guest and for a registered user.
 * Each test signs a user up on TestSupport's server, edits its stored JSON where needed, builds
 * home and waits for both session flags, then reads the header texts and compares the drawer list
 * with the matching string array. The guest test checks that the photo and the complete-profile
 * item lead to RegisterActivity. The registered test uploads a picture, checks name, balance text
 * and rounded photo, checks that rebroadcasts leave one receiver registration per action, and
 * checks that the photo opens the user's own profile.
 */
package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.DrawerActivity;
import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.ProfileDetailActivity;
import com.fenmelio.chatmeydanim.activity.RegisterActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's header and items follow the user's status (guest or registered). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void guestDrawerOffersRegistrationFromPhotoAndItems() {
        TestSupport.signUpGuest("EN", "US");
        HomeActivity home = homeWithDrawer();
        assertEquals("Guest", text(home, R.id.drawer_profile_name));
        // A guest shows no remaining time.
        assertEquals("", text(home, R.id.remaining_time_textview));
        assertItems(home, R.array.drawer_items_guest);

        home.findViewById(R.id.drawer_profile_photo).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, DrawerActivity.GUEST_NAVDRAWER_ITEM_COMPLETE_PROFILE, 0);
        // The main looper is advanced 300 ms first, so a launch posted with a delay up to that has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent item = shadowOf(home).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), item.getComponent().getClassName());
        // The register intent must carry CLEAR_TOP.
        assertTrue((item.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void registeredDrawerShowsNamePhotoAndBalanceAndOpensMyProfile() throws Exception {
        User user = TestSupport.signUpGuest("EN", "US");
        JsonObject saved = TestSupport.server().cm.users.get(user.getId());
        // A suffix below a million, e.g. nanoTime 123456789012 gives "real789012".
        String name = "real" + System.nanoTime() % 1000000;
        saved.addProperty("username", name);
        saved.addProperty("status", "REAL");
        saved.addProperty("balance", 125);
        // The stored profileImage is the uploaded blob's id.
        saved.addProperty("profileImage", uploadPicture());
        HomeActivity home = homeWithDrawer();
        assertEquals(name, text(home, R.id.drawer_profile_name));
        // Balance 125 seconds shown as minutes and seconds: 125 = 2×60 + 5, so "02m 05s".
        assertEquals("Remaining time: 02m 05s", text(home, R.id.remaining_time_textview));
        assertItems(home, R.array.drawer_items_real);
        ImageView photo = (ImageView) home.findViewById(R.id.drawer_profile_photo);
        // The photo is set after loading, hence the wait for the rounded drawable.
        TestSupport.waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);

        // Each change rebuilds the drawer, whose receiver stays registered under its two actions.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(home);
        broadcasts.sendBroadcastSync(new Intent("user_balance_changed"));
        broadcasts.sendBroadcastSync(new Intent("profile_picture_changed"));
        // Reads LocalBroadcastManager's private map from receiver to its registrations; after both
        // rebuilds home's receiver must have exactly two, one per action.
        Map<?, List<?>> receivers = ReflectionHelpers.getField(broadcasts, "mReceivers");
        assertEquals(2, receivers.get(ReflectionHelpers.getField(home, "mMessageReceiver")).size());

        photo.performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), profile.getComponent().getClassName());
        // Opened as my own profile, carrying my User.
        assertTrue(profile.getBooleanExtra(Const.TAG_IS_MY_PROFILE, false));
        assertEquals(user.getId(), ((User) profile.getSerializableExtra(Const.TAG_USER)).getId());
    }

    private static HomeActivity homeWithDrawer() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Both static flags show that home has opened its two sessions.
        TestSupport.waitFor(() -> HomeActivity.isCMOk && HomeActivity.isQBOk);
        return home;
    }

    private static void assertItems(HomeActivity home, int items) {
        ListAdapter adapter = ((ListView) home.findViewById(R.id.drawer_list)).getAdapter();
        String[] shown = new String[adapter.getCount()];
        for (int i = 0; i < shown.length; i++) {
            // Items are read as strings in order and compared whole with the resource array, so
            // order counts too.
            shown[i] = (String) adapter.getItem(i);
        }
        assertArrayEquals(home.getResources().getStringArray(items), shown);
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** A picture blob on the QuickBlox server (uploaded by another user); its id. */
    private static String uploadPicture() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(TestSupport.server().baseUrl()
                + "/qb/blobs.json?name=me.png&public=true").openConnection();
        post.setRequestMethod("POST");
        // The token of a fresh guest peer authorizes the upload.
        post.setRequestProperty("QB-Token", new Peer("US", "MALE", "GUEST").qbToken);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // An 8×8 PNG is the request body; try-with-resources closes the stream before the
            // response is read.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Parses the JSON reply and returns its id.
        return JsonParser.parseReader(new InputStreamReader(post.getInputStream())).getAsJsonObject().get("id").getAsString();
    }
}
