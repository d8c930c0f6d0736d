/*
 * Robolectric test of ContactActivity for a user whose home was opened for DE. The phone-code
 * spinner must list +90 first and preselect the country's code, a one-character message must be
 * refused with an error on the field, and a filled form must reach the server as a complaint. The
 * test then picks the complaints by my CM user id and checks the message, the mail and the code
 * joined to the phone number.
 */
package com.fenmelio.chatmeydanim;

import android.widget.EditText;
import android.widget.Spinner;

import com.fenmelio.chatmeydanim.activity.ContactActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Contact form: the message rule, the phone codes, and sending it as a CM complaint. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void checksTheMessageAndSendsItWithThePhoneCodeOfMyCountry() {
        HomePeopleTest.openHome("DE");
        long me = UserManager.getCMUser().getId();
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        Spinner codes = (Spinner) contact.findViewById(R.id.phone_code_spinner);
        // +90 comes first even for DE; the selection follows my country.
        assertEquals("+90", codes.getItemAtPosition(0));
        assertEquals("+49", codes.getSelectedItem());

        EditText message = (EditText) contact.findViewById(R.id.contact_message_edittext);
        // Too short: the send is refused and the field shows the error.
        message.setText("x");
        contact.findViewById(R.id.contact_send_button).performClick();
        assertEquals(contact.getString(R.string.contact_cannot_be_null_error), String.valueOf(message.getError()));

        message.setText("Hello team");
        ((EditText) contact.findViewById(R.id.contact_mail_edittext)).setText("me@example.com");
        ((EditText) contact.findViewById(R.id.contact_phone_edittext)).setText("1511234567");
        contact.findViewById(R.id.contact_send_button).performClick();
        // Success shows only as a toast, so the test waits for it.
        TestSupport.waitFor(() -> contact.getString(R.string.toast_message_success).equals(ShadowToast.getTextOfLatestToast()));

        List<JsonObject> mine = new ArrayList<>();
        // The server's complaint list is shared with other tests, so only mine count, and there
        // must be exactly one.
        for (JsonObject complaint : TestSupport.server().cm.complaints) {
            if (complaint.get("userId").getAsLong() == me) {
                mine.add(complaint);
            }
        }
        assertEquals(1, mine.size());
        assertEquals("Hello team", mine.get(0).get("message").getAsString());
        assertEquals("me@example.com", mine.get(0).get("email").getAsString());
        // Selected code and typed number are joined with no separator: "+49" and "1511234567" give
        // "+491511234567".
        assertEquals("+491511234567", mine.get(0).get("msisdn").getAsString());
    }
}
