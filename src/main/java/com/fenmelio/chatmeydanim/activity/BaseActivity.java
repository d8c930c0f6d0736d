/*
 * Shared base for the app's activities. It makes sure the QuickBlox chat service is initialized,
 * wires up the toolbar, the toolbar progress bar and a blocking loading dialog, and opens the CM
 * and QB sessions when the static flags in Const call for it. It listens for the results of both
 * sessions. A successful QB session starts IncomeCallListenerService with the user's login, the
 * stored password and a PendingIntent for results. Subclasses must set their content view before
 * calling onCreateBaseActivity, and refreshAllSessions resets the shared static flags and runs
 * that setup again.
 */
package com.fenmelio.chatmeydanim.activity;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.model.cmapimodel.CMError;
import com.fenmelio.chatmeydanim.service.IncomeCallListenerService;
import com.fenmelio.chatmeydanim.session.CMSessionManager;
import com.fenmelio.chatmeydanim.session.CMSessionStateListener;
import com.fenmelio.chatmeydanim.session.QBSessionManager;
import com.fenmelio.chatmeydanim.session.QBSessionStateListener;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.quickblox.chat.QBChatService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity implements CMSessionStateListener, QBSessionStateListener {

    /**
     * These views and the dialog are filled in by onCreateBaseActivity and stay null until it
     * runs, which is why the toolbar helpers and the error handler check toolBar and progressBar
     * for null.
     */
    public Toolbar toolBar;
    public ProgressBar progressBar;
    public ProgressDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!QBChatService.isInitialized()) {
            QBChatService.init(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same guard as in onCreate: init runs only when isInitialized reports false, so
        // returning to the foreground initializes the chat service again only if it is not already
        // set up.
        if (!QBChatService.isInitialized()) {
            QBChatService.init(this);
        }
    }

    /**
     * Mecburi onCreate fonksiyonundan sonra cagrinmali.
     */
    public void onCreateBaseActivity() {

        // Both lookups need the subclass layout to be set already through setContentView; without
        // it they return null and the loading-toolbar and error-handling code skip their view
        // updates.
        toolBar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.toolbar_progress);

        // The dialog is not cancelable, so the user cannot dismiss it with back; it stays up until
        // hideLoadingProgressDialog is called.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.loading));
        loadingDialog.setCancelable(false);

        /**
         * CM Session aciliyor.
         */
        if (Const.isFirst) {
            // Only while Const.isFirst is set does the toolbar switch to its loading state and a
            // new CMSessionManager open the session, with this activity registered as its listener
            // for the outcome callbacks.
            initLoadingToolbar();

            CMSessionManager cmSessionManager = new CMSessionManager(this);
            cmSessionManager.openSession();
            cmSessionManager.setOnCMSessionListener(this);
        }

        /**
         * QB Session aciliyor.
         */
        if (Const.isFirstQB) {
            // The QB session opens only while Const.isFirstQB is set, and on success
            // onQBSessionSuccess starts the call listener service.
            QBSessionManager qbSessionManager = new QBSessionManager(this);
            qbSessionManager.openQBSession();
            qbSessionManager.setOnQBSessionListener(this);
        }
    }

    private void initLoadingToolbar() {
        // Guarded because a layout may lack the toolbar or its progress bar; showCMErrorMessage
        // later hides the bar and resets the title to the app name.
        if (toolBar != null && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            toolBar.setTitle(getResources().getString(R.string.loading));
        }
    }

    protected void setToolBar(String title) {
        // Both toolbar helpers install toolBar as the support action bar first, so
        // getSupportActionBar returns it; toolBar must already have been found by
        // onCreateBaseActivity.
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(5f);
        actionBar.setTitle(title);
    }

    protected void setToolBarWithBackButton(String title) {
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(5f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
    }

    /**
     * Font icin gerekli kisim
     *
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showLoadingProgressDialog() {
        // The isShowing check keeps repeated calls from showing the dialog twice, and isFinishing
        // keeps it from appearing on an activity that is being torn down.
        if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoadingProgressDialog() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showCMErrorMessage(CMError error) {
        // The toast appears only when the error asks to be shown, but the toolbar goes back to its
        // normal state in either case, undoing initLoadingToolbar.
        if (error.isShowingError()) {
            ToastHelper.showToastShort(this, error.getError());
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (toolBar != null) {
            setToolBar(getResources().getString(R.string.app_name));
        }
    }

    public void showShortToastMessage(String message) {
        ToastHelper.showToastShort(this, message);
    }

    public void showLongToastMessage(String message) {
        ToastHelper.showToastLong(this, message);
    }

    @Override
    public void onCMSessionSuccess() {
        Log.i("", "");
    }

    @Override
    public void onCMSessionFail(CMError error) {
        Log.i("", "");
        showCMErrorMessage(error);
    }

    @Override
    public void onCMSessionRecreated() {
        Log.i("", "");
    }

    @Override
    public void onQBSessionSuccess() {
        // The login comes from UserManager.QB_USER and the password from saved preferences, so
        // QB_USER must be set by the time the QB session succeeds.
        startIncomeCallListenerService(UserManager.QB_USER.getLogin(), PrefUtils.getUserPassword(this), 1008);
    }

    @Override
    public void onQBSessionFail() {
    }

    /**
     * @param login               QB icin giris yapan userin login'i
     * @param password            QB icin giris yapan userin password'u
     * @param startServiceVariant servisin baslatilma sekli (1008 : QB session basarili)
     */

    public void startIncomeCallListenerService(final String login, String password, int startServiceVariant) {

        /**
         * Servisin sonuc dondurecegi pendingIntent olusturuluyor.
         */
        Intent tempIntent = new Intent(this, IncomeCallListenerService.class);
        // Results the service sends through this PendingIntent arrive in this activity's
        // onActivityResult with request code 1002.
        PendingIntent pendingIntent = createPendingResult(1002, tempIntent, 0);

        // A separate intent carries the credentials, the start variant and the PendingIntent as
        // extras under fixed string keys.
        Intent intent = new Intent(this, IncomeCallListenerService.class);
        intent.putExtra("user_login", login);
        intent.putExtra("user_password", password);
        intent.putExtra("start_service_variant", startServiceVariant);
        intent.putExtra("pendingIntent", pendingIntent);
        startService(intent);

    }

    /**
     * Ana parametreler sifirlaniyor ve sessionlar yeniden aciliyor.
     */
    public void refreshAllSessions() {
        // Setting both flags back to true makes the onCreateBaseActivity call below reopen both
        // sessions, and the HomeActivity statics are cleared so that screen starts over on its
        // first tab.
        Const.isFirst = true;
        Const.isFirstQB = true;

        HomeActivity.isCMOk = false;
        HomeActivity.isQBOk = false;
        HomeActivity.isFromNotification = false;
        HomeActivity.tabPosition = 0;

        onCreateBaseActivity();
    }
}
