/*
 * Lets the user pick the app language from a radio group. On open, the button for the current
 * language is checked. Each change stores the new locale through LocaleHelper and sets the toolbar
 * title again. If the result differs from the language captured at creation, the new language is
 * sent to the CM user profile and HomeActivity is started with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.enums.Language;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.util.LocaleHelper;

public class LanguageSettingsActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    RadioGroup rg;
    /**
     * The language at creation time, compared after each change to decide whether to update the
     * profile and restart the home screen.
     */
    String currentLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);
        super.onCreateBaseActivity();

        currentLanguage = LocaleHelper.getLanguage(this);

        setToolBarWithBackButton(getResources().getString(R.string.settings_1));
        initViews();
        setDefaultLanguage();
    }

    private void initViews() {
        rg = (RadioGroup) findViewById(R.id.radio_group_language_settings);
        // The listener is set before setDefaultLanguage calls rg.check, so that first check also
        // runs onCheckedChanged and applies the selected language again.
        rg.setOnCheckedChangeListener(this);
    }

    private void setDefaultLanguage() {
        String selectedLanguage = LocaleHelper.getLanguage(this);
        int id;
        // Compared with the enum names ignoring case; an unrecognized value falls back to the
        // Turkish button.
        if (selectedLanguage.equalsIgnoreCase(Language.EN.name())) {
            id = R.id.english_button;
        } else if (selectedLanguage.equalsIgnoreCase(Language.ES.name())) {
            id = R.id.spanish_button;
        } else if (selectedLanguage.equalsIgnoreCase(Language.TR.name())) {
            id = R.id.turkish_button;
        }else if (selectedLanguage.equalsIgnoreCase(Language.RU.name())) {
            id = R.id.russian_button;
        }else if (selectedLanguage.equalsIgnoreCase(Language.PT.name())) {
            id = R.id.portuguese_button;
        } else {
            id = R.id.turkish_button;
        }
        rg.check(id);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The mapping uses the button's child position, not its id. Only the even positions 0 to 8
        // are mapped, in the order English, Spanish, Portuguese, Turkish, Russian, and any other
        // position sets Turkish.
        int position = rg.indexOfChild(findViewById(checkedId));
        switch (position) {
            case 0:
                LocaleHelper.setLocale(this,Language.EN.name());
                break;
            case 2:
                LocaleHelper.setLocale(this,Language.ES.name());
                break;
            case 4:
                LocaleHelper.setLocale(this,Language.PT.name());
                break;
            case 6:
                LocaleHelper.setLocale(this,Language.TR.name());
                break;
            case 8:
                LocaleHelper.setLocale(this,Language.RU.name());
                break;
            default:
                LocaleHelper.setLocale(this,Language.TR.name());
                break;
        }

        // The title string is looked up again, so it reflects the locale just set.
        setToolBarWithBackButton(getResources().getString(R.string.settings_1));

        if (!currentLanguage.equals(LocaleHelper.getLanguage(this))) {
            updateCMUser(LocaleHelper.getLanguage(this));

            Intent intent = new Intent(this, HomeActivity.class);
            // In standard launch mode, CLEAR_TOP without a single-top flag finishes any
            // HomeActivity already in the task, along with the activities above it. A new
            // HomeActivity is then created under the new locale.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void updateCMUser(String language){

        //getting current user
        User userRequest = UserManager.getCMUser();

        //setting new language
        userRequest.setLanguage(language);

        //send to CM API
        UserManager.updateCMUser(userRequest, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up button goes back
        if (item.getItemId() == android.R.id.home) {
            // After onBackPressed, the event still falls through to super.onOptionsItemSelected.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
