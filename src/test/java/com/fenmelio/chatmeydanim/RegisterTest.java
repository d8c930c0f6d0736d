/*
 * Drives RegisterActivity and UserAggrementActivity under Robolectric against the stub server that
 * TestSupport starts. In the first test, a guest signed up by TestSupport enters a nickname, picks
 * a birthday in the date picker and chooses a photo through the gallery and crop intents.
 * Registration is then checked on both the CM record and the QB record. The second test feeds
 * inputs in the order the screen validates them, and the third follows the agreement link. Each
 * test begins with signUpGuest or resetApp because Const, UserManager and HomeActivity keep static
 * state between tests.
 */
package com.fenmelio.chatmeydanim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.RegisterActivity;
import com.fenmelio.chatmeydanim.activity.SplashAcitivity;
import com.fenmelio.chatmeydanim.activity.UserAggrementActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.util.TimeUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A guest completes registration; the user agreement behind its link. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void guestCompletesRegistrationWithBirthdayAndCroppedPhoto() throws Exception {
        User guest = TestSupport.signUpGuest("EN", "US");
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // resetApp set both flags to true, so the screen must clear them during its start-up
        // before it is driven.
        TestSupport.waitFor(() -> !Const.isFirst && !Const.isFirstQB);
        // The remainder keeps at most six digits, giving names like "nick123456" that differ
        // between runs against a server that keeps earlier records.
        String nick = "nick" + System.nanoTime() % 1000000;
        text(screen, R.id.nickname_edittext).setText(nick);
        screen.findViewById(R.id.birthday_edittext).performClick();
        // The click only posts work; draining the looper shows the picker before getLatestDialog
        // reads it.
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate, so month 8 is September and the field reads
        // day-month-year "05-09-1990".
        picker.updateDate(1990, 8, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05-09-1990", text(screen, R.id.birthday_edittext).getText().toString());

        // Gallery, then Crop: its output is a file the cropper would have written.
        screen.findViewById(R.id.register_user_profile_picture).performClick();
        // Item 0 of the chooser is the gallery, which starts the pick intent read on the next
        // line.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // A gallery result carrying a content URI makes the screen start the crop intent fetched
        // next.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        // No cropper runs, so the test writes a 16x16 PNG itself to the output file the crop
        // intent names.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The photo can't be uploaded (its file is gone): the user is told and may try again.
        Path file = Paths.get(cropped.getPath());
        // The bytes are kept so the file can be restored once the failed upload has been seen.
        byte[] photo = Files.readAllBytes(file);
        Files.delete(file);
        screen.findViewById(R.id.register_button).performClick();
        // The first press has to fail because the cropped file is missing, and the generic error
        // toast is what shows it.
        TestSupport.waitFor(() -> screen.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog must be gone and the button enabled again, or the retry below could
        // not be pressed.
        assertFalse(screen.loadingDialog.isShowing());
        assertTrue(screen.findViewById(R.id.register_button).isEnabled());
        Files.write(file, photo);

        screen.findViewById(R.id.register_button).performClick();
        // A successful registration finishes the screen and opens the splash screen.
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(SplashAcitivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(screen.getString(R.string.toast_register_success), ShadowToast.getTextOfLatestToast());
        JsonObject saved = TestSupport.server().cm.users.get(guest.getId());
        // Status, username and birthday are joined into one string so a single assertion compares
        // all three, with the birthday stored as the timestamp of the typed date.
        assertEquals("REAL " + nick + " " + TimeUtils.convertCMDateToTimeStamp("05-09-1990"), saved.get("status").getAsString()
                + " " + saved.get("username").getAsString() + " " + saved.get("birthday").getAsLong());
        // The QB user is looked up by the guest's external id, which is parsed as an int.
        JsonObject qbUser = TestSupport.server().qb.userJson(Integer.parseInt(guest.getExternalId()));
        assertEquals(nick, qbUser.get("login").getAsString());
        assertTrue(qbUser.get("tag_list").getAsString().contains(Const.TAG_REAL));
        // The CM profile image equals the QB blob id, so both records point to the same uploaded
        // photo.
        assertEquals(qbUser.get("blob_id").getAsString(), saved.get("profileImage").getAsString());
    }

    @Test
    public void registrationNeedsANicknameAnAdultBirthdayAndAPhoto() {
        TestSupport.resetApp();
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // "ab" fails on length before characters are checked, "ab c" fails on its space, and "abc"
        // passes both and stops at the empty birthday.
        assertEquals(screen.getString(R.string.warning_short_nickname), register(screen, "ab"));
        assertEquals(screen.getString(R.string.warning_nickname_character), register(screen, "ab c"));
        assertEquals(screen.getString(R.string.warning_empty_birthdate), register(screen, "abc"));
        // Today minus eighteen years plus one day is a birthday that is one day short of eighteen,
        // so the age warning must show.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -18);
        day.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat format = new SimpleDateFormat(TimeUtils.CM_DATE_FORMAT, Locale.ENGLISH);
        screen.setDate(format.format(day.getTime()));
        assertEquals(screen.getString(R.string.warning_18_years), register(screen, "abc"));
        // Eighteen today is enough; then the missing photo is asked for.
        day.add(Calendar.DAY_OF_MONTH, -1);
        screen.setDate(format.format(day.getTime()));
        // The helper returns the latest toast, which could be left over from an earlier press; the
        // reset makes null mean no toast was shown at all.
        ShadowToast.reset();
        assertNull(register(screen, "abc"));
        Dialog warning = ShadowDialog.getLatestDialog();
        // The missing photo is reported in a dialog, not a toast, so its message view is read
        // directly.
        assertEquals(screen.getString(R.string.warning_empty_profile_photo), ((TextView) warning.findViewById(android.R.id.message)).getText());
        ((android.support.v7.app.AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the support-library warning leads to a platform AlertDialog, the same kind
        // the photo chooser uses in the first test.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void agreementLinkShowsTheAgreementFromTheServer() {
        TestSupport.resetApp();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The screen's CM token must be set before the link is followed.
        TestSupport.waitFor(() -> UserManager.CM_TOKEN != null);
        register.findViewById(R.id.read_user_agreement_text).performClick();
        Intent intent = shadowOf(register).getNextStartedActivity();
        // Robolectric launches nothing by itself, so the agreement screen is built from the
        // captured intent.
        UserAggrementActivity screen = Robolectric.buildActivity(UserAggrementActivity.class, intent).setup().get();
        // The title is filled in only when the server reply reaches the main looper, so the test
        // polls for it.
        TestSupport.waitFor(() -> "User Agreement".equals(text(screen, R.id.agreement_title).getText().toString()));
        String content = text(screen, R.id.agreement_content).getText().toString();
        // Passing the content as the message prints it on failure. The check requires the items to
        // be separated by a newline.
        assertTrue(content, content.startsWith("1. You must be 18 or older") && content.contains("service.\n2. Be respectful"));
        screen.findViewById(R.id.agreement_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Taps register with the nickname; the toast it shows. */
    private static String register(RegisterActivity screen, String nick) {
        text(screen, R.id.nickname_edittext).setText(nick);
        screen.findViewById(R.id.register_button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static TextView text(Activity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    private static void idle() {
        // Runs only what is already queued on the main looper and does not wait for replies from
        // other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
