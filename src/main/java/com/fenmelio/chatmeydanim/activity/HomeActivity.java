/*
 * Hosts the three-page home screen (people, rooms, messages) and builds its pager only when both
 * static flags, isCMOk and isQBOk, are true. When Const marks neither session as a first run,
 * onCreate sets both flags and builds the pager at once. Otherwise each session-success override
 * sets its flag and calls setTabAndViewPager, so whichever callback arrives second builds the
 * tabs. handleIntents records a notification launch, and once the tabs exist notificationActs
 * opens a profile, the messages page or a new chat. The static tabPosition links page selection to
 * the options menu.
 */
package com.fenmelio.chatmeydanim.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.adapter.HomeViewPagerAdapter;
import com.fenmelio.chatmeydanim.enums.Gender;
import com.fenmelio.chatmeydanim.fragment.PeopleListFragment;
import com.fenmelio.chatmeydanim.fragment.PersonelMessagesFragment;
import com.fenmelio.chatmeydanim.fragment.RoomsListFragment;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.facebook.appevents.AppEventsLogger;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * İlk açılan Anasayfa
 * 3 Tab vardır.
 * Tab1: Kullanıcı profilleri
 * Tab2: Chat Odası listesi
 * Tab3: Mesajlar
 */


public class HomeActivity extends DrawerActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Static, so it is shared by all instances; 1 means the rooms page is selected and every other
     * page stores 0, which onPrepareOptionsMenu reads to decide what the menu shows.
     */
    public static int tabPosition = 0;

    /**
     * Set by handleIntents when the launching intent carries a user_id extra; setTabAndViewPager
     * checks it after the tabs are built to run notificationActs.
     */
    public static boolean isFromNotification = false;
    private String notificationUserId;
    /**
     * handleIntents sets at most one of these six flags, chosen by the type extra, and
     * notificationActs tests them in a fixed order.
     */
    private boolean isAudioCall = false;
    private boolean isVideoCall = false;
    private boolean isProfileViewed = false;
    private boolean isMissedAudioCall = false;
    private boolean isMissedVideoCall = false;
    private boolean isNewMessage = false;

    /**
     * Filled by getUserById before startChat runs; goChatActivity reads the chat partner's login
     * and id from it, so it depends on that lookup having succeeded first.
     */
    private QBUser notificationUser;

    /**
     * Both must be true before setTabAndViewPager builds the pager; each session-success override
     * sets one, and onCreate sets both when no first-run wait is needed.
     */
    public static boolean isCMOk = false;
    public static boolean isQBOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        super.onCreateBaseActivity();
        super.onCreateDrawer();
        initViews();
        handleIntents();

        // İlk girişse CM ve QB session'larının ok gelmesini bekliyoruz.
        if(Const.isFirst || Const.isFirstQB){

        }else{
            // Neither session is on its first run, so both are treated as ready and the tabs are
            // built now instead of in the callbacks.
            isCMOk = true;
            isQBOk = true;
            setTabAndViewPager();
            //QB subscribe ediyoruz
            subscribeQB();

        }

        // On each page change the toolbar title follows the page: page 0 uses the preferred-gender
        // label and the others use their tablayout_items entry. tabPosition is then updated, and
        // invalidateOptionsMenu makes Android call onPrepareOptionsMenu again, so the room filter
        // items appear only on page 1.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                if(position == 0){
                    setToolBar(usersPreferredGender());
                }else{
                    setToolBar(getResources().getStringArray(R.array.tablayout_items)[position]);
                }


                if (position == 1) {
                    tabPosition = 1;
                }else{
                    tabPosition = 0;
                }

                invalidateOptionsMenu();

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Registers for push only when a registration id is stored locally and has not yet been marked
     * as sent, so later launches of the home screen do not send it again.
     */
    private void subscribeQB(){
        if (!PrefUtils.isPushRegIdSent(this) && !TextUtils.isEmpty(PrefUtils.getPushRegistirationId(this))) {
            // Send push registration to QB
            UserManager.subscribeToPushNotifications(this);
        }
    }

    private void initViews() {

        viewPager = (ViewPager) findViewById(R.id.pager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);


    }

    /**
     * Guarded by both readiness flags, so a call made after only one session has succeeded does
     * nothing; the next call, after both succeed, builds the pager.
     */
    private void setTabAndViewPager(){

        if(isCMOk && isQBOk){

            tabPosition = 0;

            setToolBar(usersPreferredGender());

            setupViewPager(viewPager);


            // setupViewPager returns without setting an adapter when the activity is already
            // destroyed, and this check then skips the tab, progress bar and notification steps.
            if(viewPager != null && viewPager.getAdapter()!=null) {

                tabLayout.setupWithViewPager(viewPager);

                // Must follow setupWithViewPager, because getTabAt needs the tabs that call
                // creates from the adapter's three pages.
                setupTabIcons();

                progressBar.setVisibility(View.GONE);

                if(isFromNotification){

                    // Bildirimle acilmissa buraya girer

                    notificationActs();

                }

            }
        }

    }

    /**
     * Only an intent with a user_id extra counts as a notification launch; the type extra then
     * selects one flag, and an unrecognized type leaves all six false, so notificationActs does
     * nothing.
     */
    private void handleIntents(){
        if(getIntent().hasExtra("user_id")){
            isFromNotification = true;
            notificationUserId =  getIntent().getStringExtra("user_id");

            String notificationType = getIntent().getStringExtra("type");

            if(notificationType.equals("profile_viewed")){
                isProfileViewed = true;
            }else if(notificationType.equals("audio_call")){
                isAudioCall = true;
            }else if(notificationType.equals("video_call")){
                isVideoCall = true;
            }else if(notificationType.equals("missed_audio_call")){
                isMissedAudioCall = true;
            }else if(notificationType.equals("missed_video_call")){
                isMissedVideoCall = true;
            }else if(notificationType.equals("new_message")){
                isNewMessage = true;
            }
        }
    }

    /**
     * Runs only after the pager has an adapter, because the missed-call branches switch pages. For
     * a new message the id is parsed as an integer, so "4021" becomes 4021, and a non-numeric id
     * throws NumberFormatException.
     */
    private void notificationActs(){

        // Notificationumuz var buraya gelirken
        // notificationUserId yi (kullanıcı id) almıştık.

        //Önce profile görmeyi halledelim.
        if(isProfileViewed){
            // eğer user_id ve type profile_viewed ise
            // notificationUserId al ve yolla ProfileViewer activity ye
            goToUserProfile(notificationUserId);

        }else if(isAudioCall || isVideoCall){
            // Arama bildirimlerinde bir şey yapılmıyor.
        }else if(isMissedAudioCall){
            // Cevapsız arama geldiyse son cevapsızların bulunduğu taba gidelim
            gotoRecentsTab();
        }else  if(isMissedVideoCall){
            gotoRecentsTab();
        }else if (isNewMessage){
            // yeni mesaj geldiyse, geldigimiz notification'da bize bir user_id geldi
            // Bu QB id'si, QB api'den getUser ile çekiyoruz.
            getUserById(Integer.parseInt(notificationUserId));
        }

    }


    /**
     * Fetches the user from the CM service asynchronously and opens ProfileDetailActivity only
     * when the response carries a user; a failed request only prints the stack trace, and the home
     * screen stays as it is.
     */
    private void goToUserProfile(String userId){


        Callback<UserResponse> callback = new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                // Profile detaya gitsin ama isMyProfile false olsun. Yani Const.TAG_IS_MY_PROFILE'i.
                if(userResponse != null && userResponse.getUser() != null){
                    Intent intent = new Intent(HomeActivity.this, ProfileDetailActivity.class);
                    intent.putExtra(Const.TAG_USER, userResponse.getUser());
                    intent.putExtra(Const.TAG_IS_MY_PROFILE, false);
                    // Request code 100 tags the result of this launch, and
                    // overridePendingTransition(0, 0) turns off the transition animation.
                    startActivityForResult(intent, 100);
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        };

        //servis bağlanılıyor
        CMAdapter.getService().getUser(userId, callback);
    }

    /**
     * Index 2 is PersonelMessagesFragment, the third page added in setupViewPager, so this depends
     * on that order.
     */
    private void gotoRecentsTab(){
        viewPager.setCurrentItem(2);
    }

    /**
     * Looks up the QuickBlox user, stores it in notificationUser, then starts a chat with the same
     * id, parsed again from notificationUserId; a lookup error is ignored, so no chat opens.
     */
    private void getUserById(int user_id){

        QBUsers.getUser(user_id, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle args) {
                notificationUser = user;
                startChat(Integer.parseInt(notificationUserId));
            }

            @Override
            public void onError(List<String> errors) {
            }
        });
    }

    /**
     * Asks the QuickBlox private chat manager to create a dialog with this user; on success
     * ChatActivity opens, and on failure the error list is shown in an alert.
     */
    private void startChat(int user_id) {
        QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        privateChatManager.createDialog(user_id, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog dialog, Bundle args) {
                goChatActivity(dialog);
            }

            @Override
            public void onError(List<String> errors) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(HomeActivity.this);
                dialog.setMessage("dialog creation errors: " + errors).create().show();
            }
        });
    }

    /**
     * The dialog is passed as a Serializable, and the partner's login and id as strings read from
     * notificationUser, which getUserById set earlier.
     */
    private void goChatActivity(QBDialog dialog){
        Bundle bundle = new Bundle();
        bundle.putSerializable("dialog", dialog);
        bundle.putString("user_external_name", String.valueOf(notificationUser.getLogin()));
        bundle.putString("user_external_id", String.valueOf(notificationUser.getId()));
        ChatActivity.start(this, bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs 'app activate' App Event.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    private void setupViewPager(ViewPager viewPager) {

        // isDestroyed exists only from API 17 on, hence the version check; older versions skip
        // this guard. Returning here leaves the pager without an adapter.
        if (this instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        // The order of insertion fixes the page indices: 0 is people, 1 is rooms and 2 is
        // messages, matching tablayout_items[0..2]. onPageSelected, gotoRecentsTab and
        // onPrepareOptionsMenu all rely on these indices.
        HomeViewPagerAdapter adapter = new HomeViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new PeopleListFragment(), getResources().getStringArray(R.array.tablayout_items)[0]);
        adapter.addFragment(new RoomsListFragment(), getResources().getStringArray(R.array.tablayout_items)[1]);
        adapter.addFragment(new PersonelMessagesFragment(), getResources().getStringArray(R.array.tablayout_items)[2]);
        viewPager.setAdapter(adapter);
    }

    /**
     * Replaces each tab with an inflated TextView whose icon sits above the label, in the top slot
     * of setCompoundDrawablesWithIntrinsicBounds; tab 0 shows the preferred-gender label instead
     * of its array title.
     */
    private void setupTabIcons() {
        TextView tabOne = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.home_tab, null);
        tabOne.setText(usersPreferredGender());
        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_users, 0, 0);
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.home_tab, null);
        tabTwo.setText(getResources().getStringArray(R.array.tablayout_items)[1]);
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_rooms, 0, 0);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        TextView tabThree = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.home_tab, null);
        tabThree.setText(getResources().getStringArray(R.array.tablayout_items)[2]);
        tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_messages, 0, 0);
        tabLayout.getTabAt(2).setCustomView(tabThree);
    }

    /**
     * Maps the CM user's preferred gender name to the people tab title. MALE and FEMALE each get
     * their own string, while BOTH, any other value, a null gender or a missing user all get the
     * combined label. For example, "FEMALE" yields people_list_tab_name_female.
     */
    private String usersPreferredGender(){
        String gender = "";

        User currentUser = UserManager.getCMUser();

        if(currentUser != null && currentUser.getPreferredGender() != null){

            // CMUser objesi başarıyla alındı.
            if(UserManager.getCMUser().getPreferredGender().equals(Gender.MALE.name())){
                gender = getResources().getString(R.string.people_list_tab_name_male);
            }else if(UserManager.getCMUser().getPreferredGender().equals(Gender.FEMALE.name())){
                gender = getResources().getString(R.string.people_list_tab_name_female);
            }else if(UserManager.getCMUser().getPreferredGender().equals(Gender.BOTH.name())){
                gender = getResources().getString(R.string.people_list_tab_name_male_female);
            }else{
                gender = getResources().getString(R.string.people_list_tab_name_male_female);
            }

        }else{

            gender = getResources().getString(R.string.people_list_tab_name_male_female);

        }

        return gender;
    }

    @Override
    public void onCMSessionSuccess() {
        super.onCMSessionSuccess();
        // Marks the CM session as ready and tries to build the tabs, which only happens once
        // isQBOk is also true.
        isCMOk = true;
        setTabAndViewPager();
    }

    @Override
    public void onQBSessionSuccess() {
        super.onQBSessionSuccess();
        isQBOk = true;

        // setTabAndViewPager touches views, so it is posted to the UI thread and runs there
        // whichever thread delivers this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTabAndViewPager();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem roomLocal = menu.findItem(R.id.action_tab_local);
        MenuItem roomGlobal = menu.findItem(R.id.action_tab_global);

        // Called again after each invalidateOptionsMenu from the page listener; the two room
        // filter items are shown only while tabPosition is 1.
        if(tabPosition == 1){
            roomLocal.setVisible(true);
            roomGlobal.setVisible(true);
        }else{
            roomLocal.setVisible(false);
            roomGlobal.setVisible(false);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returning false leaves the local and global items unconsumed, so the framework passes
        // them on to the fragments' onOptionsItemSelected.
        if (id == R.id.action_tab_local || id == R.id.action_tab_global) {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_room_list, menu);
        return true;
    }

}
