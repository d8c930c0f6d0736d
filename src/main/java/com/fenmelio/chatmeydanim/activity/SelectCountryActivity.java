/*
 * Lets the user pick a country from a radio group during sign-up, switching the app locale as the
 * selection changes. The User object arrives as a serializable intent extra. On the choose click,
 * its country and location are set to the selected code, and the same object is forwarded to
 * SelectGenderActivity. Radio buttons are addressed by child position in the group, and the same
 * position-to-code table appears in onCheckedChanged and findCountryFromRadioButtonId, so both
 * must change together.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.enums.Language;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.util.LocaleHelper;

public class SelectCountryActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private RadioGroup rg;
    private TextView chooseTextview;
    /**
     * Stays null when the intent carries no user extra.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        initViews();
        handleIntent();
    }

    private void handleIntent() {
        if (getIntent().hasExtra(Const.TAG_USER_REQUEST))
            user = (User) getIntent().getSerializableExtra(Const.TAG_USER_REQUEST);
    }

    private void initViews() {
        rg = (RadioGroup) findViewById(R.id.radio_group_country);
        chooseTextview = (TextView) findViewById(R.id.choose_country_textview);
        rg.setOnCheckedChangeListener(this);
        chooseTextview.setOnClickListener(this);
        // Runs after the change listener is attached, so checking the default also triggers
        // onCheckedChanged when the selection changes.
        setDefaultCountry();
    }

    private void setDefaultCountry() {
        int id;
        String selectedLanguage = LocaleHelper.getLanguage(this);
        // Compares the saved language with the enum names ignoring case; any unrecognized language
        // falls back to the England button.
        if (selectedLanguage.equalsIgnoreCase(Language.EN.name()))
            id = R.id.england_button;
        else if (selectedLanguage.equalsIgnoreCase(Language.ES.name()))
            id = R.id.spain_button;
        else if (selectedLanguage.equalsIgnoreCase(Language.TR.name()))
            id = R.id.turkey_button;
        else if (selectedLanguage.equalsIgnoreCase(Language.RU.name()))
            id = R.id.russia_button;
        else if (selectedLanguage.equalsIgnoreCase(Language.PT.name()))
            id = R.id.brasil_button;
        else
            id = R.id.england_button;
        rg.check(id);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose_country_textview) {
            updateCMUserObject();
            goSelectGenderActivity();
        }
    }

    private void goSelectGenderActivity() {
        Intent intent = new Intent(this, SelectGenderActivity.class);
        intent.putExtra(Const.TAG_USER_REQUEST, user);
        startActivity(intent);
    }

    private void updateCMUserObject() {
        // Country and location both receive the same code.
        user.setCountry(getSelectedCountry());
        user.setLocation(getSelectedCountry());
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Buttons sit at even child positions 0 to 8; any other position leaves the locale
        // unchanged but still relabels the button.
        int position = rg.indexOfChild(findViewById(checkedId));
        switch (position) {
            case 0:
                LocaleHelper.setLocale(this, Language.EN.name());
                break;
            case 2:
                LocaleHelper.setLocale(this, Language.ES.name());
                break;
            case 4:
                LocaleHelper.setLocale(this, Language.PT.name());
                break;
            case 6:
                LocaleHelper.setLocale(this, Language.TR.name());
                break;
            case 8:
                LocaleHelper.setLocale(this, Language.RU.name());
                break;
        }
        updateViews();
    }

    private void updateViews() {
        // Re-reads the label from resources so it follows the locale just applied.
        chooseTextview.setText(getResources().getString(R.string.choose));
    }

    private String getSelectedCountry() {
        // Resolves the checked id to its child position before mapping it; with nothing checked,
        // the lookup finds no view, the index is -1, and the default gives EN.
        int radioButtonID = rg.getCheckedRadioButtonId();
        View radioButton = rg.findViewById(radioButtonID);
        int id = rg.indexOfChild(radioButton);
        return findCountryFromRadioButtonId(id);
    }

    private String findCountryFromRadioButtonId(int id) {
        String country;
        switch (id) {
            case 0:
                country = Language.EN.name();
                break;
            case 2:
                country = Language.ES.name();
                break;
            case 4:
                country = Language.PT.name();
                break;
            case 6:
                country = Language.TR.name();
                break;
            case 8:
                country = Language.RU.name();
                break;
            default:
                country = Language.EN.name();
                break;
        }
        // Returns the upper-cased enum name; for example, position 6 gives TR.
        return country.toUpperCase();
    }
}
