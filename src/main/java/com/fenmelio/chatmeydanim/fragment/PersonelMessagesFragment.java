/*
 * Lists the current user's private chat dialogs that have at least one message, and reloads them
 * when a message arrives on a chat opened by the other side. getDialogs fetches dialogs and keeps
 * those with a last message in qbDialogList, then collects the other occupants' ids and asks the
 * service for those users. createDialogList turns each QBDialog into a Dialog row, using the
 * fetched users for name and photo, and renderRooms installs a new adapter. The chat service is
 * initialised on demand, and listeners added in initManagerIfNeed and chatCreated are removed in
 * onDestroy.
 */
package com.fenmelio.chatmeydanim.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.activity.ChatActivity;
import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.adapter.PersonelMessagesAdapter2;
import com.fenmelio.chatmeydanim.chatcore.ChatService;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserListResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.UsersExternalIdsRequest;
import com.fenmelio.chatmeydanim.model.viewmodel.Dialog;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBRequestGetBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PersonelMessagesFragment extends Fragment implements PersonelMessagesAdapter2.OnViewClickListener, QBPrivateChatManagerListener {

    /**
     * Rows shown by the adapter, one per entry of qbDialogList and in the same order.
     */
    private List<Dialog> dialogList;

    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Other-occupant ids from the last dialog load. The same id appears more than once when
     * several dialogs share an occupant.
     */
    private ArrayList<String> allCMUserIds;
    /**
     * Starts empty so that name and photo lookups work before any user request has returned. Only
     * a response with a non-null list replaces it.
     */
    private List<User> allCMUserList = new ArrayList<>();
    private List<QBDialog> qbDialogList;

    private RelativeLayout emptyScreenBackground;

    private QBPrivateChatManager privateChatManager;
    private QBPrivateChat privateChat;
    /**
     * Created in initManagerIfNeed, attached to each chat started by the other side, and detached
     * in onDestroy.
     */
    QBMessageListener qbMessageListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_personel_messages, container, false);
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initQBChatServiceIfNeed();
    }

    @Override
    public void onResume() {
        super.onResume();

        initQBChatServiceIfNeed();

    }

    /**
     * QBChatService.init is given the activity. The isInitialized check lets onCreate, onResume
     * and every load call this without initialising twice.
     */
    public void initQBChatServiceIfNeed(){
        if (!QBChatService.isInitialized()) {
            QBChatService.init(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // defineViews must run first, because getDialogs immediately calls controlShowingLoadings,
        // which reads swipeRefreshLayout and progressBar.
        defineViews();
        setRecyclerView();
        getDialogs();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDialogs();
                    }
                });
            }
        });

        // qbMessageListener is created here, before this fragment is registered with the manager,
        // so chatCreated has a listener to attach.
        initManagerIfNeed();
    }

    private void defineViews() {

        progressBar = (ProgressBar) getActivity().findViewById(R.id.personel_messages_list_progress);

        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.personel_messages_list_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange_500);

        emptyScreenBackground = (RelativeLayout) getActivity().findViewById(R.id.empty_screen_background);
        // Stays hidden until a load returns no dialogs.
        emptyScreenBackground.setVisibility(View.GONE);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void setRecyclerView() {
        mRecyclerView = (RecyclerView) getActivity().findViewById(R.id.personel_messages_list_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(getLayoutManager());
    }

    private LinearLayoutManager getLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return layoutManager;
    }

    private void getDialogs() {

        // Shows the swipe spinner if the user pulled to refresh, otherwise the progress bar.
        controlShowingLoadings();

        initQBChatServiceIfNeed();

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.in("type", 3); // 3-QBDialogType.PRIVATE

        ChatService.getInstance().getDialogs(requestBuilder, new QBEntityCallbackImpl() {
            @Override
            public void onSuccess(Object object, Bundle bundle) {

                ArrayList<QBDialog> dialogs = (ArrayList<QBDialog>) object;

                // drop dialogs that have no message yet
                int i = 0;
                // Removes in place and advances i only when nothing was removed, so the element
                // shifted into slot i is still checked. With last messages [null, "hi", null], it
                // removes index 0, keeps "hi" at 0, then removes the null now at 1.
                while (i < dialogs.size()) {
                    if (dialogs.get(i).getLastMessage() == null) {
                        dialogs.remove(i);
                    } else {
                        i++;
                    }
                }

                // With no dialogs, the empty background replaces the list, and the list comes back
                // when dialogs arrive. With none, qbDialogList keeps its earlier value.
                if (dialogs.size() == 0) {
                    emptyScreenBackground.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    emptyScreenBackground.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                }

                // Only a non-empty result replaces qbDialogList and starts the user lookup, which
                // ends in createDialogList.
                if (dialogs != null && dialogs.size() > 0) {
                    qbDialogList = dialogs;
                    findOccupants(dialogs);
                }

                // Hides the loader as soon as dialogs arrive, while the user lookup and row
                // rendering may still be pending.
                controlHidingLoadings();
            }

            @Override
            public void onError(List errors) {
                controlHidingLoadings();
                // Nothing more to do once the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                // If the first error mentions "Required session", HomeActivity is asked to refresh
                // sessions. Other non-empty error lists show nothing, and only a null or empty
                // list shows the generic toast.
                if (errors != null && errors.size() > 0) {
                    if (errors.get(0).toString().contains("Required session")) {
                        ((HomeActivity)getActivity()).refreshAllSessions();
                    }
                } else {
                    ToastHelper.showToastShort(getActivity(), getResources().getString(R.string.generic_error));
                }

            }
        });
    }

    private void findOccupants(ArrayList<QBDialog> dialogs) {

        allCMUserIds = new ArrayList<>();

        // An occupant is skipped when its id, as a decimal string, equals the current user's
        // external id. For example, occupants [42, 77] with current id "42" add only "77".
        for (QBDialog qbDialog : dialogs) {
            for (Integer id : qbDialog.getOccupants()) {
                if (!String.valueOf(id).equals(UserManager.getCMUser().getExternalId())) {
                    allCMUserIds.add(String.valueOf(id));
                }
            }
        }

        // No request is made when every occupant is the current user; the rows are rebuilt with
        // the users known so far.
        if (allCMUserIds != null && allCMUserIds.size() > 0) {
            getCMUsersByIds(allCMUserIds);
        } else {
            createDialogList();
        }

    }

    private void getCMUsersByIds(ArrayList<String> externalIdList) {
        Callback<UserListResponse> callback = new Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse userListResponse, Response response) {

                if (userListResponse != null && userListResponse.getUserList() != null) {
                    allCMUserList = userListResponse.getUserList();
                }

                // Rows are rebuilt whether or not the response carried users; users not found fall
                // back to the unknown-user name in getSenderName.
                createDialogList();

            }

            @Override
            public void failure(RetrofitError error) {
                // A failed lookup logs and rebuilds the rows from the users known so far, so
                // they stay in step with qbDialogList.
                error.printStackTrace();
                createDialogList();
            }
        };

        UsersExternalIdsRequest request = new UsersExternalIdsRequest();
        request.setExternalIdList(externalIdList);

        CMAdapter.getService().getUsersByExternalIds(request, callback);
    }

    private void createDialogList() {

        dialogList = new ArrayList<>();
        Dialog dialog;

        // An empty or null qbDialogList builds no rows and leaves the current adapter in place.
        if (qbDialogList != null && qbDialogList.size() > 0) {
            for (QBDialog qbDialog : qbDialogList) {
                dialog = new Dialog();
                dialog.senderName = getSenderName(qbDialog.getOccupants());
                dialog.lastMessage = qbDialog.getLastMessage();
                dialog.profilePhotoId = getProfilePhotoId(qbDialog.getOccupants());
                dialog.unReadMessageCount = qbDialog.getUnreadMessageCount();
                dialog.lastMessageDateSent = qbDialog.getLastMessageDateSent();
                dialog.userExternalId = getUserExternalId(qbDialog.getOccupants());
                // The last message is not null here, because getDialogs dropped such dialogs
                // before storing qbDialogList.
                dialog.isLastMessageCall = isLastMessageCall(qbDialog.getLastMessage());
                dialog.lastMessageSenderExternalId = qbDialog.getLastMessageUserId();

                dialogList.add(dialog);
            }

            renderRooms(dialogList);
        }
    }

    private boolean isLastMessageCall(String lastMessage) {

        boolean isLastMessageCall;
        // A last message counts as a call record when it starts with { and contains call_status.
        // Text that contains call_status but starts any other way gives false.
        if(lastMessage.startsWith("{") && lastMessage.contains("call_status")){
            isLastMessageCall = true;
        }else{
            isLastMessageCall = false;
        }
        return  isLastMessageCall;
    }


    private String getSenderName(ArrayList<Integer> qbDialogOppenentList) {
        String userExternalId = null;
        String senderName = "";
        // Keeps the last occupant that is not the current user, which in a two-person dialog is
        // the other participant.
        for (Integer id : qbDialogOppenentList) {
            if (!String.valueOf(id).equals(UserManager.getCMUser().getExternalId())) {
                userExternalId = String.valueOf(id);
            }
        }

        // allCMUserList is filled only by a successful lookup.
        for (User user : allCMUserList) {
            if (user.getExternalId().equals(userExternalId)) {
                return senderName = user.getUsername();
            }
        }

        // isAdded guards the resource lookup, so a detached fragment gets the empty name instead
        // of the unknown-user text.
        if (isAdded()) {
            senderName = getResources().getString(R.string.toast_unknown_user);
        }
        return senderName;
    }

    private String getUserExternalId(ArrayList<Integer> qbDialogOppenentList) {
        String userExternalId = null;

        for (Integer id : qbDialogOppenentList) {
            if (!String.valueOf(id).equals(UserManager.getCMUser().getExternalId())) {
                userExternalId = String.valueOf(id);
            }
        }

        return userExternalId;
    }

    /**
     * Picks the occupant the same way as getSenderName, and returns null when that user is not in
     * allCMUserList.
     */
    private String getProfilePhotoId(ArrayList<Integer> qbDialogOppenentList) {
        String userExternalId = null;
        String profileImage = null;
        for (Integer id : qbDialogOppenentList) {
            if (!String.valueOf(id).equals(UserManager.getCMUser().getExternalId())) {
                userExternalId = String.valueOf(id);
            }
        }

        for (User user : allCMUserList) {
            if (user.getExternalId().equals(userExternalId)) {
                return profileImage = user.getProfileImage();
            }
        }

        return profileImage;
    }

    private void renderRooms(List<Dialog> allChatsList) {
        dialogList = allChatsList;
        // A new adapter is created on every render, including after markAsRead, and receives
        // allCMUserList along with the rows.
        PersonelMessagesAdapter2 mRecyclerViewAdapter = new PersonelMessagesAdapter2(getActivity(), dialogList, allCMUserList);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        mRecyclerViewAdapter.setOnRecyclerViewClickListener(this);
    }

    private void controlShowingLoadings() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            showLoading();
        }
    }

    private void controlHidingLoadings() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            hideLoading();
        }
    }

    @Override
    public void onContextClick(View v, int position) {
        // The unread count is cleared and the list redrawn before the chat opens; both calls use
        // the same position.
        markAsRead(position);
        goRoomMessageActivity(position);
    }

    private void markAsRead(int position) {
        dialogList.get(position).unReadMessageCount = 0;
        renderRooms(dialogList);

    }

    @Override
    public void onMessageButtonClick(View v, int position) {/* do nothing */}


    private void goRoomMessageActivity(int position) {
        // The QBDialog comes from qbDialogList, while the name and id come from dialogList. This
        // relies on the two lists having matching order and length.
        QBDialog selectedDialog = qbDialogList.get(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("dialog", selectedDialog);
        bundle.putSerializable("user_external_name", dialogList.get(position).senderName);
        bundle.putSerializable("user_external_id", dialogList.get(position).userExternalId);
        ChatActivity.start(getActivity(), bundle);
    }

    @Override
    public void chatCreated(QBPrivateChat qbPrivateChat, boolean createdLocally) {

        // Only chats opened by the other side get the listener, and privateChat keeps just the
        // latest such chat for onDestroy to detach.
        if (!createdLocally) {
            privateChat = qbPrivateChat;
            privateChat.addMessageListener(qbMessageListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what initManagerIfNeed and chatCreated registered.
        if (privateChatManager != null) {
            privateChatManager.removePrivateChatManagerListener(this);
        }
        if (privateChat != null) {
            privateChat.removeMessageListener(qbMessageListener);
        }
    }

    private void initManagerIfNeed() {

        qbMessageListener = new QBMessageListener() {
            @Override
            public void processMessage(QBChat qbChat, QBChatMessage qbChatMessage) {
                // An incoming message reloads the whole dialog list on the UI thread, so last
                // messages and unread counts refresh.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDialogs();
                    }
                });
            }

            @Override
            public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbChatMessage) {
                e.printStackTrace();
            }
        };

        // Registers with the private chat manager only when none is held yet and the chat service
        // provides one.
        if (privateChatManager == null && QBChatService.getInstance() != null && QBChatService.getInstance().getPrivateChatManager() != null) {
            privateChatManager = QBChatService.getInstance().getPrivateChatManager();
            privateChatManager.addPrivateChatManagerListener(this);
        }
    }
}
