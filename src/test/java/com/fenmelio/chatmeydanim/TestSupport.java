package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.SelectGenderActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBHttp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: the stub server, waiting on the main looper, reading a screen. */
public final class TestSupport {

    private TestSupport() {
    }

    public static StubServer server() {
        try {
            return StubServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static state lives across tests in one process: starts each test as a new process would,
     * with the stub server running.
     */
    public static void resetApp() {
        server();
        // Replies still in flight for the previous test's screens land before the reset.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (QBChatService.isInitialized() && QBChatService.getInstance().isLoggedIn()) {
            QBChatService.getInstance().logout();
        }
        QBHttp.setToken(null);
        Const.isFirst = true;
        Const.isFirstQB = true;
        UserManager.QB_USER = null;
        UserManager.QB_TOKEN = null;
        UserManager.CM_TOKEN = null;
        UserManager.sessionConfig = null;
        UserManager.setCMUser(null);
        HomeActivity.isCMOk = false;
        HomeActivity.isQBOk = false;
        HomeActivity.isFromNotification = false;
        HomeActivity.tabPosition = 0;
    }

    /**
     * Signs a new guest up through the onboarding chain's last screen (gender), as a new install
     * does, until it opens home, then starts over as a new process with the stored login. Returns the CM user.
     */
    public static User signUpGuest(String language, String country) {
        resetApp();
        User request = new User();
        request.setLanguage(language);
        request.setCountry(country);
        request.setLocation("Test City");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectGenderActivity.class);
        intent.putExtra(Const.TAG_USER_REQUEST, request);
        final SelectGenderActivity gender = Robolectric.buildActivity(SelectGenderActivity.class, intent).setup().get();
        gender.findViewById(R.id.select_gender_ok_textview).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(gender).getNextStartedActivity() != null;
            }
        });
        User user = UserManager.getCMUser();
        resetApp();
        return user;
    }

    /** Runs the main looper until the condition holds (HTTP replies arrive from other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Pulls the list down as a finger does: its spinner turns and the screen's refresh runs. */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** The texts of the shown text views under the view, in order, one per line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
