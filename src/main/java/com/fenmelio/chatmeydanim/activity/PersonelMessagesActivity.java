/*
 * Lists the current user's private chat dialogs and opens a chat when one is tapped. onCreate sets
 * up the views, then getDialogs asks ChatService for dialogs filtered by type and renders them
 * through a RoomsListAdapter; pull-to-refresh repeats the request. The chatList field holds the
 * list the adapter shows, so a tap position maps straight to a QBDialog, which is passed to
 * ChatActivity in a bundle.
 */
package com.fenmelio.chatmeydanim.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.adapter.RoomsListAdapter;
import com.fenmelio.chatmeydanim.chatcore.ChatService;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own row-click listener, so taps come back through onContextClick with the
 * adapter position.
 */
public class PersonelMessagesActivity extends DrawerActivity implements RoomsListAdapter.OnViewClickListener {

    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The same list instance is handed to the adapter, so positions from onContextClick index it
     * directly.
     */
    private List<QBDialog> chatList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls in defineViews and setRecyclerView.
        setContentView(R.layout.activity_personel_messages);

        super.onCreateDrawer();

        defineViews();
        setRecyclerView();
        getDialogs();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh callback reruns the same query. The swipe layout is already
                        // in its refreshing state, so controlHidingLoadings later stops the
                        // spinner.
                        getDialogs();
                    }
                });
            }
        });
    }

    private void defineViews() {
        progressBar = (ProgressBar) findViewById(R.id.personel_messages_list_progress);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.personel_messages_list_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange_500);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void setRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.personel_messages_list_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(getLayoutManager());
    }

    private LinearLayoutManager getLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        return layoutManager;
    }

    private void getDialogs() {
        // Shows the bar directly instead of through controlShowingLoadings, so it also appears
        // during a pull-to-refresh.
        progressBar.setVisibility(View.VISIBLE);

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        // dialog type 3: private one-to-one dialogs
        requestBuilder.in("type", 3);

        ChatService.getInstance().getDialogs(requestBuilder, new QBEntityCallbackImpl() {
            @Override
            public void onSuccess(Object object, Bundle bundle) {
                // The bar is set to GONE first. When no swipe is active, controlHidingLoadings
                // then calls hideLoading last, so the bar ends INVISIBLE.
                progressBar.setVisibility(View.GONE);

                // The raw callback delivers an Object, which is cast to the dialog list.
                ArrayList<QBDialog> dialogsList = (ArrayList<QBDialog>) object;
                renderRooms(dialogsList);
                controlHidingLoadings();
            }

            @Override
            public void onError(List errors) {
                progressBar.setVisibility(View.GONE);
                // Only the first error's text is shown.
                ToastHelper.showToastShort(PersonelMessagesActivity.this, errors.get(0).toString());
                controlHidingLoadings();
            }
        });
    }

    private void renderRooms(List<QBDialog> allChatsList) {
        chatList = allChatsList;
        // A new adapter is built for each response, with an empty QBCustomObject list as its third
        // argument.
        RoomsListAdapter mRecyclerViewAdapter = new RoomsListAdapter(this, chatList, new ArrayList<QBCustomObject>());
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

    /**
     * Stops the swipe spinner if it is running, and otherwise hides the progress bar.
     */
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
        QBDialog selectedDialog = chatList.get(position);

        Bundle bundle = new Bundle();
        // The dialog is put into the bundle as a Serializable under the key "dialog" and handed to
        // ChatActivity.start.
        bundle.putSerializable("dialog", selectedDialog);

        ChatActivity.start(this, bundle);
    }
}
