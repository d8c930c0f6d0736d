package com.fenmelio.chatmeydanim;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenmelio.chatmeydanim.activity.SelectLanguageActivity;
import com.fenmelio.chatmeydanim.activity.SplashAcitivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, start: a new install is routed to language selection. Also the README's start command:
 * with -Dstart.screen=FILE it prints what the screen shows and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newInstallOpensLanguageSelection() throws Exception {
        TestSupport.server();
        Activity splash = Robolectric.buildActivity(SplashAcitivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SelectLanguageActivity.class.getName(), next.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(SelectLanguageActivity.class, next).setup().get();
        View root = screen.getWindow().getDecorView();
        String text = TestSupport.screenText(root);
        assertTrue(text, text.contains("English"));

        String png = System.getProperty("start.screen");
        if (png != null) {
            System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:\n" + text);
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png);
        }
    }
}
