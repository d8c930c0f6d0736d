/*
 * Exercises the push path end to end under Robolectric. A GCM receive intent built by gcm goes to
 * GcmBroadcastReceiver, which must start GcmIntentService under a held wake lock. Handling that
 * intent must post a notification, send a local broadcast on new-push-event and release the lock.
 * push returns the notification's content intent, and open fires it through SplashAcitivity into
 * HomeActivity and waits for both sessions. The tests then check which screen home starts and,
 * through viewedReports, whether a NOTIFICATION_VIEWED activity reached the CM test server. The
 * broadcasts field fills only after listen has registered for them.
 */
package com.fenmelio.chatmeydanim;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.fenmelio.chatmeydanim.activity.ChatActivity;
import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.ProfileDetailActivity;
import com.fenmelio.chatmeydanim.activity.SplashAcitivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.push.GcmBroadcastReceiver;
import com.fenmelio.chatmeydanim.push.GcmIntentService;
import com.google.gson.JsonObject;
import com.quickblox.chat.model.QBDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.CmApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A GCM message becomes a notification and a local broadcast; opening it routes through splash. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Message texts of the broadcasts received since listen(), in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void eachMessageKindBecomesANotificationAndABroadcast() {
        listen();
        // The three message types that the service turns into notifications.
        String[] handled = {"gcm", "deleted_messages", "send_error"};
        for (String kind : handled) {
            // push expects exactly one notification every time, so each kind replaces the previous
            // notification rather than adding to it.
            PendingIntent open = push(gcm(kind, "collapse_key", "event1", "user_id", "7", "message", "hi " + kind));
            Intent splash = shadowOf(open).getSavedIntent();
            assertEquals(SplashAcitivity.class.getName(), splash.getComponent().getClassName());
            // Neither a dialog nor a type: a call.
            assertEquals("audio_call", splash.getStringExtra("type"));
            // The push carries no trackPN, and the splash intent receives the string false.
            assertEquals("false", splash.getStringExtra("trackPN"));
        }
        // One broadcast per handled kind, each carrying its message text, in delivery order.
        assertEquals("[hi gcm, hi deleted_messages, hi send_error]", broadcasts.toString());

        // Other message types are ignored.
        deliver(gcm("send_event", "collapse_key", "event1", "user_id", "7", "message", "other"));
        // The single notification is still the send_error one, so no notification was posted for
        // send_event.
        assertEquals("hi send_error", shadowOf(notifications().get(0)).getContentText());
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void profileViewedOpensTheProfileAndTrackedPushIsReported() throws Exception {
        // The signed-up guest is the user whose viewing of the notification gets reported.
        User me = TestSupport.signUpGuest("EN", "TR");
        Peer viewer = new Peer("TR", "MALE", "REAL");
        // collapse_key event42 turns into notification_id 42 in the report checked below.
        HomeActivity home = open(push(gcm("gcm", "collapse_key", "event42", "user_id", String.valueOf(viewer.cmId),
                "type", "profile_viewed", "message", "viewed", "trackPN", "true")));
        Intent profile = waitForStart(home);
        assertEquals(ProfileDetailActivity.class.getName(), profile.getComponent().getClassName());
        // The viewer's CM id goes in user_id, and the profile screen receives a User with that id,
        // shown as someone else's.
        assertEquals(viewer.cmId, ((User) profile.getSerializableExtra(Const.TAG_USER)).getId());
        assertFalse(profile.getBooleanExtra(Const.TAG_IS_MY_PROFILE, true));

        final String viewerId = String.valueOf(viewer.cmId);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !viewedReports(viewerId).isEmpty();
            }
        });
        List<JsonObject> reports = viewedReports(viewerId);
        assertEquals(1, reports.size());
        assertEquals(me.getId(), reports.get(0).get("userId").getAsLong());
        // With trackPN true, the payload holds the digits of event42 and the viewer's id as
        // user_external_id.
        assertEquals("{\"notification_id\":\"42\",\"user_external_id\":\"" + viewer.cmId + "\"}",
                reports.get(0).get("payload").getAsString());
    }

    @Test
    public void missedCallOpensTheRecentsTab() throws Exception {
        TestSupport.signUpGuest("EN", "TR");
        // missed_video_call sends home to its third tab, index 2.
        PendingIntent missed = push(gcm("gcm", "collapse_key", "event43", "user_id", "5",
                "type", "missed_video_call", "message", "missed"));
        // Opened again, while both sessions are open, it goes there as well.
        for (int i = 0; i < 2; i++) {
            // The same PendingIntent is sent each time, and every pass builds a new splash and
            // home.
            final HomeActivity home = open(missed);
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem() == 2;
                }
            });
        }

        // A launch that carries no tracking flag at all goes home too.
        Intent untracked = new Intent(app, SplashAcitivity.class).putExtra("user_id", "5")
                .putExtra("collapse_key", "event45").putExtra("type", "missed_audio_call");
        SplashAcitivity splash = Robolectric.buildActivity(SplashAcitivity.class, untracked).setup().get();
        // Splash starts home directly, so the intent is checked on splash itself.
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newMessageOpensTheChatAndUntrackedPushIsNotReported() throws Exception {
        TestSupport.signUpGuest("EN", "TR");
        Peer sender = new Peer("TR", "FEMALE", "REAL");
        // dialog_id marks a message push; user_id here is the sender's QB id, not the CM id.
        HomeActivity home = open(push(gcm("gcm", "collapse_key", "event44", "user_id", String.valueOf(sender.qbId),
                "dialog_id", "d1", "message", "hello")));
        Intent chat = waitForStart(home);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(sender.qbId), chat.getStringExtra("user_external_id"));
        // The dialog handed to the chat includes the sender among its occupants.
        assertTrue(((QBDialog) chat.getSerializableExtra("dialog")).getOccupants().contains(sender.qbId));
        // This push had no trackPN, so nothing was reported for it.
        assertTrue(viewedReports(String.valueOf(sender.qbId)).isEmpty());
    }

    /**
     * extras must come in key, value pairs; each pair becomes a string extra.
     */
    private static Intent gcm(String messageType, String... extras) {
        // The action that GCM uses for received messages.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("message_type", messageType);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** GCM's broadcast through the receiver to the service, which must let the device sleep again. */
    private void deliver(Intent gcm) {
        // Cleared so the next started service read is the one this delivery starts.
        shadowOf(app).clearStartedServices();
        new GcmBroadcastReceiver().onReceive(app, gcm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The most recent wake lock is taken to be the receiver's, which must be held while the
        // service is pending.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Runs the service's intent handling synchronously on this thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        // Once handling is done, the service must have released the lock.
        assertFalse(lock.isHeld());
        // Runs the work the service posted to the main thread, such as delivering the local
        // broadcast to listen's receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the push and answers the shown notification's content intent. */
    private PendingIntent push(Intent gcm) {
        deliver(gcm);
        List<Notification> shown = notifications();
        // Exactly one notification; a second one would mean an earlier push was not replaced.
        assertEquals(1, shown.size());
        assertEquals(gcm.getStringExtra("message"), shadowOf(shown.get(0)).getContentText());
        // The content intent is what tapping the notification would send.
        return shown.get(0).contentIntent;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("new-push-event"));
    }

    /** Opens the notification: splash, then home with its sessions and tabs. */
    private HomeActivity open(PendingIntent notification) throws Exception {
        // Sending the PendingIntent records the splash start on the application, which is where it
        // is read.
        notification.send();
        Intent toSplash = shadowOf(app).getNextStartedActivity();
        SplashAcitivity splash = Robolectric.buildActivity(SplashAcitivity.class, toSplash).setup().get();
        // Every push these tests open must pass through splash to home.
        Intent toHome = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        // Home's sessions must be ready before it starts the screen the push routes to.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HomeActivity.isCMOk && HomeActivity.isQBOk;
            }
        });
        return home;
    }

    private static Intent waitForStart(final HomeActivity home) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the start in place, so the get that follows returns the same intent.
                return shadowOf(home).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Matches the id as a quoted string anywhere in the payload, so it finds ids stored as JSON
     * strings, such as user_external_id.
     */
    private static List<JsonObject> viewedReports(String userExternalId) {
        CmApi cm = TestSupport.server().cm;
        List<JsonObject> found = new ArrayList<>();
        synchronized (cm) {
            for (JsonObject activity : cm.activities) {
                if ("NOTIFICATION_VIEWED".equals(activity.get("userActivityType").getAsString())
                        && activity.get("payload").getAsString().contains("\"" + userExternalId + "\"")) {
                    found.add(activity);
                }
            }
        }
        return found;
    }
}
