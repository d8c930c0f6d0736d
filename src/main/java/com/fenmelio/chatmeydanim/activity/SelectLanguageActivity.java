/*
 * First registration screen: it sets the app language, then tries to fill in the user's location
 * from the device before choosing the next screen. Every change in the radio group switches the
 * locale, and pressing choose creates a new User with the selected language. If Google Play
 * services and a location provider are both available, a LocationProvider is connected and
 * handleNewLocation reverse-geocodes the position it reports. A found region and country code lead
 * to SelectGenderActivity, and any other outcome leads to SelectCountryActivity2. When location is
 * off, the user can open the system settings and the lookup is retried on return. A showing
 * loading dialog marks that a location is still being awaited across pause and resume.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.LocationProvider;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.enums.Language;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.util.LocaleHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SelectLanguageActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener,  LocationProvider.LocationCallback {

    /**
     * Request code for the location settings screen, matched again in onActivityResult.
     */
    private static final int TAG_GPS_SETTINGS = 1989;

    private User user;
    private RadioGroup rg;
    private TextView chooseTextview;

    private LocationProvider mLocationProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // Clears both first-run flags as soon as this screen opens.
        Const.isFirst = false;
        Const.isFirstQB = false;
        super.onCreateBaseActivity();

        initViews();
    }

    private void initViews() {
        rg = (RadioGroup) findViewById(R.id.radio_group_language);
        chooseTextview = (TextView) findViewById(R.id.choose_textview);

        rg.setOnCheckedChangeListener(this);
        chooseTextview.setOnClickListener(this);
        // The change listener is set before this call, so rg.check can fire onCheckedChanged and
        // apply the stored locale and texts.
        setDefaultLanguage();
    }

    private void setDefaultLanguage(){
        String selectedLanguage = LocaleHelper.getLanguage(this);
        int id = -1;
        if(selectedLanguage.equalsIgnoreCase(Language.EN.name())){
            id = R.id.english_button;
        }else if (selectedLanguage.equalsIgnoreCase(Language.ES.name())){
            id = R.id.spanish_button;
        }else if(selectedLanguage.equalsIgnoreCase(Language.TR.name())){
            id = R.id.turkish_button;
        }else if(selectedLanguage.equalsIgnoreCase(Language.RU.name())){
            id = R.id.russian_button;
        }else if(selectedLanguage.equalsIgnoreCase(Language.PT.name())){
            id = R.id.portuguese_button;
        }else{
            // Unknown languages fall back to Turkish, the same fallback the country screen uses.
            id = R.id.turkish_button;
        }
        rg.check(id);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose_textview) {
            // The User is created before the location checks, so every branch carries the chosen
            // language forward.
            createCMUserObject();
            if(isGooglePlayServicesAvailable()){
                if(isLocationEnabled()){
                    showLoadingProgressDialog();
                    mLocationProvider = new LocationProvider(SelectLanguageActivity.this, this);
                    mLocationProvider.connect();
                }else{
                    showAlert();
                }
            }else{
                // Without Play services, the error dialog is shown and the user goes straight to
                // manual country selection.
                goSelectCountryActivity();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location work while the screen is hidden. onResume reconnects if a location is
        // still awaited.
        if(mLocationProvider != null){
            mLocationProvider.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects what onPause disconnected while the location is still awaited.
        if(mLocationProvider != null && loadingDialog.isShowing()){
            mLocationProvider.connect();
        }
    }

    private void createCMUserObject() {
        // A fresh User is created on every press, so a repeated press does not keep values from an
        // earlier attempt.
        user = new User();
        user.setLanguage(getSelectedLanguage());
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The position counts every child of the group, so only the even indexes 0 to 8 switch the
        // locale. Any other index only refreshes the texts.
        View radioButton = findViewById(checkedId);
        int position = rg.indexOfChild(radioButton);

        switch (position){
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
            default:
                break;
        }
        updateViews();
    }

    /**
     * Reloads the strings after a locale change, so the visible texts follow the new language at
     * once. loadingDialog must already exist, because setDefaultLanguage reaches this method
     * during onCreate.
     */
    private void updateViews(){
        chooseTextview.setText(getResources().getString(R.string.choose));
        loadingDialog.setMessage(getResources().getString(R.string.loading));
    }

    private String getSelectedLanguage() {
        int radioButtonID = rg.getCheckedRadioButtonId();
        View radioButton = rg.findViewById(radioButtonID);
        int id = rg.indexOfChild(radioButton);

        return findLanguageFromRadioButtonId(id);
    }

    /**
     * Uses the same child-index mapping as onCheckedChanged, for example index 6 gives "TR".
     * Unmatched indexes give EN here, unlike the TR fallback in setDefaultLanguage.
     */
    private String findLanguageFromRadioButtonId(int id){
        String language = "";
        switch (id){
            case 0:
                language = Language.EN.name();
                break;
            case 2:
                language = Language.ES.name();
                break;
            case 4:
                language = Language.PT.name();
                break;
            case 6:
                language = Language.TR.name();
                break;
            case 8:
                language = Language.RU.name();
                break;
            default:
                language = Language.EN.name();
                break;
        }
        return language.toUpperCase();
    }


    private boolean isLocationEnabled(){
        boolean isEnable = false;

        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        // Counts location as enabled when either the GPS provider or the network provider is on.
        isEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isEnable;
    }

    private boolean isGooglePlayServicesAvailable() {
        boolean checkSuccess = false;
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            checkSuccess = true;
            // Google Play services was not available for some reason
        } else {
            // Get the error dialog from Google Play services
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
        }
        return checkSuccess;

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private void showAlert(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.location_enable_label)
                .setMessage(R.string.location_enable_message)
                .setPositiveButton(R.string.location_settings_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        openLocationSettings();
                    }
                })
                .setNegativeButton(R.string.location_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        goSelectCountryActivity();
                    }
                });
        // Not cancelable, so the user has to choose between the settings screen and manual country
        // selection.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void updateCMUserObject(String location, String country){
        if(user != null){
            // Both values are needed. If either is missing, the user goes to manual country
            // selection, and the dialog is hidden once the next screen has been started.
            if(location != null && country != null){
                user.setLocation(location);
                user.setCountry(country);
                goSelectGenderActivity();
            }else{
                goSelectCountryActivity();
            }
            hideLoadingProgressDialog();
        }
    }

    private void openLocationSettings(){
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), TAG_GPS_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen is started only so that the user's return can be detected. If
        // location is now on, the lookup restarts; otherwise nothing more happens on this screen.
        if(resultCode == RESULT_CANCELED && requestCode == TAG_GPS_SETTINGS){
            if(isLocationEnabled()){
                showLoadingProgressDialog();
                mLocationProvider = new LocationProvider(SelectLanguageActivity.this, this);
                mLocationProvider.connect();
            }
        }
    }

    private void goSelectGenderActivity() {
        Intent intent = new Intent(SelectLanguageActivity.this, SelectGenderActivity.class);
        intent.putExtra(Const.TAG_USER_REQUEST, user);
        startActivity(intent);
    }

    private void goSelectCountryActivity() {
        Intent intent = new Intent(SelectLanguageActivity.this, SelectCountryActivity2.class);
        intent.putExtra(Const.TAG_USER_REQUEST, user);
        startActivity(intent);
    }


    private void findCityName(double LATITUDE, double LONGITUDE){
        String location = null;
        String country = null;
        Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
        try {
            // Asks the Geocoder for at most one address. An address without an admin area or a
            // country code counts as not found, and an IOException leaves both values null, which
            // also leads to the country screen.
            List<Address> addresses = gcd.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null && addresses.size() > 0
                    && addresses.get(0) != null && addresses.get(0).getCountryCode() != null
                    && addresses.get(0).getAdminArea() != null) {

                location = addresses.get(0).getAdminArea();
                // The location gets the region name and the country gets the country code, which
                // is the format the server User receives on this path.
                country = addresses.get(0).getCountryCode(); // country code
            }
        } catch (IOException e) {

            e.printStackTrace();

        }
        updateCMUserObject(location, country);
    }

    @Override
    public void handleNewLocation(Location location) {
        // A null location skips geocoding and sends the user to manual country selection.
        if(location != null){
            double currentLatitude = location.getLatitude();
            double currentLongitude = location.getLongitude();
            findCityName(currentLatitude, currentLongitude);
        }else{
            goSelectCountryActivity();
            hideLoadingProgressDialog();
        }
    }
}
