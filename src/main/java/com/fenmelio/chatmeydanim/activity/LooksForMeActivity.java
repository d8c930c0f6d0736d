/*
 * Shows the users who viewed the current user's profile. onCreate sets up the views, then
 * getProfileViewedUsers asks the CMAdapter service for the list. The Retrofit callback either
 * renders a new ProfileViewedAdapter or reveals the empty-screen background. Pull-to-refresh
 * reruns the same request, and the controlShowingLoadings and controlHidingLoadings pair picks the
 * swipe spinner or the progress bar depending on whether a swipe started it. Tapping a row looks
 * up the viewer by position in userList and opens ProfileDetailActivity.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.adapter.ProfileViewedAdapter;
import com.fenmelio.chatmeydanim.enums.Language;
import com.fenmelio.chatmeydanim.model.cmapimodel.CMError;
import com.fenmelio.chatmeydanim.model.cmapimodel.ProfileViewedListResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.ProfileViewer;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.LocaleHelper;
import com.fenmelio.chatmeydanim.util.ToastHelper;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is its own row-click listener, so taps come back through onContextClick with the
 * adapter position.
 */
public class LooksForMeActivity extends DrawerActivity implements ProfileViewedAdapter.OnViewClickListener {

    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    RelativeLayout emptyScreenBackground;
    TextView noLooksTextView;
    /**
     * Holds the last non-empty list received. onContextClick indexes into it, so it must be the
     * same list the current adapter shows; renderUsers keeps the two in step because it is given
     * this list.
     */
    private List<ProfileViewer> userList;
    private String activityDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before defineViews and setRecyclerView, because their
        // findViewById calls look up views in it.
        setContentView(R.layout.activity_looks_for_me);

        super.onCreateBaseActivity();
        super.onCreateDrawer();

        // The toolbar title is the drawer label at REAL_NAVDRAWER_ITEM_LOOKING_FOR_ME, so it
        // matches the drawer entry for this screen.
        setToolBar(getResources().getStringArray(R.array.drawer_items_real)[REAL_NAVDRAWER_ITEM_LOOKING_FOR_ME]);
        defineViews();
        setRecyclerView();
        // This first load starts without a swipe gesture, so controlShowingLoadings shows the
        // progress bar rather than the spinner.
        getProfileViewedUsers();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getProfileViewedUsers();
                    }
                });
            }
        });
    }

    private void defineViews() {
        progressBar = (ProgressBar) findViewById(R.id.profile_viewed_list_progress);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.profile_viewed_list_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.cm_red);
        emptyScreenBackground = (RelativeLayout) findViewById(R.id.profile_viewed_empty_screen_background);
        // Kept hidden until a response arrives; only an empty list makes it visible.
        emptyScreenBackground.setVisibility(View.GONE);

        noLooksTextView = (TextView) findViewById(R.id.no_looks_textview);
        setNoLooksText();
    }

    private void setNoLooksText() {

        // Character.toChars returns a surrogate pair for any code point above 0xFFFF, so each of
        // these two strings is two chars long.
        String sad = new String(Character.toChars(0x1F614));
        String wink = new String(Character.toChars(0x1F609));

        // The stored language is compared case-insensitively with the enum constant names. Any
        // unmatched language falls through to the Turkish text in the final else. The ES and PT
        // messages have no appended symbols.
        if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.EN.name())) {
            noLooksTextView.setText("Sorry, your profile is not visited yet " + sad + " more activity in chat rooms increases your visitors " + wink);
        } else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.TR.name())) {
            noLooksTextView.setText("Üzgünüz profilinize henüz bakan olmamış " + sad + " Odalarda sohbet ettikçe profilinizin ziyaretçisi artar " + wink);
        } else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.ES.name())) {
            noLooksTextView.setText("Lo sentimos, su perfil no ha sido visto aún.");
        } else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.RU.name())) {
            noLooksTextView.setText("К сожалению, ваш профиль пока никто не посетил " + sad + " Будьте активнее " + wink);
        } else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.PT.name())) {
            noLooksTextView.setText("Desculpe, seu perfil não foi visto ainda.");
        }else {
            noLooksTextView.setText("Üzgünüz profilinize henüz bakan olmamış " + sad + " Odalarda sohbet ettikçe profilinizin ziyaretçisi artar " + wink);
        }
    }

    private void setRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.profile_viewed_list_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(getLayoutManager());
    }

    /**
     * A vertical LinearLayoutManager gives a single-column list.
     */
    private LinearLayoutManager getLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        return layoutManager;
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * A pull gesture has already put the layout into its refreshing state, so the spinner is kept
     * and the bar is left alone. Otherwise the bar is shown. For example, on pull-to-refresh
     * isRefreshing() is true and progressBar stays hidden.
     */
    private void controlShowingLoadings() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            showLoading();
        }
    }

    /**
     * Undoes whichever indicator was chosen when loading began: it stops the swipe spinner if it
     * is running, or else makes the bar INVISIBLE, which keeps its layout space.
     */
    private void controlHidingLoadings() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            hideLoading();
        }
    }

    /**
     * The request is asynchronous. Retrofit 1 delivers callbacks on the Android main thread, so
     * the view updates inside them need no thread hop.
     */
    public void getProfileViewedUsers() {
        controlShowingLoadings();

        Callback<ProfileViewedListResponse> callback = new Callback<ProfileViewedListResponse>() {
            @Override
            public void success(ProfileViewedListResponse profileViewedListResponse, Response response) {
                // An empty list leaves the previous adapter and userList in place and only shows
                // the empty background; viewers hide it again.
                if (profileViewedListResponse.getUserList().size() != 0) {
                    userList = profileViewedListResponse.getUserList();
                    renderUsers(userList);
                    emptyScreenBackground.setVisibility(View.GONE);
                } else {
                    emptyScreenBackground.setVisibility(View.VISIBLE);
                }

                // This runs after either branch, so the indicator is cleared for empty and
                // non-empty results alike.
                controlHidingLoadings();
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                // The indicator is cleared before any message is shown. The cause is passed on as
                // a CMError only when one exists.
                controlHidingLoadings();

                if (error != null && error.getCause() != null) {
                    showCMErrorMessage((CMError) error.getCause());
                }
            }
        };

        CMAdapter.getService().getProfileViewedUsers(callback);
    }

    private void renderUsers(List<ProfileViewer> users) {
        // A fresh adapter is built for each non-empty response and the listener is attached to it,
        // so a refresh replaces the whole list.
        ProfileViewedAdapter mRecyclerViewAdapter = new ProfileViewedAdapter(this, users);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        mRecyclerViewAdapter.setOnRecyclerViewClickListener(this);
    }

    /**
     * Falls back to the TR enum name when there is no current user or the user has no country.
     */
    private String getUserLocation() {
        if (UserManager.getCMUser() != null && UserManager.getCMUser().getCountry() != null) {
            return UserManager.getCMUser().getCountry();
        } else {
            return Language.TR.name();
        }
    }

    private void showToast(String toast) {
        ToastHelper.showToastShort(this, toast);
    }

    @Override
    public void onContextClick(View v, int position) {
        // position is the adapter index. Because the adapter was built from userList, it maps
        // directly to an element of userList.
        goToUserDetail(userList.get(position).getUser());
    }

    private void goToUserDetail(User user) {
        Intent intent = new Intent(this, ProfileDetailActivity.class);
        intent.putExtra(Const.TAG_USER, user);
        intent.putExtra(Const.TAG_IS_MY_PROFILE, false);
        // Request code 100 is used, and overridePendingTransition(0, 0) opens the detail screen
        // with no transition animation.
        startActivityForResult(intent, 100);
        overridePendingTransition(0, 0);
    }
}
