/*
 * Loads chat rooms from a REST service and QuickBlox and shows them in a list that can switch
 * between a local and a global set. After the views are bound, getAllRoomIds fetches the room id
 * lists and calls getRooms twice: once for all rooms and once for the list chosen by the user's
 * language. Each getRooms call loads the matching dialogs, then loads the OnlineUsers records
 * changed in the last hour, stores the dialogs for its room type and renders the selected list.
 * The menu action views switch the list, and tapping a row opens ChatActivity with that dialog and
 * the ids of its online users.
 */
package com.fenmelio.chatmeydanim.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.activity.ChatActivity;
import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.adapter.RoomsListAdapter;
import com.fenmelio.chatmeydanim.chatcore.ChatService;
import com.fenmelio.chatmeydanim.enums.Language;
import com.fenmelio.chatmeydanim.model.cmapimodel.RoomList;
import com.fenmelio.chatmeydanim.model.cmapimodel.RoomListResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RoomsListFragment extends Fragment implements RoomsListAdapter.OnViewClickListener {

    /**
     * Tag passed through getRooms and getOnlineUsersCustomObject so the finished dialogs go into
     * gloabalRoomList or localRoomList.
     */
    private static int GLOBAL_ROOM = 3000;
    private static int LOCAL_ROOM = 3001;
    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<QBDialog> localRoomList;
    private ArrayList<QBDialog> gloabalRoomList;
    /**
     * OnlineUsers records from the latest fetch, shared by both lists; whichever room-type request
     * finishes last overwrites it.
     */
    private ArrayList<QBCustomObject> QBcustomObjectList;
    /**
     * Starts false, so the local list is the one shown first.
     */
    private boolean isGlobalSelected;
    /**
     * Set in onCreateOptionsMenu and null until then, which is why prepareSelection checks both
     * items.
     */
    private MenuItem itemLocal;
    private MenuItem itemGlobal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rooms_list, container, false);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Called again in onResume and before each dialog request; the isInitialized guard makes
        // repeat calls do nothing.
        initQBChatServiceIfNeed();
    }

    @Override
    public void onResume() {
        super.onResume();

        initQBChatServiceIfNeed();
    }

    public void initQBChatServiceIfNeed() {
        if (!QBChatService.isInitialized()) {
            QBChatService.init(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before getAllRoomIds, because the request callbacks use progressBar and
        // swipeRefreshLayout.
        defineViews();
        setRecyclerView();
        getAllRoomIds();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A pull-to-refresh reruns the whole load; the swipe spinner stops when
                        // controlHidingLoadings later finds it refreshing.
                        getAllRoomIds();
                    }
                });
            }

        });
    }

    /**
     * Compares the user's language case-insensitively with Language names, for example "en" gives
     * getEnglandRooms(); TR and any code that matches none of the five give the Turkey rooms.
     */
    private List<String> findUserLocalization(RoomList roomList) {

        String countryCode = UserManager.getCMUser().getLanguage();

        return countryCode.equalsIgnoreCase(Language.PT.name()) ? roomList.getPortugalRooms() :
                countryCode.equalsIgnoreCase(Language.EN.name()) ? roomList.getEnglandRooms() :
                        countryCode.equalsIgnoreCase(Language.RU.name()) ? roomList.getRussiaRooms() :
                                countryCode.equalsIgnoreCase(Language.ES.name()) ? roomList.getSpainRooms() :
                                        countryCode.equalsIgnoreCase(Language.TR.name()) ? roomList.getTurkeyRooms() : roomList.getTurkeyRooms();

    }

    private void getAllRoomIds() {

        Callback<RoomListResponse> callback = new Callback<RoomListResponse>() {
            @Override
            public void success(RoomListResponse roomListResponse, Response response) {
                // Only when the response, its room lists and the all-rooms list are present;
                // otherwise the callback does nothing. The two getRooms requests run
                // asynchronously and may finish in either order.
                if (roomListResponse != null && roomListResponse.getRoomLists() != null && roomListResponse.getRoomLists().getAllList() != null) {
                    getRooms(roomListResponse.getRoomLists().getAllList(), GLOBAL_ROOM);
                    getRooms(findUserLocalization(roomListResponse.getRoomLists()), LOCAL_ROOM);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                // Clears whichever loading indicator is active; the toast needs the fragment
                // attached because getResources and getActivity depend on it.
                controlHidingLoadings();
                if (isAdded()) {
                    ToastHelper.showToastShort(getActivity(), getResources().getString(R.string.generic_error));
                }
            }

        };

        CMAdapter.getService().getAllRoomIds(callback);

    }

    private void defineViews() {
        progressBar = (ProgressBar) getActivity().findViewById(R.id.room_list_progress);
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.room_list_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange_500);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void setRecyclerView() {

        mRecyclerView = (RecyclerView) getActivity().findViewById(R.id.room_list_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(getLayoutManager());

    }

    private LinearLayoutManager getLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return layoutManager;
    }

    /**
     * Builds a new adapter on each render and registers this fragment as its click listener, so
     * onContextClick receives positions in the list passed here.
     */
    private void renderRooms(List<QBDialog> allChatsList, ArrayList<QBCustomObject> customObjectList) {
        prepareSelection();
        RoomsListAdapter mRecyclerViewAdapter = new RoomsListAdapter(getActivity(), allChatsList, customObjectList);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        mRecyclerViewAdapter.setOnRecyclerViewClickListener(this);
    }

    private void getRooms(List<String> roomIdList, final int roomType) {

        progressBar.setVisibility(View.VISIBLE);

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        // Limits the query to dialogs of type 1 whose _id is one of the ids from the room list.
        requestBuilder.in("type", 1);
        requestBuilder.in("_id", roomIdList.toArray(new String[roomIdList.size()]));

        initQBChatServiceIfNeed();

        ChatService.getInstance().getDialogs(requestBuilder, new QBEntityCallbackImpl() {
            @Override
            public void onSuccess(Object object, Bundle bundle) {
                progressBar.setVisibility(View.GONE);

                // The result is cast to a dialog list and handed on with its room type, so the
                // second request knows which field to fill.
                getOnlineUsersCustomObject((ArrayList<QBDialog>) object, roomType);
            }

            @Override
            public void onError(List errors) {
                // The bar ends INVISIBLE, because hideLoading runs after the GONE call.
                progressBar.setVisibility(View.GONE);
                hideLoading();
                // Nothing more to do once the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                // A "Required session" error asks the host, cast to HomeActivity, to refresh
                // sessions; any other non-empty error list shows nothing, and only a null or empty
                // list shows the generic toast.
                if (errors != null && errors.size() > 0) {
                    if (errors.get(0).toString().contains("Required session")) {
                        ((HomeActivity) getActivity()).refreshAllSessions();
                    }
                } else {
                    ToastHelper.showToastShort(getActivity(), getResources().getString(R.string.generic_error));
                }
            }
        });
    }

    private void getOnlineUsersCustomObject(final ArrayList<QBDialog> dialogs, final int roomType) {

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        // Cut-off is now minus 3,600,000 ms, converted to seconds; for example 10,000,000 ms
        // becomes 6,400,000 ms, which is 6,400 s.
        requestBuilder.gt("updated_at", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - 3600000L)); // records updated within the last hour

        QBCustomObjects.getObjects("OnlineUsers", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                if (roomType == GLOBAL_ROOM) {
                    gloabalRoomList = dialogs;
                } else {
                    localRoomList = dialogs;
                }

                QBcustomObjectList = customObjects;
                // Rendering waits for the local list, so a global result that arrives first is
                // only stored. The list shown then follows isGlobalSelected, not the type that
                // just arrived.
                if (localRoomList != null && QBcustomObjectList != null) {

                    if (isGlobalSelected) {
                        renderRooms(gloabalRoomList, QBcustomObjectList);
                    } else {
                        renderRooms(localRoomList, QBcustomObjectList);
                    }
                    controlHidingLoadings();
                }
            }

            @Override
            public void onError(List<String> errors) {
                // The dialogs for this room type are not stored on this path, so that list stays
                // unset or keeps its earlier value.
                ToastHelper.showToastShort(getActivity(), "ERROR");
            }
        });

    }

    private void controlShowingLoadings() {
        // During a swipe refresh the swipe spinner is kept as the indicator; otherwise the
        // progress bar is shown.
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
        goRoomMessageActivity(position);

    }

    private void goRoomMessageActivity(int position) {

        // Position refers to the list the adapter was given, which is the one isGlobalSelected
        // names, because every renderRooms call is made with the list matching the flag.
        QBDialog dialog = isGlobalSelected ? gloabalRoomList.get(position) : localRoomList.get(position);

        Bundle bundle = new Bundle();
        // The online user ids and the serialized dialog go to ChatActivity in one Bundle under
        // these keys.
        bundle.putStringArrayList("online_user_external_ids", getOnlineUserExternalIds(position));
        bundle.putSerializable("dialog", dialog);
        ChatActivity.start(getActivity(), bundle);

    }

    private ArrayList<String> getOnlineUserExternalIds(int position) {

        ArrayList<String> list = new ArrayList<>();

        String roomId;

        if (isGlobalSelected) {
            roomId = gloabalRoomList.get(position).getDialogId();
        } else {
            roomId = localRoomList.get(position).getDialogId();
        }

        // Keeps the user id of each record whose RoomID field matches the dialog id. For example,
        // records (r1, 5), (r2, 7) and (r1, 9) with room r1 give ["5", "9"]. A user with two
        // matching records is added twice.
        for (QBCustomObject customObject : QBcustomObjectList) {

            if (customObject.getFields().get("RoomID").toString().equals(roomId)) {
                list.add(String.valueOf(customObject.getUserId()));
            }
        }

        return list;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        itemLocal = menu.findItem(R.id.action_tab_local);
        itemGlobal = menu.findItem(R.id.action_tab_global);

        // Highlights the tab that matches the current flag as soon as the menu exists.
        prepareSelection();

        itemLocal.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click is ignored until the local dialogs have loaded.
                if (localRoomList != null) {
                    // This runs before the flag changes, but renderRooms calls prepareSelection
                    // again after it, so the highlight ends up on the tapped item.
                    prepareSelection();
                    isGlobalSelected = false;
                    renderRooms(localRoomList, QBcustomObjectList);
                }

            }

        });

        itemGlobal.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored until the global dialogs have loaded.
                if (gloabalRoomList != null) {
                    prepareSelection();
                    isGlobalSelected = true;
                    renderRooms(gloabalRoomList, QBcustomObjectList);
                }

            }
        });

    }

    /**
     * Marks exactly one action view as selected according to isGlobalSelected, and does nothing
     * before the menu has been created.
     */
    private void prepareSelection() {

        if (itemGlobal != null && itemLocal != null) {
            if (isGlobalSelected) {
                itemLocal.getActionView().setSelected(false);
                itemGlobal.getActionView().setSelected(true);
            } else {
                itemLocal.getActionView().setSelected(true);
                itemGlobal.getActionView().setSelected(false);
            }
        }

    }

}
