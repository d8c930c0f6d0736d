/*
 * Base activity that builds a navigation drawer with a header (user name and circular profile
 * photo), a remaining-balance label and an item list chosen by the current user's status.
 * onCreateDrawer looks up the drawer views, fills the header and balance, builds the toggle and
 * list, and registers a local broadcast receiver that reruns the whole build when the profile
 * picture or balance changes. A tap on an item closes the drawer and, after a short delay, starts
 * the matching activity, reading the index against the real-user or guest table. Everything reads
 * the current user from UserManager, and session callbacks from BaseActivity refresh the header
 * and, for the CM session, the balance and list.
 */
package com.fenmelio.chatmeydanim.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.UserStatusController;
import com.fenmelio.chatmeydanim.adapter.DrawerAdapter;
import com.fenmelio.chatmeydanim.enums.UserStatus;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.fenmelio.chatmeydanim.util.ToastHelper;

public class DrawerActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Default returned by getSelfNavDrawerItem; no list position is -1, so every click in a plain
     * DrawerActivity launches something.
     */
    public static final int NAVDRAWER_ITEM_INVALID = -1;

    /**
     * Indexes into drawer_items_real; the array order must match these numbers, since
     * goToNavDrawerItem maps the clicked position straight through them (settings is 2, before
     * contact and pack).
     */
    public static final int REAL_NAVDRAWER_ITEM_PEOPLE = 0;
    public static final int REAL_NAVDRAWER_ITEM_LOOKING_FOR_ME = 1;
    public static final int REAL_NAVDRAWER_ITEM_SETTINGS = 2;
    public static final int REAL_NAVDRAWER_ITEM_CONTACT = 3;
    public static final int REAL_NAVDRAWER_ITEM_PACK = 4;

    /**
     * Indexes into drawer_items_guest; they share values with the real constants, so which
     * activity an index means depends only on which switch in goToNavDrawerItem runs.
     */
    public static final int GUEST_NAVDRAWER_ITEM_PEOPLE = 0;
    public static final int GUEST_NAVDRAWER_ITEM_COMPLETE_PROFILE = 1;
    public static final int GUEST_NAVDRAWER_ITEM_SETTINGS = 2;
    public static final int GUEST_NAVDRAWER_ITEM_CONTACT = 3;

    // delay in ms before launching the selected drawer item
    private static final int NAVDRAWER_LAUNCH_DELAY = 250;


    // *** INSTANCE VARIABLES ***
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    /**
     * Created in onCreateDrawer; onDrawerItemClicked posts on it, so clicks only work once the
     * drawer has been built.
     */
    private Handler handler;
    private ImageView profilePhoto;
    private TextView profileName;
    private TextView remainingTimeTextView;

    /**
     * Either broadcast reruns the full build, including findViewById, the toggle and a fresh
     * adapter, not just the changed view.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCreateDrawer();
        }
    };


    /**
     * The views looked up by initViews must already be in the content view, and toolBar must be
     * usable by setupDrawer, before this runs.
     */
    protected void onCreateDrawer() {

        initViews();
        prepareHeaderView();
        prepareBalanceView();

        setupDrawer();

        handler = new Handler();

        // The same receiver is registered under two filters. The single unregisterReceiver call in
        // onDestroy removes both; a rebuild drops the earlier registration first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("profile_picture_changed"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("user_balance_changed"));
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops a late broadcast from rebuilding views of a
        // dying activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
        // Cancels any pending photo load into the view so its target does not fire after
        // destruction.
        if (profilePhoto != null) Glide.clear(profilePhoto);
    }

    private void initViews(){
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        remainingTimeTextView = (TextView) findViewById(R.id.remaining_time_textview);
        profilePhoto = (ImageView) findViewById(R.id.drawer_profile_photo);
        profilePhoto.setOnClickListener(this);
        profileName = (TextView) findViewById(R.id.drawer_profile_name);
    }

    /**
     * Balance is seconds split with %02d, e.g. 125 gives 2 and 5, shown as " 02<min> 05<sec>";
     * 6000 gives three minute digits, 100. Users without the full menu keep the label's existing
     * text.
     */
    private void prepareBalanceView(){
        if (UserManager.getCMUser() != null && UserManager.getCMUser().getStatus() != null) {
            if (UserStatusController.isShowDrawerMenuFullItem(UserManager.getCMUser())) {
                int balance = PrefUtils.getUserBalance(this); // in seconds
                String minute = getResources().getString(R.string.shortage_minute);
                String second = getResources().getString(R.string.shortage_second);
                remainingTimeTextView.setText(getResources().getString(R.string.remaining_time_label) + String.format(" %02d" + minute + " %02d" + second, balance / 60, balance % 60));
            }
        }
    }

    public void prepareHeaderView() {
        if (UserManager.getCMUser() != null) {
            setUserName(UserManager.getCMUser());
            setProfilePhoto(UserManager.getCMUser());
        }
    }

    /**
     * When isUserNameGuest is true but the status is not GUEST, neither branch runs and the name
     * view keeps its previous text.
     */
    private void setUserName(User user){
        if (user.getStatus() != null) {
            if (! UserStatusController.isUserNameGuest(user)) {
                profileName.setText(user.getUsername());
            } else if(user.getStatus().equals(UserStatus.GUEST.name())){
                profileName.setText(R.string.title_guest);
            }
        }
    }

    /**
     * A user without a profile image leaves whatever the photo view already shows.
     */
    private void setProfilePhoto(User user) {
        if (user.getProfileImage() != null) {
            loadUrlGlide(user.getProfileImage());
        }
    }

    /**
     * On API 17 and up the load is skipped once the activity is destroyed, since Glide.with
     * rejects a destroyed activity; below 17 isDestroyed is not available, so the load always goes
     * ahead.
     */
    private void loadUrlGlide(String id) {
        if (!(this instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || !isDestroyed()) {
            // The download needs the QuickBlox session's token; until there is one the picture is
            // asked for without it, and asked for again once the session opens.
            GlideUrl url = new GlideUrl(Const.QB_API_URL + "/blobs/" + id + "/download.json");
            // With a token the same URL is rebuilt with a QB-Token header.
            if (UserManager.QB_TOKEN != null) {
                url = new GlideUrl(Const.QB_API_URL + "/blobs/" + id + "/download.json", new LazyHeaders.Builder()
                        .addHeader("QB-Token", UserManager.QB_TOKEN)
                        .build());
            }
            // asBitmap makes setResource receive a Bitmap; centerCrop squares the image before it
            // is masked into a circle.
            Glide.with(this).load(url)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(profilePhoto) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // The circular drawable replaces the default bitmap set, so the view
                            // always shows the rounded version.
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);

                            profilePhoto.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }
    }

    /**
     * Also called from onCMSessionSuccess, so each call makes a new toggle and setDrawerListener
     * replaces the previous one. setElevation takes pixels, so 10 is not density-scaled.
     */
    private void setupDrawer() {
        setupDrawerList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mDrawer.setElevation(10);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolBar,  R.string.open, R.string.close);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawer.setDrawerListener(mDrawerToggle);
    }

    /**
     * With no data the adapter and click listener are left untouched; the third argument tells the
     * adapter which row belongs to this screen.
     */
    private void setupDrawerList() {
        if (getNavigationDrawerData() != null) {
            DrawerAdapter drawerAdapter = new DrawerAdapter(this, getNavigationDrawerData(), getSelfNavDrawerItem());
            mDrawerList.setAdapter(drawerAdapter);
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onDrawerItemClicked(position);
                }
            });
        }
    }

    /**
     * Returns null when there is no user, no status, or a status that is neither full-menu nor
     * GUEST; callers treat null as "build no list".
     */
    private String[] getNavigationDrawerData(){
        String[] mDrawerData = null;
        if (UserManager.getCMUser() != null && UserManager.getCMUser().getStatus() != null) {
            if (UserStatusController.isShowDrawerMenuFullItem(UserManager.getCMUser())) {
                mDrawerData = getResources().getStringArray(R.array.drawer_items_real);
            } else if (UserManager.getCMUser().getStatus().equals(UserStatus.GUEST.name())) {
                mDrawerData = getResources().getStringArray(R.array.drawer_items_guest);
            }
        }
        return mDrawerData;
    }

    protected void closeNavDrawer() {
        if (mDrawer != null) {
            mDrawer.closeDrawer(Gravity.START);
        }
    }

    /**
     * Tapping this screen's own item only closes the drawer. The 250 ms delay lets the close
     * animation start first, and the runnable checks the user again because it may be gone by
     * then.
     */
    private void onDrawerItemClicked(final int item) {
        if (item != getSelfNavDrawerItem()) {
            // launch new activity after short delay
            // to allow UI to update
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UserManager.getCMUser() != null) goToNavDrawerItem(item);
                }
            }, NAVDRAWER_LAUNCH_DELAY);

        }
        closeNavDrawer();
    }

    // subclasses override this to specify what drawer item corresponds to them
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_INVALID;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu; nothing is inflated here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; other items fall
        // through to the base class.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the profile screen in own-profile mode with the current user attached; with no user a
     * short error toast appears instead.
     */
    private void goMyProfile() {
        if (UserManager.getCMUser() != null) {
            Intent i = new Intent(DrawerActivity.this, ProfileDetailActivity.class);
            i.putExtra(Const.TAG_USER, UserManager.getCMUser());
            i.putExtra(Const.TAG_IS_MY_PROFILE, true);
            startActivity(i);
        } else ToastHelper.showToastShort(this, getString(R.string.user_not_found_error));
    }

    private void goRegisterActivity() {
        Intent i = new Intent(DrawerActivity.this, RegisterActivity.class);
        startActivity(i);
    }

    /**
     * The table is chosen by the same isShowDrawerMenuFullItem test that picked the list, e.g.
     * index 1 opens LooksForMeActivity for a full user but RegisterActivity otherwise. If the
     * status changes between building the list and the click, the index is read under the new
     * table.
     */
    private void goToNavDrawerItem(int item) {
        if (UserManager.getCMUser().getStatus() != null) {
            Intent intent = null;
            // The else branch covers every other status, though only GUEST users get a list to
            // click.
            if (UserStatusController.isShowDrawerMenuFullItem(UserManager.getCMUser())) {
                switch (item) {
                    case REAL_NAVDRAWER_ITEM_PEOPLE:
                        intent = new Intent(this, HomeActivity.class);
                        break;
                    case REAL_NAVDRAWER_ITEM_LOOKING_FOR_ME:
                        intent = new Intent(this, LooksForMeActivity.class);
                        break;
                    case REAL_NAVDRAWER_ITEM_CONTACT:
                        intent = new Intent(this, ContactActivity.class);
                        break;
                    case REAL_NAVDRAWER_ITEM_PACK:
                        intent = new Intent(this, PurchaseActivity2.class);
                        break;
                    case REAL_NAVDRAWER_ITEM_SETTINGS:
                        intent = new Intent(this, SettingsActivity.class);
                        break;
                    default:
                        break;
                }
            } else {
                switch (item) {
                    case GUEST_NAVDRAWER_ITEM_PEOPLE:
                        intent = new Intent(this, HomeActivity.class);
                        break;
                    case GUEST_NAVDRAWER_ITEM_COMPLETE_PROFILE:
                        intent = new Intent(this, RegisterActivity.class);
                        break;
                    case GUEST_NAVDRAWER_ITEM_CONTACT:
                        intent = new Intent(this, ContactActivity.class);
                        break;
                    case GUEST_NAVDRAWER_ITEM_SETTINGS:
                        intent = new Intent(this, SettingsActivity.class);
                        break;
                    default:
                        break;
                }
            }

            // An unmatched index leaves intent null and nothing starts. CLEAR_TOP reuses an
            // existing instance in the task and finishes those above it;
            // overridePendingTransition(0, 0) removes the switch animation.
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        // Only the header photo is wired to this listener, and nothing happens without a user.
        if (v.getId() == R.id.drawer_profile_photo && UserManager.getCMUser() != null) {
            goProfileOrRegisterActivity();
        }
    }

    private void goProfileOrRegisterActivity() {
        if (UserManager.getCMUser().getStatus() != null) {
            // The status rules decide whether a photo tap opens the user's profile or sends them
            // to registration.
            if (!UserStatusController.isProfilePhotoDirectRegisterActivity(UserManager.getCMUser())) {
                goMyProfile();
            } else goRegisterActivity();
        }
    }

    @Override
    public void onQBSessionSuccess() {
        super.onQBSessionSuccess();
        // The header update is posted to the UI thread, so this callback can arrive off it.
        // Reloading here means the photo request now carries the QB token.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareHeaderView();
            }
        });
    }

    @Override
    public void onCMSessionSuccess() {
        super.onCMSessionSuccess();
        // A new CM session can change the status, so the header, balance and item list are all
        // rebuilt; this runs on the caller's thread.
        prepareHeaderView();
        prepareBalanceView();
        setupDrawer();
    }
}
