/*
 * Walks the first-run screens one activity at a time: each step clicks a control, then next()
 * reads the started intent, checks its target class and builds that screen from it. The guest test
 * goes through language, country and gender to home. It then checks the CM user and the QuickBlox
 * user held by the stub server, and the link between them. The migration tests store a device GUID
 * and let splash hand over to migration. They wait for migration to finish and clear the GUID, and
 * then expect splash again; a known GUID ends signed in, an unknown one back at language choice.
 */
package com.fenmelio.chatmeydanim;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.MigrationActivity;
import com.fenmelio.chatmeydanim.activity.SelectCountryActivity2;
import com.fenmelio.chatmeydanim.activity.SelectGenderActivity;
import com.fenmelio.chatmeydanim.activity.SelectLanguageActivity;
import com.fenmelio.chatmeydanim.activity.SplashAcitivity;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CmApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A new install onboards as a guest; a stored device account migrates. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void newUserOnboardsAsGuestIntoHome() {
        TestSupport.resetApp();
        Activity language = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        // The label is English until a language is chosen; pressing Turkish relabels the same
        // screen at once.
        assertEquals("Choose", text(language.findViewById(R.id.choose_textview)));
        language.findViewById(R.id.turkish_button).performClick();
        assertEquals("Seç", text(language.findViewById(R.id.choose_textview)));
        language.findViewById(R.id.choose_textview).performClick();

        // No Play services under the host: straight to the country list, now in Turkish.
        Activity country = next(language, SelectCountryActivity2.class);
        assertEquals("Seç", text(country.findViewById(R.id.choose_country_textview)));
        RecyclerView list = (RecyclerView) country.findViewById(R.id.recycler_country_list);
        // Measuring and laying out the list in a 480 by 800 box creates its row views; without it
        // getChildAt finds no rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Türkiye", text(list.getChildAt(0).findViewById(R.id.text_country_name)));
        assertEquals("Almanya", text(list.getChildAt(1).findViewById(R.id.text_country_name)));
        // Row 1 is Almanya, so the guest's country becomes DE, as the final check expects.
        list.getChildAt(1).performClick();
        country.findViewById(R.id.choose_country_textview).performClick();

        Activity gender = next(country, SelectGenderActivity.class);
        gender.findViewById(R.id.select_gender_me_female_button).performClick();
        gender.findViewById(R.id.select_gender_partner_both_button).performClick();
        gender.findViewById(R.id.select_gender_ok_textview).performClick();
        // The gender screen starts home only once its server calls answer, so the test polls
        // before next() reads the intent.
        TestSupport.waitFor(() -> shadowOf(gender).peekNextStartedActivity() != null);
        HomeActivity home = (HomeActivity) next(gender, HomeActivity.class);
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());

        JsonObject user = TestSupport.server().cm.users.get(PrefUtils.getCmUserId(gender));
        // Joining the five fields gives one failure message showing them all: TR from the Turkish
        // button, DE from Almanya, FEMALE and BOTH from the gender buttons, and GUEST status.
        assertEquals("TR DE FEMALE BOTH GUEST", user.get("language").getAsString() + " " + user.get("country").getAsString()
                + " " + user.get("gender").getAsString() + " " + user.get("preferredGender").getAsString()
                + " " + user.get("status").getAsString());
        JsonObject qbUser = TestSupport.server().qb.userJson(user.get("externalId").getAsInt());
        // The QuickBlox user found through the CM user's externalId points back at the CM id, so
        // the two accounts link both ways.
        assertEquals(user.get("id").getAsString(), qbUser.get("external_user_id").getAsString());
    }

    @Test
    public void storedDeviceAccountMigratesThenStartsSignedIn() {
        Activity splash = migrate(CmApi.SEED_DEVICE_ID);
        assertEquals("legacy_member", PrefUtils.getUserName(splash));
        long id = PrefUtils.getCmUserId(splash);
        JsonObject qbUser = TestSupport.server().qb.userJson(Integer.parseInt(PrefUtils.getCmUserExternalId(splash)));
        assertEquals("legacy_member", qbUser.get("login").getAsString());
        // The default picture goes up as the user's photo.
        TestSupport.waitFor(() -> TestSupport.server().cm.users.get(id).has("profileImage"));
        // The CM profileImage equals the QuickBlox user's blob_id, so one uploaded file backs both
        // accounts.
        assertEquals(qbUser.get("blob_id").getAsString(), TestSupport.server().cm.users.get(id).get("profileImage").getAsString());
        next(splash, HomeActivity.class);
        // The static flags turn true once each session opens; only then is UserManager.QB_USER set
        // for the comparison.
        TestSupport.waitFor(() -> HomeActivity.isCMOk && HomeActivity.isQBOk);
        assertEquals(qbUser.get("id").getAsInt(), (int) UserManager.QB_USER.getId());
    }

    @Test
    public void unknownDeviceGuidClearsEverythingAndStartsOver() {
        // migrate already returns the splash it hands over to; that splash must go on to language
        // choice, as a new install does.
        next(migrate("no-such-device"), SelectLanguageActivity.class);
    }

    /** Runs migration for the stored GUID until it hands over to splash, the GUID cleared. */
    private static Activity migrate(String guid) {
        TestSupport.resetApp();
        PrefUtils.setGuid(RuntimeEnvironment.getApplication(), guid);
        // A stored GUID makes splash route to migration.
        Activity migration = next(Robolectric.buildActivity(SplashAcitivity.class).setup().get(), MigrationActivity.class);
        TestSupport.waitFor(migration::isFinishing);
        // Checked before splash is built again, so the next splash routing runs with no GUID
        // stored.
        assertNull(PrefUtils.getGuid(migration));
        return next(migration, SplashAcitivity.class);
    }

    private static Activity next(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen is read
        // once; the class check fails at the step that went elsewhere.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the received intent keeps whatever extras the previous screen set.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
