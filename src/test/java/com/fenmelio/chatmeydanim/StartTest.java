/*
 * Tests how SplashAcitivity routes at start-up: a new install goes to language selection, a
 * signed-in guest goes home, and a stored device GUID goes to migration even when a login is
 * stored. The helper builds the splash screen, requires it to finish and returns the class it
 * started. When the start.screen system property is set, the first test also prints the texts of
 * the language screen and saves a 480x800 PNG of it.
 */
package com.fenmelio.chatmeydanim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.MigrationActivity;
import com.fenmelio.chatmeydanim.activity.SelectLanguageActivity;
import com.fenmelio.chatmeydanim.activity.SplashAcitivity;
import com.fenmelio.chatmeydanim.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import stubserver.CmApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start: a new install is routed to language selection, a signed-in user home, a stored
 * device GUID to migration (before the login state is looked at). Also the README's start command:
 * with -Dstart.screen=FILE it prints what the screen shows and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newInstallOpensLanguageSelection() throws Exception {
        // Starts the stub server without signing anyone up, so no stored login exists.
        TestSupport.server();
        Activity splash = Robolectric.buildActivity(SplashAcitivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SelectLanguageActivity.class.getName(), next.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(SelectLanguageActivity.class, next).setup().get();
        View root = screen.getWindow().getDecorView();
        // Collects only visible, non-empty texts, so the check sees what a user would see.
        String text = TestSupport.screenText(root);
        assertTrue(text, text.contains("English"));

        String png = System.getProperty("start.screen");
        if (png != null) {
            System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:\n" + text);
            // A view that is not attached to a window must be measured and laid out before draw
            // paints it at this size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png);
        }
    }

    @Test
    public void signedInUserGoesHome() {
        TestSupport.signUpGuest("EN", "US");
        assertEquals(HomeActivity.class.getName(), nextScreen());
        // The stored login is kept out of backups.
        assertEquals(0, RuntimeEnvironment.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void storedDeviceGuidGoesToMigrationEvenWhenSignedIn() {
        TestSupport.signUpGuest("EN", "US");
        // The stub server's seed device id is stored as the GUID on top of an existing login to
        // show that the GUID is checked first.
        PrefUtils.setGuid(RuntimeEnvironment.getApplication(), CmApi.SEED_DEVICE_ID);
        assertEquals(MigrationActivity.class.getName(), nextScreen());
    }

    private static String nextScreen() {
        Activity splash = Robolectric.buildActivity(SplashAcitivity.class).setup().get();
        // The splash screen finishes itself after it hands off to the next screen.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
