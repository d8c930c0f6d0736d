/*
 * Shows the current user's configuration as seven switches, plus a label for the current language,
 * and saves any changed switches when the screen stops. onCreate sets the toolbar title, then
 * loads the switch states from the user's Configuration. It attaches the change listeners only
 * after that, so the initial setChecked calls do not reach them. Each listener writes into
 * lastSetting, a clone of initialSetting. onStop compares the two objects and, if they differ,
 * sends lastSetting through UserManager.updateCMUser and makes it the new baseline.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.UserStatusController;
import com.fenmelio.chatmeydanim.enums.Language;
import com.fenmelio.chatmeydanim.model.cmapimodel.Configuration;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.util.LocaleHelper;

public class SettingsActivity extends DrawerActivity {
    private LinearLayout languageLayout;
    private SwitchCompat mySwitch1, mySwitch2, mySwitch3, mySwitch4, mySwitch5, mySwitch6, mySwitch7;
    private TextView currentLanguageTV;
    /**
     * initialSetting is the snapshot taken from the user, and lastSetting collects the edits.
     * lastSetting starts as an empty Configuration so the listeners always have a target, even
     * when the user has no config. In that case initialSetting stays null and onStop never saves.
     */
    private Configuration initialSetting, lastSetting = new Configuration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        super.onCreateBaseActivity();
        super.onCreateDrawer();
        // The title comes from the full drawer array or the guest array, indexed by the matching
        // settings slot, depending on which drawer menu the user gets.
        if (UserStatusController.isShowDrawerMenuFullItem(UserManager.getCMUser())) {
            setToolBar(getResources().getStringArray(R.array.drawer_items_real)[REAL_NAVDRAWER_ITEM_SETTINGS]);
        } else {
            setToolBar(getResources().getStringArray(R.array.drawer_items_guest)[GUEST_NAVDRAWER_ITEM_SETTINGS]);
        }
        initViews();
        // setSwitches must run before switchListener. Otherwise each setChecked would write the
        // loaded value back into lastSetting through a listener.
        setSwitches();
        setLanguageText();
        switchListener();
    }

    private void initViews() {
        languageLayout = (LinearLayout) findViewById(R.id.languageLayout);
        currentLanguageTV = (TextView) findViewById(R.id.current_language_text);
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, LanguageSettingsActivity.class);
                startActivity(intent);
            }
        });
        mySwitch1 = (SwitchCompat) findViewById(R.id.mySwitch1);
        mySwitch2 = (SwitchCompat) findViewById(R.id.mySwitch2);
        mySwitch3 = (SwitchCompat) findViewById(R.id.mySwitch3);
        mySwitch4 = (SwitchCompat) findViewById(R.id.mySwitch4);
        mySwitch5 = (SwitchCompat) findViewById(R.id.mySwitch5);
        mySwitch6 = (SwitchCompat) findViewById(R.id.mySwitch6);
        mySwitch7 = (SwitchCompat) findViewById(R.id.mySwitch7);
    }

    /**
     * Compares the language code from LocaleHelper with the enum names, ignoring case, so "tr"
     * matches Language.TR. Any code outside the five known ones falls back to the Turkish label.
     */
    private void setLanguageText() {
        String currentLanguage;
        if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.EN.name())) {
            currentLanguage = getResources().getString(R.string.language_english);
        } else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.TR.name())) {
            currentLanguage = getResources().getString(R.string.language_turkish);
        } else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.ES.name())) {
            currentLanguage = getResources().getString(R.string.language_spanish);
        } else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.RU.name())) {
            currentLanguage = getResources().getString(R.string.language_russian);
        } else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.PT.name())) {
            currentLanguage = getResources().getString(R.string.language_portuguese);
        } else {
            currentLanguage = getResources().getString(R.string.language_turkish);
        }
        currentLanguageTV.setText(currentLanguage);
    }

    private void setSwitches() {
        initialSetting = getSettings();
        if (initialSetting != null) {
            mySwitch1.setChecked(initialSetting.isNotifyProfileCheck);
            mySwitch2.setChecked(initialSetting.isNotifyReceiveCall);
            mySwitch3.setChecked(initialSetting.isNotifyReceiveVideoCall);
            mySwitch4.setChecked(initialSetting.isNotifyReceiveMessage);
            mySwitch5.setChecked(initialSetting.isNotifyChatRoomMessage);
            mySwitch6.setChecked(initialSetting.isWantReceiveCall);
            mySwitch7.setChecked(initialSetting.isWantReceiveVideoCall);
            // lastSetting must be a separate copy. If it pointed at the same object as
            // initialSetting, the listeners would change both, and the equals check in onStop
            // would never see a difference.
            lastSetting = (Configuration) initialSetting.clone();
        }
    }

    /**
     * Returns null when there is no signed-in user or the user has no config. The switches then
     * keep their layout defaults.
     */
    private Configuration getSettings() {
        if (UserManager.getCMUser() != null && UserManager.getCMUser().getConfig() != null)
            return UserManager.getCMUser().getConfig();
        else
            return null;
    }


    private void switchListener() {
        mySwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lastSetting.isNotifyProfileCheck = isChecked;

            }
        });
        mySwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lastSetting.isNotifyReceiveCall = isChecked;

            }
        });
        mySwitch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lastSetting.isNotifyReceiveVideoCall = isChecked;

            }
        });
        mySwitch4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lastSetting.isNotifyReceiveMessage = isChecked;

            }
        });
        mySwitch5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lastSetting.isNotifyChatRoomMessage = isChecked;

            }
        });
        mySwitch6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lastSetting.isWantReceiveCall = isChecked;

            }
        });
        mySwitch7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lastSetting.isWantReceiveVideoCall = isChecked;

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when a snapshot was loaded and at least one switch now differs from it.
        // Flipping a switch and flipping it back therefore sends nothing.
        if ((initialSetting != null && lastSetting != null) && !initialSetting.equals(lastSetting)) {
            User userRequest = UserManager.getCMUser();
            userRequest.setConfig(lastSetting);
            UserManager.updateCMUser(userRequest, false);
            // Re-cloning makes the saved state the new baseline. A later stop with no further
            // edits sends nothing, and new edits to lastSetting cannot alter the baseline.
            initialSetting = (Configuration) lastSetting.clone();
        }
    }
}
