/*
 * Signs a guest in and fills the register form with a nickname another peer already holds, a
 * birthday from the date picker and a picked and cropped photo, then presses register. The test
 * expects the taken-nickname toast, the button enabled again and the screen still open. It also
 * expects both server records unchanged: the QuickBlox login stays the guest's own and the CM
 * status stays GUEST.
 */
package com.fenmelio.chatmeydanim;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.fenmelio.chatmeydanim.activity.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up: registering a guest under a nickname that another user holds. */
@RunWith(RobolectricTestRunner.class)
public class NicknameTakenTest {

    @Test
    public void nicknameHeldByAnotherUserIsRefused() throws Exception {
        Peer holder = new Peer("US", "FEMALE", "REAL");
        Peer me = new Peer("US", "MALE", "GUEST");
        PicturesTest.signIn(me);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.nickname_edittext)).setText(holder.login);
        register.findViewById(R.id.birthday_edittext).performClick();
        // Idling the main looper lets the date picker be shown before it is read as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The picker opens 18 years back, the youngest age accepted.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        register.findViewById(R.id.register_user_profile_picture).performClick();
        // Row 0 of the picture dialog leads to the GET_CONTENT picker that pickAndCrop answers;
        // with a picture set, only the nickname can fail.
        PicturesTest.pickAndCrop(register, 0);

        register.findViewById(R.id.register_button).performClick();
        String taken = register.getString(R.string.toast_username_already_taken);
        TestSupport.waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()));
        // An enabled button lets the user correct the nickname and press register again.
        assertTrue(register.findViewById(R.id.register_button).isEnabled());
        assertFalse(register.isFinishing());
        // The guest's QuickBlox login is still his own, so the refused name was not written there
        // either.
        assertEquals(me.login, TestSupport.server().qb.userJson(me.qbId).get("login").getAsString());
        assertEquals("GUEST", TestSupport.server().cm.users.get(me.cmId).get("status").getAsString());
    }
}
