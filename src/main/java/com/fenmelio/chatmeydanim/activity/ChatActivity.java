/*
 * Shows one QuickBlox chat dialog, group or private, with its message history, sending, calls and
 * moderation. onCreate reads the dialog from the intent and, when a session is active, picks a
 * GroupChatImpl or PrivateChatImpl; group rooms are joined before history loads. History and live
 * messages share one path: QuickBlox sender ids are resolved to app users through the REST
 * service, converted to Message items, and runs of consecutive non-call messages from one sender
 * are merged before reaching the ChatAdapter. allCMUserList caches resolved users and messageList
 * backs the adapter; history loading, live messages, muting, complaints and calls all use them.
 * The connection listener added in onCreate is removed in onDestroy.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.UserStatusController;
import com.fenmelio.chatmeydanim.adapter.ChatAdapter;
import com.fenmelio.chatmeydanim.adapter.DrawerRoomAdapter;
import com.fenmelio.chatmeydanim.chatcore.Chat;
import com.fenmelio.chatmeydanim.chatcore.ChatService;
import com.fenmelio.chatmeydanim.chatcore.GroupChatImpl;
import com.fenmelio.chatmeydanim.chatcore.PrivateChatImpl;
import com.fenmelio.chatmeydanim.enums.UserStatus;
import com.fenmelio.chatmeydanim.listener.AlertDialogCallBack;
import com.fenmelio.chatmeydanim.model.cmapimodel.CMError;
import com.fenmelio.chatmeydanim.model.cmapimodel.Common;
import com.fenmelio.chatmeydanim.model.cmapimodel.Complain;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserListResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.UsersExternalIdsRequest;
import com.fenmelio.chatmeydanim.model.viewmodel.Message;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.AlertDialogHelper;
import com.fenmelio.chatmeydanim.util.DateUtils;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.fenmelio.chatmeydanim.view.SwipeMenuRecyclerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles its own view clicks, the per-message actions raised by ChatAdapter, and taps on the
 * online-users drawer grid.
 */
public class ChatActivity extends BaseChatActivity implements View.OnClickListener, ChatAdapter.OnViewClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Intent extra keys read in handleIntent; EXTRA_DIALOG must hold a serialized QBDialog.
     */
    public static final String EXTRA_DIALOG = "dialog";
    public static final String EXTRA_USER_NAME = "user_external_name";
    public static final String EXTRA_USER_EXTERNALID = "user_external_id";
    public static final String EXTRA_ONLINE_USER_EXTERNAL_IDS = "online_user_external_ids";
    private String roomName;
    private String userExternalId;

    private QBDialog dialog;
    /**
     * Merged view items backing the adapter; null until history or the first accepted live message
     * creates it.
     */
    private ArrayList<Message> messageList;
    private EditText messageEditText;
    /**
     * Set to "1" on every outgoing message in sendChatMessage.
     */
    public static final String PROPERTY_SAVE_TO_HISTORY = "save_to_history";

    private ProgressBar progressBar;
    private RecyclerView recyclerChat;
    private ChatAdapter adapter;
    private TextView sendButton;
    private FrameLayout messageEditTextTemplate;
    private Chat chat;
    private boolean isPrivate;
    /**
     * Page size for the history request; loadChatHistory fetches at most this many of the newest
     * messages.
     */
    private int chatMessageRequestCount = 100;
    /**
     * QuickBlox id of the private opponent, set in handleIntent; stays 0 for group dialogs and is
     * the only recipient of call push events.
     */
    private int userIdForNotification = 0;
    /**
     * External ids of users muted on this screen; their items are removed from messageList and new
     * messages from them are dropped.
     */
    private ArrayList<String> silencedUsers = new ArrayList<>();

    /**
     * Raw history as returned, newest first, kept until the sender lookup finishes;
     * prepareMessageList then reverses it in place.
     */
    ArrayList<QBChatMessage> qbChatMessageList = new ArrayList<QBChatMessage>();
    /**
     * Created along with the activity on the main thread, so runnables posted to it run on that
     * thread.
     */
    private final Handler handler = new Handler();

    private AdView mAdView;

    /**
     * Keeps group chats in step with the XMPP connection: the room is left when the connection
     * drops with an error and joined again after reconnection. Only GROUP dialogs react; every
     * other callback only logs.
     */
    ConnectionListener chatConnectionListener = new ConnectionListener() {
        @Override
        public void connected(final XMPPConnection connection) {
            Log.i(TAG, "connected");
        }

        @Override
        public void authenticated(final XMPPConnection connection) {
            Log.i(TAG, "authenticated");
        }

        @Override
        public void connectionClosed() {
            Log.i(TAG, "connectionClosed");
        }

        @Override
        public void connectionClosedOnError(final Exception e) {
            Log.i(TAG, "connectionClosedOnError: " + e.getLocalizedMessage());
            // The cast holds because initChat builds a GroupChatImpl for every GROUP dialog.
            if (dialog.getType() == QBDialogType.GROUP) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((GroupChatImpl)chat).leave();
                    }
                });
            }
        }

        @Override
        public void reconnectingIn(final int seconds) {
            // Logs only on multiples of five seconds, e.g. 10 and 5 are logged while 7 is not.
            if (seconds % 5 == 0) {
                Log.i(TAG, "reconnectingIn: " + seconds);
            }
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i(TAG, "reconnectionSuccessful");
            if (dialog.getType() == QBDialogType.GROUP) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rejoining runs the same success path as the first join, so presence is
                        // refreshed, history is fetched again and the adapter is rebuilt.
                        joinGroupChat();
                    }
                });
            }
        }
        @Override
        public void reconnectionFailed(final Exception error) {
            Log.i(TAG, "reconnectionFailed: " + error.getLocalizedMessage());
        }
    };

    /**
     * Users resolved from message senders; replaced wholesale after history loads and extended as
     * unknown senders or call targets are looked up.
     */
    private List<User> allCMUserList = new ArrayList<>();
    /**
     * Private opponent fetched in handleIntent; null until that request succeeds, and consulted by
     * the balance check in onClick.
     */
    private User opponentUser;
    /**
     * Drawer contents without the current user; onItemClick indexes into it with grid positions.
     */
    private List<User> onlineUserList;

    private DrawerLayout mDrawer;
    private GridView mDrawerList;
    private ArrayList<String> onlineUserExternalIds;

    /**
     * Callers must put at least EXTRA_DIALOG in extras, since handleIntent calls getType on it
     * directly.
     */
    public static void start(Context context, Bundle extras) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        super.onCreateBaseActivity();
        initViews();
        // Must come before the toolbar call because it sets roomName.
        handleIntent();
        setToolBarWithBackButton(roomName);
        // Without an active session the chat stays unset here; onFinishSessionRecreation calls
        // initChat after a successful recreation.
        if (isSessionActive()) {
            initChat();
        }
        ChatService.getInstance().addConnectionListener(chatConnectionListener);
        // Reads isPrivate, which handleIntent sets for private dialogs.
        prepateOnlineDrawer();
        setGoogleAd();
    }

    /**
     * Group dialogs fill the drawer from the ids passed in the intent, and with none passed the
     * drawer stays empty. Private dialogs lock it closed so it cannot be swiped open.
     */
    private void prepateOnlineDrawer() {
        if (!isPrivate) {
            if (onlineUserExternalIds != null && onlineUserExternalIds.size() > 0) {
                getOnlineUsers(onlineUserExternalIds);
            }
        } else {
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Resolves the ids to users through the REST service, drops the current user and shows the
     * rest in the drawer grid; failures are only printed.
     */
    private void getOnlineUsers(ArrayList<String> externalIds) {
        UsersExternalIdsRequest request = new UsersExternalIdsRequest();
        request.setExternalIdList(externalIds);
        retrofit.Callback<UserListResponse> callback = new retrofit.Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse userListResponse, Response response) {
                if (userListResponse != null && userListResponse.getUserList() != null) {
                    onlineUserList = deleteMeOnlineList(userListResponse.getUserList());
                    setupDrawerList(onlineUserList);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        };
        CMAdapter.getService().getUsersByExternalIds(request, callback);
    }

    /**
     * Removes entries whose id equals the current user's CM id, editing the passed list in place
     * and returning that same list.
     */
    private List<User> deleteMeOnlineList(List<User> list) {
        for (int i = 0; i<list.size(); i++) {
            if (list.get(i).getId() == UserManager.getCMUser().getId()) {
                list.remove(list.get(i));
            }
        }
        return list;
    }

    /**
     * A new adapter is built each time, so grid positions line up with onlineUserList.
     */
    private void setupDrawerList(List<User> onlineUsers) {
        DrawerRoomAdapter adapter = new DrawerRoomAdapter(this, onlineUsers);
        mDrawerList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The id checks are separate ifs, and every path still returns the superclass result.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Opens the online-users drawer from the right edge.
        if (id == R.id.action_online_users) {
            mDrawer.openDrawer(Gravity.RIGHT);
        }

        if (id == R.id.action_video_call) {
            // With the opponent not cached, the user is looked up by userExternalId first; the call
            // starts from the lookup callback.
            if (getCMUserFromCMUserList(userExternalId) != null) {
                // The opponent is already cached, so the call can start at once.
                makeCall(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
            } else {
                findUserByExternalId(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
            }
        }
        // Same lookup rule as the video branch, with the audio conference type.
        if (id == R.id.action_audio_call) {
            if (getCMUserFromCMUserList(userExternalId) != null) {
                makeCall(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
            } else {
                findUserByExternalId(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the conference type to the "VIDEO" or "AUDIO" string passed to the permission check;
     * any type other than video counts as audio.
     */
    private void makeCall(QBRTCTypes.QBConferenceType conferenceType) {
        String userControllerType;
        if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            userControllerType = "VIDEO";
        } else {
            userControllerType = "AUDIO";
        }
        // The opponent's entry of allCMUserList is passed as the callee to the permission check.
        // The notification is sent and the call started only if that check allows it.
        User opponent = getCMUserFromCMUserList(userExternalId);
        if (opponent != null) {
            if (UserStatusController.isUserMakeCall(this, UserManager.getCMUser(),
                    opponent, userControllerType)) {
                sendCallNotification(conferenceType);
                startCallActivity(conferenceType);
            }
        }
    }

    /**
     * Takes the first user in the response, caches it in allCMUserList and retries makeCall.
     * makeCall looks the user up again by userExternalId, so the call goes on only if that user
     * carries the same external id. An empty response or a failure ends the attempt silently.
     */
    private void findUserByExternalId(final QBRTCTypes.QBConferenceType conferenceType) {
        retrofit.Callback<UserListResponse> callback = new retrofit.Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse userListResponse, Response response) {
                if (userListResponse != null && userListResponse.getUserList() != null &&
                        userListResponse.getUserList().size() > 0) {
                    allCMUserList.add(userListResponse.getUserList().get(0));
                    makeCall(conferenceType);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        };
        ArrayList<String> externalIdList = new ArrayList<>();
        externalIdList.add(userExternalId);
        UsersExternalIdsRequest request = new UsersExternalIdsRequest();
        request.setExternalIdList(externalIdList);
        CMAdapter.getService().getUsersByExternalIds(request, callback);
    }

    /**
     * Sends one push event to the private opponent announcing the incoming call, with text chosen
     * by conference type. Success and error are both ignored, and the call starts right after in
     * makeCall whether or not the push was accepted.
     */
    private void sendCallNotification(QBRTCTypes.QBConferenceType type) {
        StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
        userIds.add(userIdForNotification);
        // Send Push: create QuickBlox Push Notification Event
        QBEvent event = new QBEvent();
        event.setUserIds(userIds);
        event.setEnvironment(Const.QB_ENVIRONMENT);
        event.setNotificationType(QBNotificationType.PUSH);

        if (type == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            event.setUserId(userIdForNotification);
            event.setMessage(getResources().getString(R.string.incoming_video_call));
        } else if (type == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO) {
            event.setUserId(userIdForNotification);
            event.setMessage(getResources().getString(R.string.incoming_audio_call));
        }
        QBMessages.createEvent(event, new QBEntityCallbackImpl<QBEvent>() {
            @Override
            public void onSuccess(QBEvent qbEvent, Bundle args) {
            }

            @Override
            public void onError(List<String> errors) {
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps items from piling up when the menu is prepared again; isPrivate
        // picks which menu is inflated.
        menu.clear();
        if (!isPrivate) {
            getMenuInflater().inflate(R.menu.menu_chat_activity, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_private_chat, menu);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero resources turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addConnectionListener in onCreate so the singleton service no longer holds
        // this activity's listener.
        ChatService.getInstance().removeConnectionListener(chatConnectionListener);
    }

    /**
     * Tapping the input area checks permissions before the keyboard appears; the send button hands
     * off to clickSendButton.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.message_edittext_template) {
            boolean isUserSendMessage = true;
            // Both checks can run; each blocked case hides the keyboard, and the keyboard is shown
            // only when neither blocked sending.
            if (UserStatusController.isUserSendMessage(this, UserManager.getCMUser()) == false) {
                isUserSendMessage = false;
                hideKeyboard();
            }
            // In a private chat sending is blocked only when the balance check and the opponent
            // check both return false; then PurchaseActivity2 is offered. opponentUser may still
            // be null here if its lookup has not returned.
            if (isPrivate && UserStatusController.isUserBalanceEnoughForMessage(ChatActivity.this)==false &&
                    UserStatusController.isOpponentSendMessage(this,opponentUser)==false) {
                isUserSendMessage = false;
                hideKeyboard();
                showNoBalanceAlertDialog(this, PurchaseActivity2.class, getResources().getString(R.string.no_balance));
            }
            if (isUserSendMessage) {
                showKeyboard();
            }
        }
        if (id == R.id.chatSendButton) {
            clickSendButton();
        }
    }

    /**
     * Acts only when some view has focus; with none, the keyboard is left as it is.
     */
    private void hideKeyboard() {
        View keyboardView = getCurrentFocus();
        if (keyboardView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(keyboardView.getWindowToken(), 0);
        }
    }

    /**
     * Like hideKeyboard, needs a focused view; otherwise the keyboard is not shown.
     */
    private void showKeyboard() {
        View keyboardView = getCurrentFocus();
        if (keyboardView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(keyboardView, 0);
        }
    }

    /**
     * A yes answer starts the given activity; a no answer does nothing here.
     */
    private void showNoBalanceAlertDialog(final Context context, final Class<?> className, String message) {
        AlertDialogHelper.showWithYesNoButton(context, message, new AlertDialogCallBack() {
            @Override
            public void onDialogAnswerSelected(DialogInterface dialog, boolean result) {
                if (result) {
                    ChatActivity.this.startActivity(new Intent(context, className));
                }
            }
        });
    }

    private void initViews() {
        // Keeps the soft keyboard hidden when the screen opens; onClick decides when to show it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        recyclerChat = (SwipeMenuRecyclerView) findViewById(R.id.chat_recycler);
        recyclerChat.setLayoutManager(new LinearLayoutManager(this));
        messageEditText = (EditText) findViewById(R.id.messageEdit);
        messageEditTextTemplate = (FrameLayout) findViewById(R.id.message_edittext_template);
        progressBar = (ProgressBar) findViewById(R.id.chat_progress);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout_room);
        // setElevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDrawer.setElevation(10);
        }
        mDrawerList = (GridView) findViewById(R.id.drawer_grid_room);
        mDrawerList.setOnItemClickListener(this);
        sendButton = (TextView) findViewById(R.id.chatSendButton);
        sendButton.setOnClickListener(this);
        // onClick acts on the frame's id and the send button's id; clicks with the edit text's own
        // id match neither branch.
        messageEditText.setOnClickListener(this);
        messageEditTextTemplate.setOnClickListener(this);
    }

    /**
     * Group and public-group dialogs take only the online-user ids; every other type is treated as
     * private. For private dialogs the title prefers the EXTRA_USER_NAME extra, then the cached
     * QuickBlox login, then the full name, and the opponent's app profile is fetched in the
     * background.
     */
    private void handleIntent() {
        dialog = (QBDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);
        if (dialog.getType().equals(QBDialogType.GROUP) || dialog.getType().equals(QBDialogType.PUBLIC_GROUP)) {
            if (getIntent().hasExtra(EXTRA_ONLINE_USER_EXTERNAL_IDS)) {
                onlineUserExternalIds = getIntent().getStringArrayListExtra(EXTRA_ONLINE_USER_EXTERNAL_IDS);
            }
        }
        if (!dialog.getType().equals(QBDialogType.GROUP) && !dialog.getType().equals(QBDialogType.PUBLIC_GROUP)) {
            isPrivate = true;
            Integer opponentID = ChatService.getInstance().getOpponentIDForPrivateDialog(dialog);
            userIdForNotification = opponentID;
            // Uses the users cached by ChatService; a miss leaves roomName unset unless the name
            // extra is present, and skips the profile fetch.
            QBUser user = ChatService.getInstance().getDialogsUsers().get(opponentID);
            if (user != null) {
                roomName = user.getLogin() == null ? user.getFullName() : user.getLogin();
            }
            if (getIntent().hasExtra(EXTRA_USER_NAME)) {
                roomName = getIntent().getStringExtra(EXTRA_USER_NAME);
            }
            if (getIntent().hasExtra(EXTRA_USER_EXTERNALID)) {
                userExternalId = getIntent().getStringExtra(EXTRA_USER_EXTERNALID);
            }

            if (user != null) {
                getUserById(user.getExternalId());
            }
        } else {
            roomName = dialog.getName();
        }
    }

    /**
     * Receives the QuickBlox user's external id; on success stores the profile in opponentUser, on
     * failure shows the unknown-user toast and leaves it null.
     */
    private void getUserById(String userId) {
        retrofit.Callback<UserResponse> callback = new retrofit.Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                if (userResponse != null && userResponse.getUser() != null) {
                    opponentUser = userResponse.getUser();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                ToastHelper.showToastShort(ChatActivity.this, getResources().getString(R.string.toast_unknown_user));
            }
        };
        CMAdapter.getService().getUser(userId, callback);
    }

    /**
     * Empty input is ignored; otherwise the same send permission used in onClick must pass before
     * anything is sent.
     */
    private void clickSendButton() {
        String messageText = messageEditText.getText().toString();
        if (!TextUtils.isEmpty(messageText)) {
            if (UserStatusController.isUserSendMessage(ChatActivity.this, UserManager.getCMUser())) {
                sendChatMessage(messageText);
            }
        }
    }

    private void sendChatMessage(String messageText) {
        QBChatMessage chatMessage = new QBChatMessage();
        chatMessage.setBody(messageText);
        chatMessage.setProperty(PROPERTY_SAVE_TO_HISTORY, "1");
        // QuickBlox date_sent is in seconds, so milliseconds are divided by 1000, e.g. 5,250 ms
        // becomes 5.
        chatMessage.setDateSent(new Date().getTime() / 1000);
        chatMessage.setDialogId(dialog.getDialogId());
        try {
            // A send failure is told and keeps the typed text in the input.
            chat.sendMessage(chatMessage);
        } catch (XMPPException e) {
            Log.e(TAG, "failed to send a message", e);
            showShortToastMessage(getResources().getString(R.string.generic_error));
            return;
        } catch (SmackException sme) {
            Log.e(TAG, "failed to send a message", sme);
            showShortToastMessage(getResources().getString(R.string.generic_error));
            return;
        }
        // Reached only after a successful send.
        messageEditText.setText("");
        // Only private dialogs append the sent message locally; for group dialogs the list is not
        // changed here.
        if (dialog.getType() == QBDialogType.PRIVATE) {
            addNewMessage(chatMessage);
        }
    }

    /**
     * Chooses the chat implementation by dialog type. Group and public-group rooms must be joined
     * before history loads, so the spinner shows until then; private chats load history at once.
     * isPrivate is set again here to match the type.
     */
    private void initChat() {
        if (dialog.getType() == QBDialogType.GROUP) {
            chat = new GroupChatImpl(this);
            progressBar.setVisibility(View.VISIBLE);
            isPrivate = false;
            joinGroupChat();
        } else if (dialog.getType() == QBDialogType.PRIVATE) {
            Integer opponentID = ChatService.getInstance().getOpponentIDForPrivateDialog(dialog);
            chat = new PrivateChatImpl(this, opponentID);
            isPrivate = true;
            loadChatHistory();
        } else if (dialog.getType() == QBDialogType.PUBLIC_GROUP) {
            chat = new GroupChatImpl(this);
            progressBar.setVisibility(View.VISIBLE);
            isPrivate = false;
            joinGroupChat();
        }
    }

    /**
     * On success records presence for non-guest users and then loads history; on error a toast is
     * shown and the screen closes.
     */
    private void joinGroupChat() {
        ((GroupChatImpl) chat).joinGroupChat(dialog, new QBEntityCallbackImpl() {
            @Override
            public void onSuccess() {
                // Guests are skipped, so no OnlineUsers record is written for them.
                if (!UserManager.getCMUser().getStatus().equals(UserStatus.GUEST.name())) {
                    controlOnlineUserCustomObject(dialog);
                }
                loadChatHistory();
            }

            @Override
            public void onError(List list) {
                showShortToastMessage(getResources().getString(R.string.generic_error));
                finish();
            }
        });
    }

    /**
     * Creates the presence record holding only RoomID; the result is ignored on success.
     */
    private void addOnlineUserCustomObject(QBDialog dialog) {
        QBCustomObject qbCustomObject = new QBCustomObject();
        qbCustomObject.putString("RoomID", dialog.getDialogId());
        qbCustomObject.setClassName("OnlineUsers");
        QBCustomObjects.createObject(qbCustomObject, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {

            }

            @Override
            public void onError(List<String> errors) {
                // Shows only the first error text, and only when one exists.
                if (errors != null && errors.size() > 0 && errors.get(0) != null) {
                    ToastHelper.showToastShort(ChatActivity.this, errors.get(0));
                }
            }
        });
    }

    /**
     * Builds a fresh object carrying the existing record's id, so the update targets that record
     * and writes RoomID and timestamp_update as the current time in milliseconds. Results are
     * ignored.
     */
    private void updateOnlineUserCustomObject(QBCustomObject onlineUserCustomObject, QBDialog dialog) {
        QBCustomObject qbCustomObject = new QBCustomObject();
        qbCustomObject.setClassName("OnlineUsers");
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("RoomID", dialog.getDialogId());
        fields.put("timestamp_update", Calendar.getInstance().getTimeInMillis());
        qbCustomObject.setFields(fields);
        qbCustomObject.setCustomObjectId(onlineUserCustomObject.getCustomObjectId());
        QBCustomObjects.updateObject(qbCustomObject, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {

            }

            @Override
            public void onError(List<String> errors) {

            }
        });
    }

    /**
     * Looks for this user's presence record in this room: the first match is refreshed, and when
     * none is found a new one is created. Query errors are ignored, so nothing is written then.
     */
    private void controlOnlineUserCustomObject(final QBDialog dialog) {
        QBUser user = UserManager.QB_USER;
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("user_id", user.getId());
        requestBuilder.eq("RoomID", dialog.getDialogId());
        QBCustomObjects.getObjects("OnlineUsers", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> qbCustomObjects, Bundle bundle) {
                if (qbCustomObjects != null && qbCustomObjects.size() > 0 &&
                        qbCustomObjects.get(0) != null) {
                    updateOnlineUserCustomObject(qbCustomObjects.get(0), dialog);
                } else {
                    addOnlineUserCustomObject(dialog);
                }
            }

            @Override
            public void onError(List<String> errors) {

            }
        });
    }

    /**
     * Requests the newest messages first, capped at chatMessageRequestCount. A non-empty page is
     * kept and its senders are resolved before display; an empty page just hides the spinner,
     * leaving no adapter until the first accepted live message creates one.
     */
    private void loadChatHistory() {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setPagesLimit(chatMessageRequestCount);
        requestBuilder.sortDesc("date_sent");

        QBChatService.getDialogMessages(dialog, requestBuilder,
                new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
                    @Override
                    public void onSuccess(ArrayList<QBChatMessage> qbChatHistoryMessages, Bundle bundle) {
                        if (qbChatHistoryMessages != null && qbChatHistoryMessages.size() > 0) {
                            qbChatMessageList = qbChatHistoryMessages;
                            getQBUserIdList(qbChatHistoryMessages);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(List<String> errors) {
                        // Any history error closes the activity. A "Required session" error also
                        // reopens both sessions (through the session callbacks, not initChat), so
                        // the chat opens the next time.
                        finish();
                        if (errors != null && errors.size() > 0 && errors.get(0) != null) {
                            // The match is a substring test on the first error's text only.
                            if (errors.get(0).toString().contains("Required session")) {
                                refreshAllSessions();
                            } else {
                                showShortToastMessage(getResources().getString(R.string.generic_error));
                            }
                        } else {
                            showShortToastMessage(getResources().getString(R.string.generic_error));
                        }
                    }
                }
        );
    }

    /**
     * Builds a new adapter over the given list and the current user cache each time, then scrolls
     * to the end and hides the spinner.
     */
    private void setChatAdapter(ArrayList<Message> messageList) {
        adapter = new ChatAdapter(this, messageList, allCMUserList);
        adapter.setOnRecyclerViewClickListener(this);
        recyclerChat.setAdapter(adapter);
        refreshAdapter();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reverses the history in place to oldest first, converts each message whose sender is in
     * allCMUserList and drops the rest, then folds consecutive non-call messages from one sender
     * into one item joined by newlines. Example: A "hi", A "there", B "yo", A call gives three
     * items: A with both lines, B "yo", and the call. The result also becomes messageList.
     */
    private ArrayList<Message> prepareMessageList(ArrayList<QBChatMessage> qbMessageList) {
        Collections.reverse(qbMessageList);
        ArrayList<Message> changedList = new ArrayList<>();
        for (QBChatMessage qbChatMessage : qbMessageList) {
            User user = getCMUserFromCMUserList(String.valueOf(qbChatMessage.getSenderId()));
            if (user != null) {
                changedList.add(convertQbChatMessageToMessage(qbChatMessage, user));
            }
        }
        // senderId starts at 0, so the first item is always added; afterwards it holds the
        // previous item's external id parsed as an int.
        int senderId = 0;
        messageList = new ArrayList<>();
        for (int i = 0; i < changedList.size(); i++) {
            if (senderId == 0) {
                messageList.add(changedList.get(i));
            } else if (changedList.get(i).isCallMessage){
                messageList.add(changedList.get(i));
            } else if (String.valueOf(senderId).equals(changedList.get(i).userExternalId) &&
                    messageList.get(messageList.size()-1).isCallMessage == false){
                // Merging edits the last item's content in place, so the item keeps the id and
                // time of the first message in the run.
                int messageListSize = messageList.size();
                messageList.get(messageListSize-1).content = messageList.get(messageListSize-1).content + "\n" +
                        changedList.get(i).content;
            } else {
                messageList.add(changedList.get(i));
            }
            senderId = Integer.parseInt(changedList.get(i).userExternalId);
        }
        return messageList;
    }

    /**
     * Handles messages for this dialog only. Messages with no sender or from the current user's
     * external id are shown as the current user's; known senders come from the cache; unknown
     * senders are fetched first and appended when the lookup returns.
     */
    public void addNewMessage(final QBChatMessage qbMessage) {
        if (qbMessage.getDialogId().equals(dialog.getDialogId())) {

            if (qbMessage.getSenderId() == null || String.valueOf(qbMessage.getSenderId()).equals(UserManager.getCMUser().getExternalId())) {
                User user = UserManager.getCMUser();
                Message message = convertQbChatMessageToMessage(qbMessage, user);
                addMessageToMessageList(message);
            } else {
                User user = getCMUserFromCMUserList(String.valueOf(qbMessage.getSenderId()));
                if (user == null) {
                    // The new thread only posts back to handler, so the lookup request is issued
                    // from the main thread.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    intentCMUserToService(String.valueOf(qbMessage.getSenderId()), qbMessage);
                                }
                            });
                        }
                    };
                    new Thread(runnable).start();
                } else {
                    Message message = convertQbChatMessageToMessage(qbMessage, user);
                    addMessageToMessageList(message);
                }
            }
        }
    }
    /**
     * Drops messages from muted users. The first accepted message creates messageList and posts
     * adapter creation to the UI thread; refreshAdapter does nothing until that adapter exists.
     */
    private void addMessageToMessageList(Message message) {
        boolean isMutedUser = false;
        for (int i = 0; i<silencedUsers.size(); i++) {
            if (String.valueOf(silencedUsers.get(i)).equals(message.userExternalId)) {
                isMutedUser = true;
            }
        }
        if (!isMutedUser) {
            if (messageList == null) {
                messageList = new ArrayList<>();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setChatAdapter(messageList);
                    }
                });
            }
            int messageListSize = messageList.size();
            // A message joins the previous item only when the senders match and neither is a call
            // message. Merging replaces the last item with the new one carrying both texts, so the
            // item takes the newer id and time, e.g. last "hi" plus new "yo" from the same sender
            // becomes one item reading "hi", newline, "yo".
            if (messageListSize == 0 || message.isCallMessage || !message.userExternalId.equals(
                    messageList.get(messageListSize-1).userExternalId) ||
                    messageList.get(messageListSize-1).isCallMessage) {
                messageList.add(message);
            } else {
                message.content = messageList.get(messageListSize-1).content + "\n" + message.content;
                messageList.remove(messageList.get(messageListSize-1));
                messageList.add(message);
            }
            refreshAdapter();
        }
    }
    /**
     * Posted to the UI thread so callers on any thread can use it; skipped while no adapter
     * exists.
     */
    private void refreshAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    scrollDown();
                }
            }
        });
    }

    /**
     * Moves to the last item of messageList, the newest message.
     */
    private void scrollDown() {
        if (messageList != null) {
            recyclerChat.scrollToPosition(messageList.size() - 1);
        }
    }

    @Override
    public void onStartSessionRecreation() {

    }

    @Override
    public void onFinishSessionRecreation(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    initChat();
                }
            }
        });
    }
    /**
     * A yes answer opens RegisterActivity without a transition animation.
     */
    private void showRegisterAlert() {
        AlertDialogHelper.showWithYesNoButton(ChatActivity.this, getResources().
                getString(R.string.message_register), new AlertDialogCallBack() {
            @Override
            public void onDialogAnswerSelected(DialogInterface dialog, boolean result) {
                if (result) {
                    goToRegisterActivity();
                }
            }
        });
    }

    private void startCallActivity(QBRTCTypes.QBConferenceType conferenceType) {
        // Avatar reference passed along as user info
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("my_avatar_url", "avatar_reference");

        // The call screen opens only while the QuickBlox chat service is logged in; otherwise
        // nothing happens, though the push from makeCall has already been sent.
        if (QBChatService.getInstance().isLoggedIn()) {
            if (QBChatService.getInstance().isLoggedIn()) {
                CallActivity.start(this, conferenceType, getOpponentsIds(),
                        userInfo, Const.CALL_DIRECTION_TYPE.OUTGOING, userExternalId);
            }
        }
    }

    /**
     * Always a single-element list holding the private dialog's opponent.
     */
    public ArrayList<Integer> getOpponentsIds() {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        Integer opponentID = ChatService.getInstance().getOpponentIDForPrivateDialog(dialog);
        opponentsIds.add(opponentID);
        return opponentsIds;
    }

    @Override
    public void onMuteClicked(View view, int position) {
        muteUser(position);
    }

    @Override
    public void onComplaintClicked(View view, int position) {
        showComplaintAlert(position);
    }

    /**
     * Adds the author of the tapped item to silencedUsers, then removes every item written by any
     * silenced user. k advances only when nothing is removed, since removal shifts the next item
     * into index k. Later messages from these users are dropped in addMessageToMessageList.
     */
    private void muteUser(int position) {
        silencedUsers.add(messageList.get(position).userExternalId);
        for (int i = 0; i<silencedUsers.size(); i++) {
            int k = 0;
            while (k < messageList.size()) {
                if (silencedUsers.get(i).equals(messageList.get(k).userExternalId)) {
                    messageList.remove(k);
                    setChatAdapter(messageList);
                } else {
                    k++;
                }
            }
        }
    }

    private void showComplaintAlert(final int position) {
        AlertDialogHelper.showWithYesNoButton(this, getResources().
                getString(R.string.warning_complain_user), new AlertDialogCallBack() {
            @Override
            public void onDialogAnswerSelected(DialogInterface dialog, boolean result) {
                if (result) {
                    sendComplain(position);
                }
            }
        });
    }

    /**
     * Reports the tapped message's author; success shows a toast, and a failure with a cause shows
     * it through showCMErrorMessage as a CMError.
     */
    private void sendComplain(int position) {
        retrofit.Callback<Common> callback = new retrofit.Callback<Common>() {
            @Override
            public void success(Common common, Response response) {
                ToastHelper.showToastShort(ChatActivity.this, getResources().
                        getString(R.string.toast_user_complaint));
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                if (error != null && error.getCause() != null) {
                    showCMErrorMessage((CMError) error.getCause());
                }
            }
        };
        CMAdapter.getService().complain(getComplain(position), callback);
    }

    /**
     * Builds the report from the current user's CM id and the author's external id; the text is
     * the message id, " - ", then the content, e.g. id m1 with "hi" gives "m1 - hi". Phone and
     * email are sent empty.
     */
    private Complain getComplain(int position) {
        Complain complain = new Complain();
        complain.setUserId(UserManager.getCMUser().getId());
        Message message = messageList.get(position);
        complain.setTargetUserId(message.userExternalId);
        complain.setMessage(message.messageId + " - " + message.content);
        complain.setMsisdn("");
        complain.setEmail("");
        return complain;
    }

    /**
     * Opens the profile by the author's CM id, taken from the merged item at that position.
     */
    @Override
    public void onUserPictureClicked(View view, int position) {
        goUserDetailWithId(String.valueOf(messageList.get(position).userId));
    }

    /**
     * Acts only when the tapped view shows the call-back status text, then places an audio call to
     * the private opponent through the usual checks.
     */
    @Override
    public void onCallBackClicked(View view, int position) {
        TextView callBackTextView = (TextView) view;
        if (callBackTextView.getText().equals(getResources().getString(R.string.status_call_back))) {
            makeCall(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
        }
    }

    /**
     * Collects the distinct sender ids of the history, e.g. senders 5, 5, 9 give the keys 5 and 9
     * in HashMap order, and asks the service for those users. The grouped message lists are built
     * but only their keys are passed on.
     */
    private void getQBUserIdList(ArrayList<QBChatMessage> qbChatHistoryMessages) {
        HashMap<String, List<QBChatMessage>> map = new HashMap<>();
        for (QBChatMessage qbChatMessage : qbChatHistoryMessages) {
            String key = String.valueOf(qbChatMessage.getSenderId());
            if (map.containsKey(key)) {
                List<QBChatMessage> list = map.get(key);
                list.add(qbChatMessage);
            } else{
                List<QBChatMessage> list = new ArrayList<>();
                list.add(qbChatMessage);
                map.put(key,list);
            }
        }
        ArrayList<String> keyList = new ArrayList<>();
        for(Map.Entry<String,List<QBChatMessage>> e: map.entrySet()) {
            String key = e.getKey();
            keyList.add(key);
        }
        if (keyList != null && keyList.size() > 0) {
            getCMUsersByIds(keyList);
        }
    }

    /**
     * Sends the sender ids as external ids. On success the cache is replaced with the response and
     * the stored history is converted and shown; failures are only printed.
     */
    private void getCMUsersByIds(final ArrayList<String> list) {
        retrofit.Callback<UserListResponse> callback = new retrofit.Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse userListResponse, Response response) {
                if (userListResponse != null && userListResponse.getUserList() != null) {
                    allCMUserList = userListResponse.getUserList();
                    setChatAdapter(prepareMessageList(qbChatMessageList));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        };
        UsersExternalIdsRequest request = new UsersExternalIdsRequest();
        request.setExternalIdList(list);
        CMAdapter.getService().getUsersByExternalIds(request, callback);
    }

    /**
     * Linear search returning the first user whose external id matches, or null for an empty cache
     * or no match.
     */
    private User getCMUserFromCMUserList(String externalId) {
        if (allCMUserList != null && allCMUserList.size() > 0) {
            for (User user : allCMUserList) {
                if (user.getExternalId().equals(externalId)){
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Fetches one unknown sender, shows the pending message with that user, and caches the user so
     * later messages from them skip the lookup. An empty response or a failure drops the message.
     */
    private void intentCMUserToService(String externalId ,final QBChatMessage qbChatMessage) {
        retrofit.Callback<UserListResponse> callback = new retrofit.Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse userListResponse, Response response) {
                if (userListResponse != null && userListResponse.getUserList() != null &&
                        userListResponse.getUserList().size() > 0 &&
                        userListResponse.getUserList().get(0) != null) {
                    User user = userListResponse.getUserList().get(0);
                    Message message = convertQbChatMessageToMessage(qbChatMessage, user);
                    addMessageToMessageList(message);
                    allCMUserList.add(user);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        };
        UsersExternalIdsRequest request = new UsersExternalIdsRequest();
        ArrayList<String> list = new ArrayList<>();
        list.add(externalId);
        request.setExternalIdList(list);
        CMAdapter.getService().getUsersByExternalIds(request, callback);
    }

    /**
     * Copies ids, name, text and picture into a view model. The time is formatted by DateUtils
     * from the sent date, isMe compares CM ids with the current user, a missing picture becomes an
     * empty string, and roomName is copied only when set.
     */
    private Message convertQbChatMessageToMessage(QBChatMessage qbChatMessage, User user) {
        Message message = new Message();
        message.messageId = qbChatMessage.getId();
        message.userId = user.getId();
        message.userExternalId = user.getExternalId();
        message.userName = user.getUsername();
        message.content = qbChatMessage.getBody();
        message.time = DateUtils.longToMessageListHeaderDate(qbChatMessage.getDateSent());
        message.isMe = (user.getId() == UserManager.getCMUser().getId());
        message.profileImage = user.getProfileImage() != null ? user.getProfileImage() : "";
        message.isCallMessage = isCallMessage(message.content);
        if (roomName != null) {
            message.roomName = roomName;
        }
        return message;
    }

    /**
     * A body starting with an opening brace marks a call message, e.g. "{...}" is one and "hi" is
     * not; call messages are never merged with neighbours.
     */
    private boolean isCallMessage(String content) {
        return content.startsWith("{");
    }
    /**
     * Positions match onlineUserList because the drawer adapter is built from that list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        goUserDetailWithObject(onlineUserList.get(position));
    }
    private void goToRegisterActivity() {
        startActivity(new Intent(this, RegisterActivity.class));
        overridePendingTransition(0, 0);
    }
    /**
     * Passes the id with a null user object, so the profile screen gets only the id; request code
     * 100.
     */
    private void goUserDetailWithId(String userId) {
        if(userId != null) {
            User user = null;
            Intent i = new Intent(this, ProfileDetailActivity.class);
            i.putExtra(Const.TAG_USER, user);
            i.putExtra(Const.TAG_ID_USER, userId);
            i.putExtra(Const.TAG_IS_MY_PROFILE, false);
            startActivityForResult(i, 100);
            overridePendingTransition(0, 0);
        } else {
            ToastHelper.showToastShort(this, getString(R.string.user_not_found_error));
        }
    }

    /**
     * Passes the whole user object and no id extra; request code 100.
     */
    private void goUserDetailWithObject(User user) {
        if(user != null) {
            Intent i = new Intent(this, ProfileDetailActivity.class);
            i.putExtra(Const.TAG_USER, user);
            i.putExtra(Const.TAG_IS_MY_PROFILE, false);
            startActivityForResult(i, 100);
            overridePendingTransition(0, 0);
        } else {
            ToastHelper.showToastShort(this, getString(R.string.user_not_found_error));
        }
    }
    /**
     * Loads a banner ad into ad_view on the UI thread.
     */
    private void setGoogleAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView = (AdView) findViewById(R.id.ad_view);
                AdRequest adRequest= new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        });
    }
}
