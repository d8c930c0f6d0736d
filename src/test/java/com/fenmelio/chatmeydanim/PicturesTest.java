/*
 * Tests the picture flows against the stub server's QuickBlox and CM parts. signIn stores a peer's
 * login in preferences and opens home until both sessions are up, and the later screens read them
 * from UserManager. pickAndCrop stands in for the image picker and the crop screen by answering
 * their result intents with a real PNG file, so the app's own upload code runs. Each test checks
 * both the pictures grid and server state: the QuickBlox user's blob_id, the CM user's
 * profileImage, and UserPictures records read with another peer's token.
 */
package com.fenmelio.chatmeydanim;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.ProfileDetailActivity;
import com.fenmelio.chatmeydanim.activity.ShowPicturesActivity;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My profile picture, my pictures and the pictures screen; picture upload and listing. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    @Test
    public void myProfileChangesThePictureThroughPickCropAndUpload() throws Exception {
        Peer me = new Peer("US", "MALE", "REAL");
        signIn(me);
        ProfileDetailActivity profile = myProfile();
        // Opened with the my-profile flag, the screen offers no message button to oneself.
        assertEquals(View.GONE, profile.findViewById(R.id.send_message_button).getVisibility());

        profile.findViewById(R.id.user_profile_picture).performClick();
        // Row 0 of the dialog the picture tap opens leads to the picker; the returned bytes are
        // the file the app uploads.
        byte[] picture = pickAndCrop(profile, 0);
        // The QuickBlox and CM updates can land at different times, so both are awaited before
        // they are compared.
        TestSupport.waitFor(() -> qbBlob(me) != null && cmImage(me) != null);
        String blob = qbBlob(me);
        assertEquals(blob, cmImage(me));
        assertEquals(blob, UserManager.getCMUser().getProfileImage());
        // A fresh guest peer reads the records, so the listing is the one another user gets.
        JsonArray records = pictures(new Peer("US", "MALE", "GUEST"), me);
        assertEquals(1, records.size());
        JsonObject record = records.get(0).getAsJsonObject();
        assertEquals(blob, record.get("BlobID").getAsString());
        // The blob path and the record's PublicUrl must both return exactly the picked bytes, so
        // the upload kept the file unchanged.
        assertArrayEquals(picture, download(TestSupport.server().baseUrl() + "/qb/blobs/" + blob + "/download.json"));
        assertArrayEquals(picture, download(record.get("PublicUrl").getAsString()));

        profile.findViewById(R.id.my_pictures_button).performClick();
        Activity album = start(profile);
        waitForPictures(album, 1);
        // The add button shows because the album is the signed-in user's own.
        assertEquals(View.VISIBLE, album.findViewById(R.id.add_picture_float_button).getVisibility());
    }

    /** Others see approved pictures only, and a guest's profile picture not at all; they can't delete one. */
    @Test
    public void othersSeeOnlyApprovedPictures() {
        Peer peer = new Peer("US", "FEMALE", "GUEST");
        // Three uploads: this one and the next are approved, the third stays pending, and this one
        // becomes the profile picture below.
        JsonObject profilePicture = approve(peer, upload(peer));
        approve(peer, upload(peer));
        upload(peer);
        // The server's stored object is copied, then the whole CM user is posted back with
        // profileImage set to the first approved blob.
        JsonObject user = TestSupport.server().cm.users.get(peer.cmId).deepCopy();
        user.addProperty("profileImage", profilePicture.get("BlobID").getAsString());
        peer.cm("POST", "/users", user);
        Peer viewer = new Peer("US", "MALE", "REAL");
        viewer.photo();
        signIn(viewer);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileDetailActivity.class);
        intent.putExtra(Const.TAG_ID_USER, String.valueOf(peer.cmId));
        ProfileDetailActivity profile = Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
        // The name appears only once the profile has loaded the peer by id, so the pictures button
        // is pressed after that.
        TestSupport.waitFor(() -> TestSupport.screenText(profile.findViewById(R.id.user_name_textview)).contains(peer.login));
        profile.findViewById(R.id.show_pictures_button).performClick();
        Activity pictures = start(profile);
        // Worked count: 3 uploaded, 1 pending left out, 1 approved one the profile picture left
        // out, so 1 row.
        waitForPictures(pictures, 1);
        assertEquals(View.GONE, pictures.findViewById(R.id.add_picture_float_button).getVisibility());

        // The remove button still answers there, but the server keeps another user's record.
        row(pictures, 0, R.id.delete_image_button).performClick();
        answerYes();
        // A refused delete gives no sign to wait for, so the test waits one fixed second for any
        // reply before checking that nothing changed.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, grid(pictures).getAdapter().getItemCount());
        // The viewer still reads all three records on the server.
        assertEquals(3, pictures(viewer, peer).size());
    }

    /** My album: add two pictures, make the first the profile picture, which then can't be deleted. */
    @Test
    public void albumAddsSetsProfilePictureAndDeletesOnlyOthers() throws Exception {
        Peer me = new Peer("US", "MALE", "REAL");
        signIn(me);
        ProfileDetailActivity profile = myProfile();
        profile.findViewById(R.id.user_profile_picture).performClick();
        // Item 2 of the picture dialog opens the album rather than the picker; start then builds
        // that screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Activity album = start(profile);
        // Each pass uploads one picture and waits for the grid to show count rows, so the second
        // add begins after the first is listed.
        for (int count = 1; count <= 2; count++) {
            album.findViewById(R.id.add_picture_float_button).performClick();
            pickAndCrop(album, 0);
            waitForPictures(album, count);
        }
        // The latest toast is the success message of the second upload.
        assertEquals(album.getString(R.string.toast_succes_upload), ShadowToast.getTextOfLatestToast());
        Peer observer = new Peer("US", "MALE", "GUEST");
        // Record 0 of the server list is taken as the picture in grid row 0, which the next steps
        // make the profile picture.
        String first = pictures(observer, me).get(0).getAsJsonObject().get("BlobID").getAsString();

        // Tapping a row's container and confirming sets that picture as the profile picture and
        // closes the album.
        row(album, 0, R.id.show_pictures_list_container).performClick();
        answerYes();
        TestSupport.waitFor(album::isFinishing);
        // Both back ends now name the first picture as the profile image.
        assertEquals(first, qbBlob(me));
        assertEquals(first, cmImage(me));

        profile.findViewById(R.id.my_pictures_button).performClick();
        Activity mine = start(profile);
        waitForPictures(mine, 2);
        // Row 0 holds the profile picture, so its delete is refused with a toast and the count
        // stays at 2.
        row(mine, 0, R.id.delete_image_button).performClick();
        answerYes();
        assertEquals(mine.getString(R.string.toast_cannot_delete_photo), ShadowToast.getTextOfLatestToast());
        // The second blob id is read before the delete, so its file can be checked afterwards.
        String second = pictures(observer, me).get(1).getAsJsonObject().get("BlobID").getAsString();
        row(mine, 1, R.id.delete_image_button).performClick();
        answerYes();
        waitForPictures(mine, 1);
        // The deleted picture's file goes too.
        TestSupport.waitFor(() -> {
            try {
                download(TestSupport.server().baseUrl() + "/qb/blobs/" + second + "/download.json");
                return false;
            } catch (java.io.FileNotFoundException e) {
                return true;
            }
        });
        assertEquals(1, pictures(observer, me).size());
        // The picture left is the profile picture.
        assertEquals(first, pictures(observer, me).get(0).getAsJsonObject().get("BlobID").getAsString());
    }

    /**
     * Starts over as a new process whose stored login is the peer's account, and opens home, which
     * opens both sessions; the screens reached from home expect them.
     */
    static HomeActivity signIn(Peer peer) {
        // resetApp clears the previous test's state; the stored name, password, CM id and login
        // mark then make home treat the peer as signed in.
        TestSupport.resetApp();
        Context context = RuntimeEnvironment.getApplication();
        PrefUtils.setUserName(context, peer.login);
        PrefUtils.setUserPassword(context, peer.password);
        PrefUtils.setCmUserId(context, peer.cmId);
        PrefUtils.markAsLogin(context);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Until both static flags are true, UserManager lacks the sessions that the screens opened
        // after this need.
        TestSupport.waitFor(() -> HomeActivity.isCMOk && HomeActivity.isQBOk);
        return home;
    }

    /** My profile as the drawer opens it. */
    private static ProfileDetailActivity myProfile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileDetailActivity.class);
        intent.putExtra(Const.TAG_USER, UserManager.getCMUser());
        intent.putExtra(Const.TAG_IS_MY_PROFILE, true);
        return Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
    }

    /**
     * Chooses the row of the shown picture dialog, then answers the picker with a new PNG file and
     * the crop screen with its cropped copy, as they would. Returns the picture's bytes.
     */
    static byte[] pickAndCrop(Activity activity, int row) throws Exception {
        // Clicks a row of the latest alert dialog, so the caller must have just opened the picture
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A random name keeps each call's source file apart from those of earlier calls in the
        // cache directory.
        File source = new File(activity.getCacheDir(), UUID.randomUUID() + ".png");
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // One pixel set from the file's hash makes each picture's bytes differ, so a download can
        // be matched to its own upload.
        image.setRGB(3, 3, source.hashCode());
        ImageIO.write(image, "png", source);
        // Answering RESULT_OK with the file URI makes the activity start the crop screen, read
        // next.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(Uri.fromFile(source), crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app names the crop's destination in EXTRA_OUTPUT; copying the source there stands in
        // for cropping, so the output bytes equal the picked ones.
        Files.copy(source.toPath(), new File(output.getPath()).toPath());
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // Clearing queued starts keeps later start() calls from reading an intent left over from
        // this flow.
        screen.clearNextStartedActivities();
        // These are the source bytes, the same as the copy written to the crop output.
        return Files.readAllBytes(source.toPath());
    }

    /** Builds the pictures screen that the given one started. */
    private static Activity start(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ShowPicturesActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ShowPicturesActivity.class, next).setup().get();
    }

    private static void waitForPictures(Activity activity, int count) {
        // The adapter can be null before the screen's first load, so it is checked before its
        // count is read.
        TestSupport.waitFor(() -> grid(activity).getAdapter() != null && grid(activity).getAdapter().getItemCount() == count);
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.show_pictures_recycler_view);
    }

    private static View row(Activity activity, int position, int id) {
        RecyclerView grid = grid(activity);
        grid.measure(0, 0);
        // Measuring and laying out at 480 by 800 creates the row views that getChildAt reads.
        grid.layout(0, 0, 480, 800);
        return grid.getChildAt(position).findViewById(id);
    }

    /**
     * Expects the latest dialog to be a support AlertDialog; the platform AlertDialog used for the
     * date picker would fail this cast.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's listener runs from a message posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture the peer uploads and records, as the app does; returns the record. */
    private static JsonObject upload(Peer peer) {
        // The string body goes out as UTF-8 text; the answer's public_url and id fill the record
        // the app would write.
        JsonElement blob = peer.qb("POST", "/blobs.json?name=p.png&public=true", "picture");
        JsonObject record = new JsonObject();
        record.addProperty("PublicUrl", blob.getAsJsonObject().get("public_url").getAsString());
        record.addProperty("BlobID", blob.getAsJsonObject().get("id").getAsInt());
        return peer.qb("POST", "/data/UserPictures.json", record).getAsJsonObject();
    }

    /** What the moderators do. */
    private static JsonObject approve(Peer peer, JsonObject record) {
        JsonObject approval = new JsonObject();
        approval.addProperty("isApproved", true);
        // The _id in the upload's answer names the record to approve.
        return peer.qb("PUT", "/data/UserPictures/" + record.get("_id").getAsString() + ".json", approval).getAsJsonObject();
    }

    private static JsonArray pictures(Peer observer, Peer owner) {
        // Filtered by the owner's QuickBlox id; what comes back depends on who asks, as the tests
        // above show.
        return observer.qb("GET", "/data/UserPictures.json?user_id=" + owner.qbId, null).getAsJsonObject().getAsJsonArray("items");
    }

    /** The QB user's picture (file id) on the server, or null. */
    private static String qbBlob(Peer user) {
        JsonElement blob = TestSupport.server().qb.userJson(user.qbId).get("blob_id");
        // Here blob_id is expected to exist, JSON null until a picture is set; cmImage also allows
        // the field to be absent.
        return blob.isJsonNull() ? null : blob.getAsString();
    }

    /** The CM user's profile image on the server, or null. */
    private static String cmImage(Peer user) {
        JsonElement image = TestSupport.server().cm.users.get(user.cmId).get("profileImage");
        return image == null || image.isJsonNull() ? null : image.getAsString();
    }

    /** Downloads as the app does, with its session's token. */
    private static byte[] download(String url) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        // The QB-Token header carries the app's current QuickBlox session token.
        connection.setRequestProperty("QB-Token", UserManager.QB_TOKEN);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // A read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
