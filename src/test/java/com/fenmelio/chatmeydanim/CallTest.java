/*
 * Signs in an app user with a starting balance of 600, drives CallActivity through its views and
 * the chat menu, and plays the remote side with Peer objects that send and record call signals.
 * Results are checked against TestSupport.server(): reported interactions, the user's server
 * balance, and the chat messages the peer receives. The tests poll with TestSupport.waitFor and
 * move the main looper's clock forward to pass call timers. ringtone registers the beep media
 * before each test, and tearDown closes the app afterwards.
 */
package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.CallActivity;
import com.fenmelio.chatmeydanim.activity.ChatActivity;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quickblox.videochat.webrtc.QBRTCConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Outgoing and incoming calls through CallActivity and IncomeCallListenerService. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private ChatTest.App app;

    @Before
    public void ringtone() {
        // The outgoing call loops res/raw/beep: the host's media player must know it (an hour long).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void tearDown() {
        // app stays null if a test fails before signing in, so there is nothing to close.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void outgoingCallAnsweredAndHungUpIsReportedChargedAndShownInTheChat() {
        app = ChatTest.App.signIn(600);
        Peer peer = new Peer("US", "FEMALE", "REAL");
        peer.chatLogin();
        ChatActivity chat = ChatTest.openPrivateChat(app, peer, "hello");
        // The audio call is placed from the chat menu after "hello" is shown in the history.
        CallActivity call = call(chat);
        TestSupport.waitFor(() -> peer.signal("call") != null);
        peer.accept(peer.signal("call"));
        // The hang-up button turning visible is the sign that the call is connected.
        TestSupport.waitFor(() -> call.findViewById(R.id.handUpVideoCall).getVisibility() == View.VISIBLE);
        // The host leaves every window hidden from the app (window visibility GONE), so the call
        // timer would never tick: the window is shown, as on a device.
        ReflectionHelpers.callInstanceMethod(call.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Five seconds of looper time let the call timer tick, which is why the reported duration
        // is at least 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        call.findViewById(R.id.handUpVideoCall).performClick();
        // The click finishes the activity at once, before the peer sees the hangup signal.
        assertTrue(call.isFinishing());
        TestSupport.waitFor(() -> peer.signal("hangup") != null);

        TestSupport.waitFor(() -> interaction("AUDIO_CALL") != null);
        assertEquals(peer.cmId, interaction("AUDIO_CALL").get("targetUserId").getAsLong());
        long duration = interaction("AUDIO_CALL").get("duration").getAsLong();
        assertTrue(duration >= 5);
        // The server charges one unit per reported second: a duration of 5 leaves 595.
        assertEquals(600 - duration, TestSupport.server().cm.users.get(app.me.getId()).get("balance").getAsInt());
        // The drawer's balance counts the call's timer ticks: at most the reported duration.
        int shown = PrefUtils.getUserBalance(call);
        // The balance in preferences is below 600 but never below the server's charge, because it
        // follows the timer ticks.
        assertTrue(String.valueOf(shown), shown < 600 && shown >= 600 - duration);
        // The call entry, sent to the peer, counts the timer's ticks too.
        TestSupport.waitFor(() -> ChatTest.received(peer, "{\"call_status\":\"AUDIO_CALL\"") != null);
        int seconds = JsonParser.parseString(ChatTest.received(peer, "{\"call_status\"")).getAsJsonObject().get("duration").getAsInt();
        // The message duration equals the ticks taken off the stored balance: a shown balance of
        // 595 means 5 seconds.
        assertEquals(600 - shown, seconds);

        // Reopening the chat with the same intent loads the history again, now with the call
        // entry.
        ChatActivity again = app.start(new Intent(chat.getIntent()), ChatActivity.class);
        RecyclerView list = again.findViewById(R.id.chat_recycler);
        TestSupport.waitFor(() -> ChatTest.shown(list).contains(again.getString(R.string.status_you_called)));
        // The entry shows the seconds as 00:SS, so 5 seconds appear as "00:05".
        assertTrue(ChatTest.shown(list).contains(String.format("00:%02d", seconds)));
    }

    @Test
    public void outgoingCallNotAnsweredIsReportedMissed() {
        app = ChatTest.App.signIn(600);
        Peer peer = new Peer("US", "MALE", "REAL");
        peer.chatLogin();
        CallActivity call = call(ChatTest.openPrivateChat(app, peer, "hello"));
        TestSupport.waitFor(() -> peer.signal("call") != null);
        // The looper runs one second past the QuickBlox answer time, so the unanswered call times
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(QBRTCConfig.getAnswerTimeInterval() + 1));
        TestSupport.waitFor(() -> interaction("MISSED_AUDIO_CALL") != null);
        assertEquals(peer.cmId, interaction("MISSED_AUDIO_CALL").get("targetUserId").getAsLong());
        assertTrue(call.isFinishing());
        TestSupport.waitFor(() -> peer.signal("hangup") != null);
        // A missed call is sent to the peer with its duration as the string "0".
        TestSupport.waitFor(() -> ChatTest.received(peer, "{\"call_status\":\"MISSED_AUDIO_CALL\",\"duration\":\"0\"}") != null);
        // The stored balance is unchanged because a missed call is not charged.
        assertEquals(600, PrefUtils.getUserBalance(call));
    }

    @Test
    public void incomingCallAcceptedWhileASecondCallerGetsBusy() {
        app = ChatTest.App.signIn(600);
        Peer peer = new Peer("US", "FEMALE", "REAL");
        peer.chatLogin();
        // The session id is kept so the same peer can hang up this call later.
        String session = peer.call(app.qbId, "QB_CONFERENCE_TYPE_AUDIO");
        CallActivity call = incoming();
        TestSupport.waitFor(() -> call.findViewById(R.id.callerName) != null);
        assertEquals(peer.login, ((TextView) call.findViewById(R.id.callerName)).getText().toString());
        assertEquals(call.getString(R.string.incoming_audio_call), ((TextView) call.findViewById(R.id.callType)).getText().toString());

        call.findViewById(R.id.acceptCall).performClick();
        TestSupport.waitFor(() -> peer.signal("accept") != null);
        TestSupport.waitFor(() -> call.findViewById(R.id.handUpVideoCall) != null
                && call.findViewById(R.id.handUpVideoCall).getVisibility() == View.VISIBLE);
        Peer other = new Peer("US", "MALE", "REAL");
        other.chatLogin();
        // A second call arrives while the first is active, and the app must reject it with the
        // reason "busy".
        other.call(app.qbId, "QB_CONFERENCE_TYPE_VIDEO");
        TestSupport.waitFor(() -> other.signal("reject") != null);
        assertEquals("busy", other.signal("reject").getAsJsonObject("user_info").get("reason").getAsString());

        peer.hangUp(session, app.qbId, "QB_CONFERENCE_TYPE_AUDIO");
        TestSupport.waitFor(call::isFinishing);
        TestSupport.waitFor(() -> SessionManager.getCurrentSession() == null);
        // A null type matches any interaction, so this asserts that the app reported nothing for
        // this incoming call.
        assertNull(interaction(null));
    }

    /** Even when the caller can't be looked up on the CM server, the call can be answered. */
    @Test
    public void incomingCallRejected() {
        app = ChatTest.App.signIn(600);
        Peer peer = new Peer("US", "MALE", "REAL");
        peer.chatLogin();
        // The CM token is replaced before the call arrives, so any CM request made for the
        // incoming call uses this value.
        UserManager.CM_TOKEN = "stale-token";
        peer.call(app.qbId, "QB_CONFERENCE_TYPE_VIDEO");
        CallActivity call = incoming();
        TestSupport.waitFor(() -> call.findViewById(R.id.rejectCall) != null);
        assertEquals(call.getString(R.string.incoming_video_call), ((TextView) call.findViewById(R.id.callType)).getText().toString());
        call.findViewById(R.id.rejectCall).performClick();
        assertTrue(call.isFinishing());
        TestSupport.waitFor(() -> peer.signal("reject") != null);
        TestSupport.waitFor(() -> SessionManager.getCurrentSession() == null);
    }

    /** Calls from the private chat's menu once its history is shown; the started CallActivity. */
    private CallActivity call(ChatActivity chat) {
        TestSupport.waitFor(() -> ChatTest.shown(chat.findViewById(R.id.chat_recycler)).contains("hello"));
        shadowOf(chat).clickMenuItem(R.id.action_audio_call);
        // The intent that the menu click started is launched as a real activity through the test
        // app.
        return app.start(shadowOf(chat).getNextStartedActivity(), CallActivity.class);
    }

    /** The CallActivity that the service starts for a new incoming session. */
    private CallActivity incoming() {
        // A one-element array lets the lambda keep the match, and started intents for other
        // activities are skipped.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && CallActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return app.start(started[0], CallActivity.class);
    }

    /** The app user's reported interaction of the type (null: any type), or null. */
    private JsonObject interaction(String type) {
        // Iterates under the cm object's lock and returns the first match in list order, tested by
        // the app user's id and, when a type is given, the activity type.
        synchronized (TestSupport.server().cm) {
            for (JsonObject interaction : TestSupport.server().cm.interactions) {
                if (interaction.get("userId").getAsLong() == app.me.getId()
                        && (type == null || type.equals(interaction.get("userInteractionActivityType").getAsString()))) {
                    return interaction;
                }
            }
        }
        return null;
    }
}
