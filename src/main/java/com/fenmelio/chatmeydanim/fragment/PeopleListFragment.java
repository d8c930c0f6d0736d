/*
 * Shows online users in a two-column grid and opens a user's profile when a cell is clicked. Once
 * the activity exists, onActivityCreated finds the views in the activity's layout and asks the
 * service for online users in the current user's country. The callback stores the list in
 * userList, builds a fresh adapter and hides whichever loading indicator is showing. A
 * swipe-to-refresh repeats the same request. Clicks come back through onContextClick with an
 * adapter position that indexes userList, so that field must hold the list the adapter was built
 * from.
 */
package com.fenmelio.chatmeydanim.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.ProfileDetailActivity;
import com.fenmelio.chatmeydanim.adapter.PeopleListAdapter;
import com.fenmelio.chatmeydanim.enums.Language;
import com.fenmelio.chatmeydanim.model.cmapimodel.CMError;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserListResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.ToastHelper;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PeopleListFragment extends Fragment implements PeopleListAdapter.OnViewClickListener {

    private RecyclerView mRecyclerView;
    /**
     * Holds the last non-empty list received and is read by position when a cell is clicked; it
     * stays null until the first non-empty response.
     */
    private List<User> userList;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_people_list, container, false);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity rather than the inflated view, so this must run
        // after onCreateView has attached the layout. Both lookups must come before the request
        // because its callback reads swipeRefreshLayout.
        setRecyclerView();
        defineViews();
        getCMOnlineUsers();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads from scratch, so the list is replaced rather than appended to.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCMOnlineUsers();
                    }
                });
            }
        });
    }

    public void getCMOnlineUsers() {

        Callback<UserListResponse> callback = new Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse onlineUserResponse, Response response) {

                // A null body or list changes nothing on screen. An empty list only shows a toast
                // and leaves the previous grid and userList in place.
                if (onlineUserResponse == null || onlineUserResponse.getUserList() == null) {
                    // nothing to render
                } else if (onlineUserResponse.getUserList().size() == 0) {
                    showToast(getResources().getString(R.string.toast_no_online_users));

                } else {
                    userList = onlineUserResponse.getUserList();
                    renderUsers(userList);
                }

                // Runs for every successful call, so the spinner or progress bar is cleared even
                // when nothing is rendered.
                controlHidingLoadings();

            }

            @Override
            public void failure(RetrofitError error) {

                error.printStackTrace();

                controlHidingLoadings();

                // Only the cause is shown, cast to CMError. A failure without a cause, or one that
                // arrives after the fragment has left its activity, shows nothing beyond the stack
                // trace.
                if (getActivity() != null && error != null && error.getCause() != null) {
                    ((HomeActivity) getActivity()).showCMErrorMessage((CMError) error.getCause());
                }

            }

        };

        CMAdapter.getService().getOnlineUsers(getUserLocation(), "0", "100", callback);
    }

    /**
     * Returns the current user's country, or "TR" (the name of Language.TR) when there is no user
     * or no country.
     */
    private String getUserLocation() {
        String userLocation = null;

        if (UserManager.getCMUser() != null && UserManager.getCMUser().getCountry() != null) {
            userLocation = UserManager.getCMUser().getCountry();
        } else {
            userLocation = Language.TR.name();
        }

        return userLocation;
    }

    private void showToast(String toast) {
        ToastHelper.showToastShort(getActivity(), toast);
    }

    private void defineViews() {
        progressBar = (ProgressBar) getActivity().findViewById(R.id.people_list_progress);

        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.peeple_list_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.red_500);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void setRecyclerView() {
        mRecyclerView = (RecyclerView) getActivity().findViewById(R.id.people_list_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(getLayoutManager());

    }

    private void goToUserDetail(User user) {
        // Passes the clicked user and marks the profile as someone else's. Passing zeros to
        // overridePendingTransition turns off the transition animation.
        Intent i = new Intent(getActivity(), ProfileDetailActivity.class);
        i.putExtra(Const.TAG_USER, user);
        i.putExtra(Const.TAG_IS_MY_PROFILE, false);
        startActivityForResult(i, 100);
        getActivity().overridePendingTransition(0, 0);
    }

    private LinearLayoutManager getLayoutManager() {
        // Uses two columns. GridLayoutManager is a LinearLayoutManager subclass, which fits the
        // return type.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        return gridLayoutManager;
    }

    private void renderUsers(List<User> userList) {
        // A new adapter is built for every render, so item state is not carried over between
        // loads.
        PeopleListAdapter mRecyclerViewAdapter = new PeopleListAdapter(getActivity(), userList);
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
     * If the swipe gesture started the load, only its spinner is stopped; otherwise the separate
     * progress bar is hidden.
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
        // The position comes from the adapter that renderUsers built over userList.
        goToUserDetail(userList.get(position));
    }

}
