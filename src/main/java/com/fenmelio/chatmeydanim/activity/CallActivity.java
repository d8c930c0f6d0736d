/*
 * Runs one audio or video call screen over QuickBlox WebRTC, from parsing the launch extras to
 * reporting the finished call. Launch extras are parsed, the other party's profile is fetched over
 * REST, and then either an incoming-call fragment or a conversation fragment is shown. Session
 * events arrive as local "call_result" broadcasts and are routed to per-event handlers. These
 * handlers share the session held in SessionManager, the ringtone, the call chronometer and
 * several flags. When an outgoing call ends, one interaction record is sent to the backend, the
 * cached balance is lowered, and a call-status chat message is posted to the other user.
 */
package com.fenmelio.chatmeydanim.activity;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.Toast;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.SessionManager;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.chatcore.Chat;
import com.fenmelio.chatmeydanim.chatcore.ChatService;
import com.fenmelio.chatmeydanim.chatcore.PrivateChatImpl;
import com.fenmelio.chatmeydanim.enums.UserInteractionActivityType;
import com.fenmelio.chatmeydanim.fragment.AudioConversationFragment;
import com.fenmelio.chatmeydanim.fragment.BaseConversationFragment;
import com.fenmelio.chatmeydanim.fragment.IncomeCallFragment;
import com.fenmelio.chatmeydanim.fragment.VideoConversationFragment;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserInteractionActivityRequest;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserListResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.UsersExternalIdsRequest;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.google.gson.Gson;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;
import com.quickblox.videochat.webrtc.QBRTCException;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallActivity extends BaseCallActivity implements UserManager.InteractionCallBack {

    private static final String TAG = CallActivity.class.getSimpleName();
    public static final String INCOME_CALL_FRAGMENT = "income_call_fragment";
    public static final String CONVERSATION_CALL_FRAGMENT = "conversation_call_fragment";
    /**
     * Opponent user ids for the session; read from the extras and used only when an outgoing
     * session is created.
     */
    private List<Integer> opponentsList;
    private Const.CALL_DIRECTION_TYPE call_direction_type;
    private QBRTCTypes.QBConferenceType call_type;
    public String communicatedUserExternalId;
    private MediaPlayer ringtone;
    private Map<String, String> userInfo;
    private Runnable showIncomingCallWindowTask;
    private Handler showIncomingCallWindowTaskHandler;
    /**
     * True until a connection is made and again after the session closes; while true, losing the
     * network ends the screen in processCurrentConnectionState.
     */
    private boolean closeByWifiStateAllow = true;
    /**
     * Set in initFragments from the call direction, so it is only meaningful once the user lookup
     * has finished.
     */
    private boolean isInCommingCall;
    private BroadcastReceiver callBroadcastReceiver;
    /**
     * Set to "wifi_disabled" when the network drops mid-session; onConnectionClosedForUser reads
     * it to choose whether to set a result and finish.
     */
    private String hangUpReason;
    /**
     * Whole seconds of connected time, updated only by the chronometer tick listener, which is
     * attached for outgoing calls only; it stays 0 otherwise.
     */
    private int second = 0;
    private User user;
    /**
     * Makes the first terminal event the only one that reports an interaction, since several of
     * them can arrive for the same call.
     */
    boolean isSentInteraction;

    public static void start(Context context, QBRTCTypes.QBConferenceType qbConferenceType, List<Integer> opponents,
            Map<String, String> userInfo, Const.CALL_DIRECTION_TYPE call_direction_type, String communicatedUserExternalId) {
        // The extra keys written here must match the ones read back in parseIntentExtras; the map
        // and list are stored as Serializable, so they must be serializable implementations.
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("call_direction_type", call_direction_type);
        intent.putExtra("call_type", qbConferenceType);
        intent.putExtra("user_info", (Serializable) userInfo);
        intent.putExtra("opponents_list", (Serializable) opponents);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, and
        // only incoming-call launches set it.
        if (call_direction_type == Const.CALL_DIRECTION_TYPE.INCOMING) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("communicated_user_external_id", communicatedUserExternalId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // The receiver is registered before any fragment exists, so session events that arrive
        // during the user lookup are still handled.
        registerCallbackListener();

        if (!isInCommingCall) {

            // When a stored unsent interaction exists, it is resent first, and the extras are
            // parsed only from onSuccessInteraction; a failure closes the screen without starting
            // the call.
            if (hasUnSentInteractionActivity(CallActivity.this)) {
                setInteractionListener();
                sendInteraction(CallActivity.this);
            } else {
                handleExtras();
            }
        } else {
            handleExtras();
        }
    }

    private void handleExtras() {
        if (getIntent().getExtras() != null) {
            parseIntentExtras(getIntent().getExtras());
        }
    }

    private boolean hasUnSentInteractionActivity(Context context) {
        // The stored value is the JSON written by convertInteractionObjectToString; null or empty
        // means nothing is pending.
        return !TextUtils.isEmpty(PrefUtils.getUnsentInteractionActivity(context));
    }

    private void setInteractionListener() {
        UserManager.setOnInteractionActivityCallBack(this);
    }

    private void sendInteraction(Context context) {
        Gson gson = new Gson();
        // Rebuilds the request from its stored JSON; the outcome comes back through
        // onSuccessInteraction or onFailInteraction, which is why setInteractionListener must run
        // first.
        UserManager.sendUserInteractionActivity(gson.fromJson(PrefUtils.getUnsentInteractionActivity(context), UserInteractionActivityRequest.class), true);
    }

    @Override
    public void onSuccessInteraction() {
        Log.i("success", "success");
        handleExtras();
    }

    @Override
    public void onFailInteraction() {
        Log.i("fail", "fail");
        finish();
    }

    private void parseIntentExtras(Bundle extras) {
        // Unchecked casts from the extras; a mismatched type from a different launcher would fail
        // here with ClassCastException.
        call_direction_type = (Const.CALL_DIRECTION_TYPE) extras.getSerializable("call_direction_type");
        call_type = (QBRTCTypes.QBConferenceType) extras.getSerializable("call_type");
        opponentsList = (List<Integer>) extras.getSerializable("opponents_list");
        userInfo = (Map<String, String>) extras.getSerializable("user_info");
        communicatedUserExternalId = extras.getString("communicated_user_external_id");
        // Fragments are not added here but only after the profile lookup returns, so the fragments
        // receive the looked-up user in their arguments.
        getCMUsersByExternalId();
    }

    private void getCMUsersByExternalId() {
        Callback<UserListResponse> callback = new Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse users, Response response) {
                // Only the first user of the response is used; a null or empty list leaves user
                // unset and adds no fragment.
                if (users != null && users.getUserList() != null && users.getUserList().size() > 0 && users.getUserList().get(0) != null) {
                    user = users.getUserList().get(0);
                    initFragments();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                // A network failure still shows the call UI, but with user left null, so fragments
                // get a null "user_object" and no interaction gets a target user.
                initFragments();
            }
        };
        UsersExternalIdsRequest usersExternalIdsRequest = new UsersExternalIdsRequest();

        ArrayList<String> externalIdList = new ArrayList<>();
        externalIdList.add(String.valueOf(communicatedUserExternalId));

        usersExternalIdsRequest.setExternalIdList(externalIdList);

        CMAdapter.getService().getUsersByExternalIds(usersExternalIdsRequest, callback);
    }

    private void initFragments() {
        if (call_direction_type == Const.CALL_DIRECTION_TYPE.INCOMING) {
            isInCommingCall = true;
            // Incoming calls reuse the session already stored in SessionManager rather than
            // creating one.
            addIncomeCallFragment(SessionManager.getCurrentSession());
        } else if (call_direction_type == Const.CALL_DIRECTION_TYPE.OUTGOING) {
            isInCommingCall = false;
            addConversationFragment(opponentsList, call_type, call_direction_type);
        }
    }

    @Override
    void processCurrentConnectionState(boolean isOnline) {
        if (!isOnline) {
            Log.d(TAG, "Internet is turned off");
            // Once connected, closeByWifiStateAllow is false, so a network drop during an active
            // call is ignored here.
            if (closeByWifiStateAllow) {
                if (SessionManager.getCurrentSession() != null) {
                    Log.d(TAG, "currentSession NOT null");
                    disableConversationFragmentButtons();
                    stopOutBeep();
                    // hangUpCurrentSession also calls finish(); the reason is recorded right
                    // after, and is read later when the connection-closed event arrives.
                    hangUpCurrentSession();
                    hangUpReason = "wifi_disabled";
                } else {
                    Log.d(TAG, "Call finish() on activity");
                    finish();
                }
            }
        } else {
            Log.d(TAG, "Internet is turned on");
        }
    }

    private void disableConversationFragmentButtons() {
        // Looks up the conversation fragment by tag; a null result, as on the incoming-call
        // screen, just skips the button change.
        BaseConversationFragment baseConversationFragment = (BaseConversationFragment) getFragmentManager()
                .findFragmentByTag(CallActivity.CONVERSATION_CALL_FRAGMENT);
        if (baseConversationFragment != null) {
            baseConversationFragment.actionButtonsEnabled(false);
        }
    }

    private void initIncommingCallTask() {
        // Bound to the looper of the calling thread, so the timeout task runs on that thread.
        showIncomingCallWindowTaskHandler = new Handler(Looper.myLooper());
        showIncomingCallWindowTask = new Runnable() {
            @Override
            public void run() {
                IncomeCallFragment incomeCallFragment = (IncomeCallFragment) getFragmentManager()
                        .findFragmentByTag(INCOME_CALL_FRAGMENT);
                // With no incoming fragment showing, the call was already answered and a
                // conversation fragment may be up, so the timeout hangs it up; with the incoming
                // fragment still showing, the call is rejected with reason "manual" and the screen
                // closes.
                if (incomeCallFragment == null) {
                    BaseConversationFragment baseConversationFragment = (BaseConversationFragment) getFragmentManager()
                            .findFragmentByTag(CONVERSATION_CALL_FRAGMENT);
                    if (baseConversationFragment != null) {
                        disableConversationFragmentButtons();
                        stopOutBeep();
                        hangUpCurrentSession();
                    }
                } else {
                    rejectCurrentSession();
                    finish();
                }
            }
        };
    }

    public void rejectCurrentSession() {
        if (SessionManager.getCurrentSession() != null) {
            Map<String, String> userInfo = new HashMap<>();
            // The "manual" reason is sent to the caller along with the reject.
            userInfo.put("reason", "manual");
            SessionManager.getCurrentSession().rejectCall(userInfo);
        }
    }

    public void hangUpCurrentSession() {
        if (SessionManager.getCurrentSession() != null) {
            Map<String, String> userInfo = new HashMap<>();
            SessionManager.getCurrentSession().hangUp(userInfo);
        }
        // finish() runs even with no current session, so this doubles as a plain close.
        finish();
    }

    private void startIncomeCallTimer() {
        // Schedules the timeout on the uptime clock; for example, an answer interval of 45 seconds
        // posts the task 45000 ms after now.
        showIncomingCallWindowTaskHandler.postAtTime(showIncomingCallWindowTask,
                SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(QBRTCConfig.getAnswerTimeInterval()));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopIncomeCallTimer() {
        Log.d(TAG, "stopIncomeCallTimer");
        // Removes only pending runs of this task; it does nothing if the task already ran.
        showIncomingCallWindowTaskHandler.removeCallbacks(showIncomingCallWindowTask);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The outgoing beep is stopped whenever the screen leaves the foreground.
        stopOutBeep();
    }

    private void forbidenCloseByWifiState() {
        closeByWifiStateAllow = false;
    }

    ////////////////////// Callbacks/////////
    public void onReceiveNewSession() {
    }

    /**
     * Each handler below is called from the broadcast receiver and moves its UI work onto the main
     * thread with runOnUiThread.
     */
    public void onUserNotAnswer(final Integer userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToastShort(CallActivity.this, getResources().getString(R.string.noAnswer));
                finish();
            }
        });
    }

    public void onStartConnectToUser(final Integer userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToastShort(CallActivity.this, getResources().getString(R.string.checking));
                // Toggles two static views held by BaseConversationFragment; a conversation
                // fragment must already have set them, or these calls fail.
                BaseConversationFragment.longHandUpCall.setVisibility(View.GONE);
                BaseConversationFragment.handUpVideoCall.setVisibility(View.VISIBLE);
                stopOutBeep();
            }
        });
    }

    public void onCallRejectByUser(final Integer userId, Map<String, String> userInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToastShort(CallActivity.this, getResources().getString(R.string.rejected));
                stopOutBeep();
                finish();
            }
        });
    }

    public void onConnectionClosedForUser(final Integer userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToastShort(CallActivity.this, getResources().getString(R.string.closed));
                Log.d(TAG, "onConnectionClosedForUser()");
                if (hangUpReason != null && hangUpReason.equals("wifi_disabled")) {
                    Intent returnIntent = new Intent();
                    // A result is set only when the close followed a network drop; the value 1001
                    // is what the launching activity would receive.
                    setResult(1001, returnIntent);
                    finish();
                }
            }
        });

    }

    public void onConnectedToUser(final Integer userId) {
        // Runs on the calling thread before the UI work is posted, so a network drop arriving
        // right after the connection no longer closes the call.
        forbidenCloseByWifiState();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isInCommingCall) {
                    // The answer timeout is cancelled only for incoming calls, the only case that
                    // scheduled it.
                    stopIncomeCallTimer();
                }
                ToastHelper.showToastShort(CallActivity.this, getResources().getString(R.string.connected));
                initTimer(CallActivity.this);
                startTimer();

                if (!isInCommingCall) {
                    // Only outgoing calls get the tick listener that counts seconds and enforces
                    // the balance limit.
                    startTimerListener();
                }

                // For audio-only sessions the output route is switched once on connect.
                if (SessionManager.getCurrentSession().getConferenceType().equals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO)) {
                    SessionManager.getCurrentSession().switchAudioOutput();
                }

                BaseConversationFragment baseConversationFragment = (BaseConversationFragment) getFragmentManager()
                        .findFragmentByTag(CallActivity.CONVERSATION_CALL_FRAGMENT);
                if (baseConversationFragment != null) {
                    baseConversationFragment.actionButtonsEnabled(true);
                }
            }
        });
    }

    public void onDisconnectedTimeoutFromUser(final Integer userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToastShort(CallActivity.this, getResources().getString(R.string.time_out));
                hangUpCurrentSession();
            }
        });

    }

    public void onConnectionFailedWithUser(final Integer userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToastShort(CallActivity.this, getResources().getString(R.string.failed));
            }
        });
    }

    public void onError(QBRTCException e) {
    }

    public void onSessionClosed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isInCommingCall) {
                    stopIncomeCallTimer();
                    Log.d(TAG, "isInCommingCall - " + isInCommingCall);
                }
                // Clears the shared session before finishing, so a later call starts with no stale
                // session.
                SessionManager.setCurrentSession(null);
                Log.d(TAG, "Stop session");

                stopTimer();
                // Restores the default so that a network drop on a later call can again close the
                // screen.
                closeByWifiStateAllow = true;
                finish();
            }
        });
    }

    public void onSessionStartClose() {
        // The beep is stopped on the calling thread, while the button update is posted to the UI
        // thread.
        stopOutBeep();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disableConversationFragmentButtons();
            }
        });
    }

    public void onDisconnectedFromUser(final Integer userId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToastShort(CallActivity.this, getResources().getString(R.string.disconnected));
            }
        });
    }

    public void onReceiveHangUpFromUser(final Integer userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToastShort(CallActivity.this, getResources().getString(R.string.hungUp));
            }
        });
        // finish() is called directly on the broadcast thread, not inside the posted runnable.
        finish();
    }


    private void addIncomeCallFragment(QBRTCSession session) {
        // A null session means no incoming call is left to show, so the screen closes.
        if (session != null) {
            // The timeout task must be created before startIncomeCallTimer posts it.
            initIncommingCallTask();
            startIncomeCallTimer();
            Bundle bundle = new Bundle();
            bundle.putSerializable("user_object", user);
            IncomeCallFragment fragment = new IncomeCallFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment, INCOME_CALL_FRAGMENT);
            // commitAllowingStateLoss lets the fragment be added even after state is saved, as can
            // happen when the REST callback returns late.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            Log.d(TAG, "SKIP addIncomeCallFragment method");
            finish();
        }
    }

    public void addConversationFragment(List<Integer> allOpponents, QBRTCTypes.QBConferenceType conferenceType, Const.CALL_DIRECTION_TYPE call_direction_type) {
        // A session is created only for an outgoing call with none in place; otherwise the
        // fragment attaches to the existing session.
        if (SessionManager.getCurrentSession() == null && call_direction_type == Const.CALL_DIRECTION_TYPE.OUTGOING) {
            startOutBeep();
            QBRTCSession newQbRtcSession = null;
            try {
                newQbRtcSession = QBRTCClient.getInstance().createNewSessionWithOpponents(allOpponents, conferenceType);
                SessionManager.setCurrentSession(newQbRtcSession);
                Log.d(TAG, "addConversationFragmentStartCall. Set session " + newQbRtcSession);
            } catch (IllegalStateException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                stopOutBeep();
                finish();
                return;
            }

        }
        BaseConversationFragment conversationFragment;

        // Any conference type other than video, including null, gets the audio fragment.
        if (QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO.equals(conferenceType)) {
            conversationFragment = new VideoConversationFragment();
        } else {
            conversationFragment = new AudioConversationFragment();
        }
        Bundle bundle = new Bundle();
        // The direction is passed as its ordinal int here, unlike the Serializable used in the
        // launch intent, so the enum order must stay in step with any reader.
        bundle.putInt("call_direction_type", call_direction_type.ordinal());
        bundle.putSerializable("user_object", user);

        conversationFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, conversationFragment, CONVERSATION_CALL_FRAGMENT);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void startOutBeep() {
        ringtone = MediaPlayer.create(this, R.raw.beep);
        // Loops until stopOutBeep is called by a connect, reject, close, network drop or onStop.
        ringtone.setLooping(true);
        ringtone.start();
    }

    public void stopOutBeep() {
        if (ringtone != null) {
            // stop() may throw if the player is in a bad state; catching it makes sure release()
            // still runs and the field is cleared.
            try {
                ringtone.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ringtone.release();
            // Clearing the field makes repeated calls a no-op.
            ringtone = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // closeByWifiStateAllow is false only between connect and session close, so this ends a
        // session still held when the activity is destroyed: an active one is hung up, a new one
        // is rejected.
        if (!closeByWifiStateAllow && SessionManager.getCurrentSession() != null) {
            if (SessionManager.getCurrentSession().getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE) {
                hangUpCurrentSession();
            } else if (SessionManager.getCurrentSession().getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_NEW) {
                rejectCurrentSession();
            }
        }
        // The shared session is cleared and the receiver removed no matter which branch ran;
        // unregistering here pairs with registerCallbackListener in onCreate.
        SessionManager.setCurrentSession(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callBroadcastReceiver);
    }

    @Override
    public void onAttachedToWindow() {
        // setFlags(flags, mask) sets the bits in flags and clears the other bits of mask;
        // FLAG_DISMISS_KEYGUARD is in the mask only, so it ends up cleared while the other three
        // are set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored, so the call can only be left through the call UI or a session event.
        return;
    }

    private void registerCallbackListener() {
        callBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only "call_result" is registered, so this check and the filter agree; a missing
                // action would throw on equals.
                if (intent.getAction().equals("call_result")) {
                    // Missing extras default to 0, which matches no case, so such a broadcast does
                    // nothing.
                    int callTask = intent.getIntExtra("call_action_value", 0);
                    Integer userId = intent.getIntExtra("user_id", 0);
                    Map<String, String> userInfo = (Map<String, String>) intent.getSerializableExtra("user_info");
                    QBRTCException exception = (QBRTCException) intent.getSerializableExtra("exception");
                    switch (callTask) {
                        case 11110:
                            onReceiveNewSession();
                            break;
                        case 11111:
                            onUserNotAnswer(userId);
                            // For no-answer and reject, a missed-call record is sent unless one
                            // was already sent.
                            if (!isSentInteraction) {
                                sendMissedCallInteractionActivity();
                            }
                            break;
                        case 11112:
                            onCallRejectByUser(userId, userInfo);
                            if (!isSentInteraction) {
                                sendMissedCallInteractionActivity();
                            }
                            break;
                        case 11113:
                            onReceiveHangUpFromUser(userId);
                            // A hang-up from the other side is always reported as a completed
                            // call, whatever the counted seconds.
                            if (!isSentInteraction) {
                                sendSuccessCallInteractionActivity();
                            }
                            break;
                        case 11114:
                            onSessionClosed();
                            break;
                        case 11115:
                            onSessionStartClose();
                            break;
                        case 22220:
                            onStartConnectToUser(userId);
                            break;
                        case 22221:
                            onConnectedToUser(userId);
                            break;
                        case 22222:
                            if (!isSentInteraction) {
                                // For these two events the record depends on counted time; for
                                // example, second = 0 gives a missed call and second = 42 a
                                // completed one. The record is sent before the handler closes the
                                // screen.
                                if (second > 0) {
                                    sendSuccessCallInteractionActivity();
                                } else {
                                    sendMissedCallInteractionActivity();
                                }
                            }
                            onConnectionClosedForUser(userId);
                            break;
                        case 22223:
                            onDisconnectedFromUser(userId);
                            break;
                        case 22224:
                            if (!isSentInteraction) {
                                if (second > 0) {
                                    sendSuccessCallInteractionActivity();
                                } else {
                                    sendMissedCallInteractionActivity();
                                }
                            }
                            onDisconnectedTimeoutFromUser(userId);
                            break;
                        case 22225:
                            onConnectionFailedWithUser(userId);
                            break;
                        case 22226:
                            onError(exception);
                            break;
                    }
                }
            }
        };

        IntentFilter intFilt = new IntentFilter();
        intFilt.addAction("call_result");
        LocalBroadcastManager.getInstance(this).registerReceiver(callBroadcastReceiver, intFilt);
    }

    private void sendMissedCallInteractionActivity() {
        // The flag is set before the direction check, so an incoming call also marks the
        // interaction as sent even though nothing is reported.
        isSentInteraction = true;

        String interactionActivityType;

        if (QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO.equals(call_type)) {
            interactionActivityType = UserInteractionActivityType.MISSED_VIDEO_CALL.name();
        } else {
            interactionActivityType = UserInteractionActivityType.MISSED_AUDIO_CALL.name();
        }

        // Only the caller side reports the interaction and posts the chat message.
        if (!isInCommingCall) {
            UserInteractionActivityRequest userInteractionActivityRequest = new UserInteractionActivityRequest();
            userInteractionActivityRequest.setUserId(UserManager.getCMUser().getId());
            if (user != null) {
                userInteractionActivityRequest.setTargetUserId((user.getId()));
            }
            userInteractionActivityRequest.setUserInteractionActivityType(interactionActivityType);
            // A missed call is reported with zero duration and an empty payload.
            userInteractionActivityRequest.setDuration((long) 0);
            userInteractionActivityRequest.setPayload("");

            UserManager.sendUserInteractionActivity(userInteractionActivityRequest, false);
            createDialog(interactionActivityType);
        }
    }

    private void sendSuccessCallInteractionActivity() {
        isSentInteraction = true;
        String interactionActivityType;

        if (QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO.equals(call_type)) {
            interactionActivityType = UserInteractionActivityType.VIDEO_CALL.name();
        } else {
            interactionActivityType = UserInteractionActivityType.AUDIO_CALL.name();
        }

        if (!isInCommingCall) {
            UserInteractionActivityRequest userInteractionActivityRequest = new UserInteractionActivityRequest();
            userInteractionActivityRequest.setUserId(UserManager.getCMUser().getId());
            if (user != null) {
                userInteractionActivityRequest.setTargetUserId((user.getId()));
            }
            userInteractionActivityRequest.setUserInteractionActivityType(interactionActivityType);

            if (timerABWithTimer != null) {
                // Duration is elapsed chronometer time in whole seconds; a base 75500 ms ago gives
                // 75.
                userInteractionActivityRequest.setDuration((SystemClock.elapsedRealtime() - timerABWithTimer.getBase()) / 1000);
            }

            userInteractionActivityRequest.setPayload("");

            // The cached balance is lowered locally before the server call, and the request is
            // stored as JSON so that onCreate can resend it on the next call if needed.
            updateUserBalanceSideMenu();
            convertInteractionObjectToString(userInteractionActivityRequest);

            UserManager.sendUserInteractionActivity(userInteractionActivityRequest, true);
            createDialog(interactionActivityType);
        }
    }

    private void updateUserBalanceSideMenu() {
        if (QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO.equals(call_type)) {
            // Cost is seconds times the configured ratio, cast to int; with second = 30 and a
            // ratio of 1.5, the balance drops by 45.
            PrefUtils.setUserBalance(this, PrefUtils.getUserBalance(this) - ((int) (second * UserManager.sessionConfig.getVideoCallRatio())));
        } else {
            PrefUtils.setUserBalance(this, PrefUtils.getUserBalance(this) - ((int) (second * UserManager.sessionConfig.getAudioCallRatio())));
        }
        // Listeners for "user_balance_changed" then refresh the balance shown in the menu.
        updateSideMenu();
    }

    private void convertInteractionObjectToString(UserInteractionActivityRequest userInteractionActivityRequest) {
        String interAct = new Gson().toJson(userInteractionActivityRequest);
        PrefUtils.setUnsentInteractionActivity(CallActivity.this, interAct);
    }

    private void startTimerListener() {
        if (timerABWithTimer != null) {
            timerABWithTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    Log.i("second", String.valueOf((int) (SystemClock.elapsedRealtime() - timerABWithTimer.getBase()) / 1000));
                    // The same elapsed-seconds value is computed three times per tick; second
                    // keeps the latest for billing and the chat message.
                    second = (int) (SystemClock.elapsedRealtime() - timerABWithTimer.getBase()) / 1000;

                    int elapsedSeconds = (int) (SystemClock.elapsedRealtime() - timerABWithTimer.getBase()) / 1000;
                    int balance = PrefUtils.getUserBalance(CallActivity.this);

                    // The call is cut when elapsed seconds reach the cached balance; with a
                    // balance of 120, the tick at 120 seconds hangs up.
                    if (elapsedSeconds >= balance) {
                        hangUpCurrentSession();
                    }
                }
            });
        }
    }

    private void updateSideMenu() {
        Intent intent = new Intent("user_balance_changed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void createDialog(final String type) {
        final Integer externalUserId;
        if (user != null && user.getExternalId() != null) {
            // The external id must be a decimal integer string, because it is used as the
            // QuickBlox user id for the private dialog.
            externalUserId = Integer.parseInt(user.getExternalId());

            QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
            // The dialog is created asynchronously; the message is sent only from onSuccess, with
            // a dialog id present.
            privateChatManager.createDialog(externalUserId, new QBEntityCallbackImpl<QBDialog>() {
                @Override
                public void onSuccess(QBDialog dialog, Bundle args) {
                    if (dialog != null && dialog.getDialogId() != null) {
                        sendMessage(dialog, type);
                    }
                }

                @Override
                public void onError(List<String> errors) {
                    // Errors are only logged; no retry or user feedback follows.
                    if (errors != null && errors.size() > 0) {
                        Log.i("devlog", "dialog creation error: " + errors.get(0).toString());
                    }
                }
            });
        }
    }

    private void sendMessage(QBDialog dialog, String type) {
        Chat chat = initPrivateChat(dialog);
        if (chat != null) {
            QBChatMessage chatMsg = new QBChatMessage();
            // The body is built by concatenation; a VIDEO_CALL lasting 42 seconds gives
            // {"call_status":"VIDEO_CALL","duration":"42"}.
            chatMsg.setBody("{\"call_status\":\"" + type + "\",\"duration\":\"" + second + "\"}");
            chatMsg.setProperty("save_to_history", "1");
            // The sent date is in Unix seconds, not milliseconds.
            chatMsg.setDateSent(new Date().getTime() / 1000);
            chatMsg.setDialogId(dialog.getDialogId());

            try {
                // Send failures from XMPP or Smack are logged and otherwise dropped.
                chat.sendMessage(chatMsg);
            } catch (XMPPException e) {
                Log.e("devlog", "failed to send a message", e);
            } catch (SmackException sme) {
                Log.e("devlog", "failed to send a message", sme);
            }
        }
    }

    private Chat initPrivateChat(QBDialog dialog) {
        Chat chat = null;
        // Any dialog type other than PRIVATE yields null, and sendMessage then sends nothing.
        if (dialog.getType() == QBDialogType.PRIVATE) {
            Integer opponentID = ChatService.getInstance().getOpponentIDForPrivateDialog(dialog);
            chat = new PrivateChatImpl(this, opponentID);
        }
        return chat;
    }
}
