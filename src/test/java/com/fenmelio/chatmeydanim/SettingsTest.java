/*
 * Tests SettingsActivity and LanguageSettingsActivity for a guest whose home screen has already
 * opened both sessions. Toggled switches are saved into the CM user's config when the screen
 * stops, both on the first visit and after returning to the screen. Choosing a language changes
 * the app locale, restarts home with CLEAR_TOP and updates the server record. Saves are detected
 * by the stub server storing a new JsonObject for the user.
 */
package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.LanguageSettingsActivity;
import com.fenmelio.chatmeydanim.activity.SettingsActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.Configuration;
import com.fenmelio.chatmeydanim.util.LocaleHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings switches and the language settings, reached after home's sessions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * FLAGS and SWITCHES run in parallel: the switch at index i controls the flag at index i,
     * which the checks below depend on.
     */
    private static final String[] FLAGS = {"isNotifyProfileCheck", "isNotifyReceiveCall", "isNotifyReceiveVideoCall",
            "isNotifyReceiveMessage", "isNotifyChatRoomMessage", "isWantReceiveCall", "isWantReceiveVideoCall"};
    private static final int[] SWITCHES = {R.id.mySwitch1, R.id.mySwitch2, R.id.mySwitch3, R.id.mySwitch4,
            R.id.mySwitch5, R.id.mySwitch6, R.id.mySwitch7};

    @Test
    public void changedSwitchesAreSavedToTheCmUserWhenTheScreenStops() {
        long id = signedInAtHome();
        JsonObject before = TestSupport.server().cm.users.get(id);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Only the even indexes are clicked: 0, 2, 4 and 6.
        for (int i = 0; i < SWITCHES.length; i += 2) {
            settings.get().findViewById(SWITCHES[i]).performClick();
        }
        // Saving happens when the screen stops, so nothing reaches the server before this call.
        settings.pause().stop();
        // Compared by identity: the save replaces the user's JsonObject on the server, so the
        // reference changes.
        TestSupport.waitFor(() -> TestSupport.server().cm.users.get(id) != before);
        JsonObject config = TestSupport.server().cm.users.get(id).getAsJsonObject("config");
        for (int i = 0; i < FLAGS.length; i++) {
            // Clicked flags were turned off and the others were left on. For example, index 0
            // expects false and index 1 expects true.
            assertEquals(FLAGS[i], i % 2 != 0, config.get(FLAGS[i]).getAsBoolean());
        }

        // Back from another screen, the switches turned back are saved too.
        JsonObject saved = TestSupport.server().cm.users.get(id);
        // Restarting the screen simulates coming back to it from another screen.
        settings.restart().start().resume();
        for (int i = 0; i < SWITCHES.length; i += 2) {
            // Clicking the same switches again turns them back on, so every flag is expected to be
            // true.
            settings.get().findViewById(SWITCHES[i]).performClick();
        }
        settings.pause().stop();
        TestSupport.waitFor(() -> TestSupport.server().cm.users.get(id) != saved);
        for (String flag : FLAGS) {
            assertTrue(flag, TestSupport.server().cm.users.get(id).getAsJsonObject("config").get(flag).getAsBoolean());
        }

        // A configuration equals only a configuration with the same flags.
        assertFalse(new Configuration().equals(null));
        // A String is passed to check the wrong-type case.
        assertFalse(new Configuration().equals(FLAGS[0]));
    }

    @Test
    public void languageSettingsSwitchTheLanguageAndTheCmUser() {
        long id = signedInAtHome();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The guest signed up with EN, which the screen shows as "English".
        assertEquals("English", ((TextView) settings.findViewById(R.id.current_language_text)).getText().toString());
        settings.findViewById(R.id.languageLayout).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        LanguageSettingsActivity language = Robolectric.buildActivity(LanguageSettingsActivity.class, intent).setup().get();
        // Opening the language screen starts nothing by itself.
        assertNull(shadowOf(language).getNextStartedActivity());

        language.findViewById(R.id.spanish_button).performClick();
        assertEquals("ES", LocaleHelper.getLanguage(language));
        // The Spanish title shows that the resources were reloaded in the new locale.
        assertEquals("Idioma", language.getSupportActionBar().getTitle());
        Intent home = shadowOf(language).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP sends the user back to an existing home screen instead of stacking another
        // one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        TestSupport.waitFor(() -> "ES".equals(TestSupport.server().cm.users.get(id).get("language").getAsString()));
    }

    /** A guest whose home screen has opened both sessions, as settings is reached from there. */
    private static long signedInAtHome() {
        long id = TestSupport.signUpGuest("EN", "US").getId();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Settings is reached from home, so both sessions must be open before the screen is built.
        TestSupport.waitFor(() -> HomeActivity.isCMOk && HomeActivity.isQBOk);
        return id;
    }
}
