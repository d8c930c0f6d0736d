/*
 * Completes guest registration after the user picks their own gender and a preferred gender.
 * Pressing OK starts a chain of asynchronous calls: a QuickBlox session, then the app server
 * session through CMAdapter, then a QuickBlox sign-up with a random login, then the server sign-up
 * with the filled User, then a QuickBlox update carrying the server id and username. The chain
 * ends by starting the call-listener service and HomeActivity. Each step starts the next only from
 * its success callback and only on a non-null result, and every error callback hides the progress
 * dialog. The generated password is shared by the QuickBlox user and the server User, while
 * UserManager statics carry tokens and users between steps.
 */
package com.fenmelio.chatmeydanim.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.enums.Gender;
import com.fenmelio.chatmeydanim.model.cmapimodel.CMError;
import com.fenmelio.chatmeydanim.model.cmapimodel.Configuration;
import com.fenmelio.chatmeydanim.model.cmapimodel.SessionResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.push.PlayServicesHelper;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.service.IncomeCallListenerService;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.List;
import java.util.UUID;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectGenderActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private User user;

    private RadioGroup rgMe;
    private RadioGroup rgPartner;

    private TextView acceptTextView;

    private RadioButton meMaleRadioButton;
    private RadioButton partnerFemaleRadioButton;

    PlayServicesHelper playServicesHelper;
    /**
     * Generated once in onCreate and saved to prefs. It becomes the password of both the QuickBlox
     * guest and the server User.
     */
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_gender);
        super.onCreateBaseActivity();

        generatePassword();

        initViews();
        fillViews();
        // The User from the Intent is only read later, when OK is pressed, so reading it after the
        // views are set up is enough.
        handleIntent();
    }

    private void generatePassword(){
        // Keeps the first dash-separated group of a random UUID, which is 8 hex characters, for
        // example "3f2a9c1e".
        password = UUID.randomUUID().toString().split("-")[0];
        PrefUtils.setUserPassword(this, password);
    }

    private void handleIntent() {
        if (getIntent().hasExtra(Const.TAG_USER_REQUEST)) {
            user = (User) getIntent().getSerializableExtra(Const.TAG_USER_REQUEST);
        }
    }

    private void initViews() {
        rgMe = (RadioGroup) findViewById(R.id.radio_group_me);
        rgPartner = (RadioGroup) findViewById(R.id.radio_group_partner);

        acceptTextView = (TextView) findViewById(R.id.select_gender_ok_textview);

        meMaleRadioButton = (RadioButton) findViewById(R.id.select_gender_me_male_button);
        partnerFemaleRadioButton = (RadioButton) findViewById(R.id.select_gender_partner_female_button);

        rgMe.setOnCheckedChangeListener(this);
        rgPartner.setOnCheckedChangeListener(this);

        acceptTextView.setOnClickListener(this);
    }

    private void fillViews() {
        // Preselects male for self and female for partner, so each group has a checked button
        // before the user touches it.
        meMaleRadioButton.setChecked(true);
        partnerFemaleRadioButton.setChecked(true);

        acceptTextView.setText(getResources().getString(R.string.select_gender_ok));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.select_gender_ok_textview) {
            openQBSession();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (radioGroup == rgMe) {

        } else if (radioGroup == rgPartner) {

        }
    }

    private void registerGuestUser() {
            // The guest gets a fresh UUID as login, the shared password and a guest tag. On
            // success the returned QBUser is kept in UserManager, because updateQBUser needs it
            // later in the chain.
            QBUsers.signUpSignInTask(createAndGetGuestUser(), new QBEntityCallbackImpl<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    if (qbUser != null) {
                        UserManager.QB_USER = qbUser;
                        updateCMUserObject(qbUser);
                    }
                }

                @Override
                public void onError(List<String> strings) {
                    if (strings != null && strings.size() > 0 && strings.get(0) != null) {
                        ToastHelper.showToastLong(SelectGenderActivity.this, strings.get(0));
                    }
                    hideLoadingProgressDialog();
                }
            });

    }

    private void signUpCMService(User user) {
        retrofit.Callback<UserResponse> callback = new retrofit.Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                // Stores the server user, marks the login and saves it to prefs. It then sends the
                // server id and username to QuickBlox, which links the two accounts.
                if (userResponse != null && userResponse.getUser() != null) {
                    UserManager.setCMUser(userResponse.getUser());
                    UserManager.markAsLogin();
                    UserManager.updateCMUserPrefData(userResponse.getUser());
                    updateQBUser(String.valueOf(userResponse.getUser().getId()), userResponse.getUser().getUsername());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                hideLoadingProgressDialog();
                if (error != null && error.getCause() != null) {
                    // Only an error with a cause is shown to the user, and that cause is treated
                    // as a CMError.
                    showCMErrorMessage((CMError) error.getCause());
                }
            }
        };

        CMAdapter.getService().signup(user, callback);
    }

    private void updateCMUserObject(QBUser qbUser) {
        // The username is the QuickBlox login, which is the random UUID, and the external id is
        // the QuickBlox numeric id.
        user.setUsername(qbUser.getLogin());
        user.setPassword(password);
        user.setGender(getUserGender());
        user.setPreferredGender(getUserPreferredGender());
        user.setExternalId(String.valueOf(qbUser.getId()));
        user.setConfig(new Configuration());
        signUpCMService(user);
    }

    private String getUserGender() {
        // Turns the checked button id into that button's child index inside the group, then maps
        // the index to a gender.
        int radioButtonID = rgMe.getCheckedRadioButtonId();
        View radioButton = rgMe.findViewById(radioButtonID);
        int id = rgMe.indexOfChild(radioButton);

        return findGenderFromRadioButtonId(id);
    }

    private String getUserPreferredGender() {
        int radioButtonID = rgPartner.getCheckedRadioButtonId();
        View radioButton = rgPartner.findViewById(radioButtonID);
        int id = rgPartner.indexOfChild(radioButton);

        return findGenderFromRadioButtonId(id);
    }

    /**
     * Index 0 gives MALE and 1 gives FEMALE. Index 2 and any other value, such as -1 when the
     * checked view is not found, give BOTH.
     */
    private String findGenderFromRadioButtonId(int id){
        String gender = "";
        switch (id){
            case 0:
                gender = Gender.MALE.name();
                break;
            case 1:
                gender = Gender.FEMALE.name();
                break;
            case 2:
                gender = Gender.BOTH.name();
                break;
            default:
                gender = Gender.BOTH.name();
                break;
        }
        return gender;
    }

    private String createRandomGUID(){
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    private QBUser createAndGetGuestUser() {
        QBUser qbUser = new QBUser();
        qbUser.setLogin(createRandomGUID());
        qbUser.setPassword(password);

        StringifyArrayList<String> tags = new StringifyArrayList<String>();
        tags.add(Const.TAG_GUEST);
        qbUser.setTags(tags);

        return qbUser;
    }

    private QBUser getUserForInit() {
        QBUser user = new QBUser();
        user.setLogin(PrefUtils.getUserName(this));
        user.setPassword(password);

        return user;
    }

    private void goHomeActivity() {
        sendAppsflyerEvent();

        // Clears both first-run flags in Const before leaving the registration flow.
        Const.isFirst = false;
        Const.isFirstQB = false;

        startGcmProgress();

        Intent intent = new Intent(SelectGenderActivity.this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the registration screens from the back stack,
        // so Back from Home does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        hideLoadingProgressDialog();
    }

    private void sendAppsflyerEvent() {
        AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "register", "");
    }

    private void startGcmProgress() {
        // start gcm process
        playServicesHelper = new PlayServicesHelper(this);
    }

    private void updateQBUser(String externalId, String userName) {
        // Depends on registerGuestUser having stored QB_USER earlier in the same chain.
        QBUser qbUser = UserManager.QB_USER;
        qbUser.setExternalId(externalId);
        qbUser.setFullName(userName);
        QBUsers.updateUser(qbUser, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                if (qbUser != null) {
                    UserManager.QB_USER = qbUser;
                    // The login comes from the updated QuickBlox user, while the password is read
                    // back from the stored server user.
                    startIncomeCallListenerService(UserManager.QB_USER.getLogin(), UserManager.getCMUser().getPassword(), 1008);
                    goHomeActivity();
                }
            }

            @Override
            public void onError(List<String> errors) {
                if (errors != null && errors.size() > 0 && errors.get(0) != null) {
                    ToastHelper.showToastLong(SelectGenderActivity.this, errors.get(0));
                }
                hideLoadingProgressDialog();
            }
        });
    }

    public void openSession() {
        retrofit.Callback<SessionResponse> callback = new retrofit.Callback<SessionResponse>() {
            @Override
            public void success(SessionResponse sessionResponse, Response response) {
                if (sessionResponse != null && sessionResponse.getSession() != null) {
                    UserManager.sessionConfig = sessionResponse.getSession().getSessionConfig();
                    UserManager.CM_TOKEN = sessionResponse.getSession().getToken();
                    registerGuestUser();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                hideLoadingProgressDialog();
                if (error != null && error.getCause() != null) {
                    showCMErrorMessage((CMError) error.getCause());
                }
            }
        };

        // Clears any earlier server token first, so that if this request fails no token from an
        // old session is left in UserManager.
        UserManager.CM_TOKEN = null;
        CMAdapter.getService().getSession(callback);
    }

    public void openQBSession() {
            // The dialog shown here stays up through the whole chain. It is hidden by
            // goHomeActivity or by any error callback.
            showLoadingProgressDialog();
            QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
                @Override
                public void onSuccess(QBSession qbSession, Bundle bundle) {
                    if (qbSession != null && qbSession.getToken() != null) {
                        UserManager.QB_TOKEN = qbSession.getToken();
                        openSession();
                    }
                }

                @Override
                public void onError(List<String> errors) {
                    hideLoadingProgressDialog();
                }
            });
    }


    @Override
    public void startIncomeCallListenerService(String login, String password, int startServiceVariant){
        Intent tempIntent = new Intent(this, IncomeCallListenerService.class);
        // createPendingResult lets the service send a result back to this activity's
        // onActivityResult under request code 1002.
        PendingIntent pendingIntent = createPendingResult(1002, tempIntent, 0);
        Intent intent = new Intent(this, IncomeCallListenerService.class);
        intent.putExtra("user_login", login);
        intent.putExtra("user_password", password);
        intent.putExtra("start_service_variant", startServiceVariant);
        intent.putExtra("pendingIntent", pendingIntent);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog if the activity is destroyed while the chain is still running, so
        // the dialog window does not outlive it.
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

}
