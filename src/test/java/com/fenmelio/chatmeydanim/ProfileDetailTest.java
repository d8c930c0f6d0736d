/*
 * Drives another user's profile screen under Robolectric, checking it against the CM data of the
 * test server. Each test builds a ProfileDetailActivity from an intent that carries either a bare
 * id under TAG_ID_USER or a whole User under TAG_USER. It then checks the shown text, the recorded
 * interaction, the picture spinner and which screen each button starts. The helper open always
 * marks the profile as not the viewer's own, text reads any TextView by id, and answerYes confirms
 * the latest yes/no dialog and returns the class it launched. Most tests open home first so a
 * signed-in viewer exists, and results that arrive asynchronously are polled with
 * TestSupport.waitFor.
 */
package com.fenmelio.chatmeydanim;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.ChatActivity;
import com.fenmelio.chatmeydanim.activity.ProfileDetailActivity;
import com.fenmelio.chatmeydanim.activity.PurchaseActivity2;
import com.fenmelio.chatmeydanim.activity.RegisterActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile: what it shows, the recorded view, and the status rules of its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailTest {

    /**
     * setup() drives the activity through create, start and resume before returning it, so
     * whatever the screen begins on launch has already started when the test gets it.
     */
    private static ProfileDetailActivity open(String extra, Serializable value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileDetailActivity.class);
        intent.putExtra(extra, value);
        // Always false here: every profile these tests open belongs to someone other than the
        // viewer.
        intent.putExtra(Const.TAG_IS_MY_PROFILE, false);
        return Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Checks the shown yes/no dialog's message, answers yes and returns the screen it opened. */
    private static String answerYes(Activity activity, int messageId) {
        // Takes whichever dialog was shown most recently, so the caller must have just triggered
        // it; if a different kind of dialog came up, the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted to the main thread, so the started activity
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the start, so a second call right after sees only a
        // later start.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheUserFetchedByIdAndRecordsTheView() {
        String country = HomePeopleTest.newCountry();
        Peer peer = new Peer(country, "FEMALE", "REAL");
        // Born tomorrow 30 years ago: 29 until tomorrow.
        LocalDate birthday = LocalDate.now().minusYears(30).plusDays(1);
        // The server keeps the birthday as epoch seconds at local midnight, so the age the screen
        // computes uses the same day boundary as the expected value below.
        TestSupport.server().cm.users.get(peer.cmId).addProperty("birthday", birthday.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
        // Opening home signs in the viewer, whose CM id is then read as the user doing the
        // viewing.
        HomePeopleTest.openHome(country);
        long me = UserManager.getCMUser().getId();

        // As the room chat opens a profile from a picture: only the CM id.
        ProfileDetailActivity profile = open(Const.TAG_ID_USER, String.valueOf(peer.cmId));
        // The profile is fetched by id asynchronously; once the name shows, the fetched user has
        // been bound to the views.
        TestSupport.waitFor(() -> peer.login.equals(text(profile, R.id.user_name_textview)));
        // The expected age comes from the same Period rule as the birthday set above, so the check
        // holds on whatever day the test runs.
        int age = Period.between(birthday, LocalDate.now()).getYears();
        assertEquals(String.valueOf(age), text(profile, R.id.user_age_textview));
        assertEquals("Test City " + country, text(profile, R.id.user_location_textview));

        // Finds the first interaction from the viewer to the peer; only that entry's type decides
        // the result, and polling goes on while none is found.
        TestSupport.waitFor(() -> {
            for (JsonObject view : TestSupport.server().cm.interactions) {
                if (view.get("userId").getAsLong() == me && view.get("targetUserId").getAsLong() == peer.cmId) {
                    return "PROFILE_VIEWED".equals(view.get("userInteractionActivityType").getAsString());
                }
            }
            return false;
        });
    }

    @Test
    public void onlyRegisteredUsersPicturesAreShown() {
        // Only a signed-in home is needed; no peer is fetched, because each User is passed to the
        // screen whole.
        HomePeopleTest.openHome(HomePeopleTest.newCountry());
        // GUEST, then REAL: the two profiles differ only in status.
        for (String status : new String[]{"GUEST", "REAL"}) {
            User other = new User();
            other.setUsername("someone");
            other.setGender("MALE");
            other.setStatus(status);
            // Both passes use the same picture name, so any difference in the spinner comes from
            // the status alone.
            other.setProfileImage("42");
            ProfileDetailActivity profile = open(Const.TAG_USER, other);
            // The picture's spinner goes only when the default picture is shown instead.
            int spinner = profile.findViewById(R.id.profile_detail_loading).getVisibility();
            // The status is the assertion message, so a failure names the case.
            assertEquals(status, "REAL".equals(status) ? View.VISIBLE : View.GONE, spinner);
            // The pictures screen gets the real picture either way.
            profile.findViewById(R.id.show_pictures_button).performClick();
            // The start is consumed here, so the next loop pass reads only its own.
            Intent pictures = shadowOf(profile).getNextStartedActivity();
            assertEquals(status, "42", ((User) pictures.getSerializableExtra(Const.TAG_USER)).getProfileImage());
        }
    }

    @Test
    public void aUserWithoutAChatIdIsNotCalled() {
        // Signs in through ChatTest.App, whose sessions are released by close() at the end.
        ChatTest.App app = ChatTest.App.signIn(600);
        User other = new User();
        other.setUsername("someone");
        other.setGender("MALE");
        // A REAL user with no chat id set, so the missing id is the only thing that can stop the
        // call.
        other.setStatus("REAL");
        ProfileDetailActivity profile = open(Const.TAG_USER, other);
        profile.findViewById(R.id.call_button).performClick();
        // Null means the click started no activity at all.
        assertNull(shadowOf(profile).getNextStartedActivity());
        app.close();
    }

    @Test
    public void buttonsFollowTheStatusRules() {
        String country = HomePeopleTest.newCountry();
        Peer peer = new Peer(country, "MALE", "REAL");
        HomePeopleTest.openHome(country);
        // Opened by CM id alone, as in the test above, so the screen fetches the peer itself.
        ProfileDetailActivity profile = open(Const.TAG_ID_USER, String.valueOf(peer.cmId));
        TestSupport.waitFor(() -> peer.login.equals(text(profile, R.id.user_name_textview)));

        // A guest is asked to register before calling or messaging.
        profile.findViewById(R.id.call_button).performClick();
        // Each click shows a fresh dialog, which answerYes then reads as the latest one.
        assertEquals(RegisterActivity.class.getName(), answerYes(profile, R.string.message_register));
        profile.findViewById(R.id.send_message_button).performClick();
        assertEquals(RegisterActivity.class.getName(), answerYes(profile, R.string.message_register));

        // Registered (a birthday given) but with no balance: told so and offered the packs.
        User me = UserManager.getCMUser();
        // The status must turn REAL before the next click, or the guest rules would still apply;
        // the wait below checks for this.
        me.setBirthday(631152000L);
        UserManager.updateCMUser(me, false);
        TestSupport.waitFor(() -> "REAL".equals(UserManager.getCMUser().getStatus()));
        // With zero balance, a video call gets the no-balance prompt, whose yes opens the packs
        // screen.
        profile.findViewById(R.id.video_call_button).performClick();
        assertEquals(PurchaseActivity2.class.getName(), answerYes(profile, R.string.no_balance));

        // Messaging needs no balance, so a registered user goes straight to the chat.
        profile.findViewById(R.id.send_message_button).performClick();
        Intent[] chat = new Intent[1];
        // The start arrives asynchronously; the one-element array lets the polling lambda keep the
        // intent it consumed.
        TestSupport.waitFor(() -> (chat[0] = shadowOf(profile).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        // The chat is addressed by the peer's QB id, not its CM id.
        assertEquals(String.valueOf(peer.qbId), chat[0].getStringExtra("user_external_id"));
        // The message click started exactly one screen.
        assertNull(shadowOf(profile).getNextStartedActivity());

        // The private chat's call looks the other user up by its QB id (CM users by external ids)
        // before the same rules run.
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, chat[0]).setup().get();
        // Kept so the wait can tell when the call's dialog has replaced it, since the lookup
        // finishes asynchronously.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(chatScreen).clickMenuItem(R.id.action_audio_call);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals(PurchaseActivity2.class.getName(), answerYes(chatScreen, R.string.no_balance));
    }
}
