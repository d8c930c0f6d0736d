/*
 * Robolectric tests of the static rules in UserStatusController, which decide from a User's status
 * string and name what the drawer, profile pictures and names show, and whether messages and calls
 * may start. Each test builds its own screen through screen() and sets the balance stored by
 * PrefUtils. Refusals are checked by what they leave behind: a toast when the callee does not want
 * the call, or a dialog whose yes button answerYes presses to check which activity it starts. Only
 * status, name and the callee's Configuration are set on the users.
 */
package com.fenmelio.chatmeydanim;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.PurchaseActivity2;
import com.fenmelio.chatmeydanim.activity.RegisterActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.Configuration;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.fenmelio.chatmeydanim.UserStatusController.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The status rules: what guests, registered users and others may see and do. */
@RunWith(RobolectricTestRunner.class)
public class UserStatusControllerTest {

    private final User guest = user("GUEST", "0b1e28ba-9ad1-4a3b-8c7d-0123456789ab");
    private final User real = user("REAL", "deniz");

    @Test
    public void statusDecidesMenuNameAndPictures() {
        assertTrue(isShowDrawerMenuFullItem(real) && isShowDrawerMenuFullItem(user("ACTIVE", "a")));
        // A null user gives false here rather than an exception, as do the guest and BANNED
        // statuses.
        assertFalse(isShowDrawerMenuFullItem(guest) || isShowDrawerMenuFullItem(user("BANNED", "b")) || isShowDrawerMenuFullItem(null));
        assertTrue(isShowUserProfilePicture(real));
        assertFalse(isShowUserProfilePicture(guest) || isShowUserProfilePicture(user("PASSIVE", "p")));
        assertTrue(isProfilePhotoDirectRegisterActivity(guest) && !isProfilePhotoDirectRegisterActivity(real));
        // A REAL user with a null username still counts as a guest name, while the same status
        // with a name does not.
        assertTrue(isUserNameGuest(guest) && isUserNameGuest(user("REAL", null)) && !isUserNameGuest(real));
    }

    @Test
    public void onlyRegisteredUsersSendMessagesAndGuestsAreAskedToRegister() {
        Activity screen = screen();
        assertTrue(isUserSendMessage(screen, real));
        // A permitted sender gets no dialog; the null check relies on no dialog having been shown
        // earlier in this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(isUserSendMessage(screen, guest));
        // The refusal of a guest leaves a dialog whose yes button opens RegisterActivity.
        assertEquals(screen.getString(R.string.message_register), answerYes(screen, RegisterActivity.class));
        assertFalse(isUserSendMessage(screen, null));
    }

    @Test
    public void aCallNeedsARegisteredCallerTheCalleesWishAndBalance() {
        Activity screen = screen();
        User callee = user("REAL", "ayse");
        callee.setConfig(new Configuration());
        callee.getConfig().isWantReceiveVideoCall = false;
        PrefUtils.setUserBalance(screen, 60);
        // With video calls unwanted, an audio call still passes at a balance of 60.
        assertTrue(isUserMakeCall(screen, real, callee, "AUDIO"));
        assertFalse(isUserMakeCall(screen, real, callee, "VIDEO"));
        assertEquals(screen.getString(R.string.core_video_call_not_wanted), ShadowToast.getTextOfLatestToast());
        callee.getConfig().isWantReceiveCall = false;
        assertFalse(isUserMakeCall(screen, real, callee, "AUDIO"));
        assertEquals(screen.getString(R.string.core_call_not_wanted), ShadowToast.getTextOfLatestToast());
        // A refusal because of the callee's wish shows only a toast and never a dialog, so no
        // dialog exists yet at this point.
        assertNull(ShadowDialog.getLatestDialog());

        // A null config passes the callee check, so at a balance of 0 the refusal comes from the
        // balance: a no_balance dialog that leads to PurchaseActivity2.
        callee.setConfig(null);
        PrefUtils.setUserBalance(screen, 0);
        assertFalse(isUserMakeCall(screen, real, callee, "VIDEO"));
        assertEquals(screen.getString(R.string.no_balance), answerYes(screen, PurchaseActivity2.class));
        // A guest caller gets the register dialog, not the balance one, even at zero balance.
        assertFalse(isUserMakeCall(screen, guest, callee, "AUDIO"));
        assertEquals(screen.getString(R.string.message_register), answerYes(screen, RegisterActivity.class));
    }

    @Test
    public void aPrivateMessageNeedsBalanceUnlessTheOpponentIsRegistered() {
        Activity screen = screen();
        // Expects a new screen to start with a stored balance too low for a message; a balance of
        // 1 is then enough.
        assertFalse(isUserBalanceEnoughForMessage(screen));
        PrefUtils.setUserBalance(screen, 1);
        assertTrue(isUserBalanceEnoughForMessage(screen) && isOpponentSendMessage(screen, real));
        // At that same balance of 1, a guest or null opponent still gives false.
        assertFalse(isOpponentSendMessage(screen, guest) || isOpponentSendMessage(screen, null));
    }

    private static Activity screen() {
        // Resets app state through TestSupport before the activity is built, then setup() runs the
        // activity through create, start and resume.
        TestSupport.resetApp();
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Taps yes on the last dialog, which must open the screen; returns the dialog's message. */
    private static String answerYes(Activity screen, Class<?> opens) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity start caused by the click may be posted to the main looper, so the looper
        // is run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the oldest start not yet read, so each call to answerYes
        // consumes the start that its own click caused.
        assertEquals(opens.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static User user(String status, String name) {
        User user = new User();
        user.setStatus(status);
        user.setUsername(name);
        return user;
    }
}
