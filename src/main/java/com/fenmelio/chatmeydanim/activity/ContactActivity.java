/*
 * Contact screen that sends the user's message, e-mail and phone number to the CM backend as a
 * Complain. On create it builds the shared base and the drawer, and takes the toolbar title from
 * the real or guest drawer items depending on the user's status. It then reads a country list from
 * a raw JSON resource and fills the phone code spinner with each country's phone value,
 * preselecting the one whose code matches the current user's country. Pressing send validates the
 * message and, if it is valid, calls the complain endpoint asynchronously, reporting success with
 * a toast and failures through showCMErrorMessage.
 */
package com.fenmelio.chatmeydanim.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.UserStatusController;
import com.fenmelio.chatmeydanim.model.cmapimodel.CMError;
import com.fenmelio.chatmeydanim.model.cmapimodel.Common;
import com.fenmelio.chatmeydanim.model.cmapimodel.Complain;
import com.fenmelio.chatmeydanim.model.viewmodel.Countries;
import com.fenmelio.chatmeydanim.model.viewmodel.Country;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactActivity extends DrawerActivity {

    EditText phoneNumberEditText, mailEditText, messageEditText;
    Button sendButton;
    Spinner phoneCodeSpinner;

    /**
     * Phone codes are kept in the order of the parsed country list, so a spinner position equals
     * that country's index; userCountryCodeOrder is the index to preselect and stays 0 when
     * nothing matches.
     */
    List<String> spinnerItems = new ArrayList<>();
    int userCountryCodeOrder = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before onCreateBaseActivity, which looks up the toolbar and
        // progress bar from it.
        setContentView(R.layout.activity_contact);

        super.onCreateBaseActivity();

        super.onCreateDrawer();

        // The title is the contact entry from whichever drawer item array matches the menu shown
        // to this user, indexed by the inherited drawer constants.
        if (UserStatusController.isShowDrawerMenuFullItem(UserManager.getCMUser())) {
            setToolBar(getResources().getStringArray(R.array.drawer_items_real)[REAL_NAVDRAWER_ITEM_CONTACT]);
        } else {
            setToolBar(getResources().getStringArray(R.array.drawer_items_guest)[GUEST_NAVDRAWER_ITEM_CONTACT]);
        }

        initViews();

        // Order matters: spinnerItems and the preselected index must be ready before fillSpinner
        // builds the adapter from them and applies the selection.
        getPhoneCodeList();
        fillSpinner();
    }


    private void initViews() {
        phoneNumberEditText = (EditText) findViewById(R.id.contact_phone_edittext);
        mailEditText = (EditText) findViewById(R.id.contact_mail_edittext);
        messageEditText = (EditText) findViewById(R.id.contact_message_edittext);
        phoneCodeSpinner = (Spinner) findViewById(R.id.phone_code_spinner);

        sendButton = (Button) findViewById(R.id.contact_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDatas();
            }
        });
    }

    private void getPhoneCodeList() {
        String json = getCountryListFromAssetFolder();
        Countries countries = parseJson(json);
        prepareCountryPhoneList(countries);
    }

    private String getCountryListFromAssetFolder() {

        // Reads the raw resource one byte at a time until read returns -1; on an IOException the
        // bytes read so far are returned, and toString decodes them with the platform default
        // charset.
        InputStream inputStream = getResources().openRawResource(R.raw.country);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int ctr;
        try {
            ctr = inputStream.read();
            while (ctr != -1) {
                byteArrayOutputStream.write(ctr);
                ctr = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteArrayOutputStream.toString();
    }

    private Countries parseJson(String json) {
        Gson gson = new Gson();
        // Gson maps the JSON onto Countries; afterwards only the list from getTrList is used.
        Countries countries = gson.fromJson(json, Countries.class);
        return countries;
    }

    private void prepareCountryPhoneList(Countries countries) {
        List<Country> countryList = countries.getTrList();

        countryList.get(0).getCode();

        // Items are appended to spinnerItems, so running this again would add a second copy of
        // every code.
        for (int i = 0; i < countryList.size(); i++) {
            spinnerItems.add(countryList.get(i).getPhone());
        }

        findUserPhoneCode(countryList);
    }

    private void findUserPhoneCode(List<Country> countryList) {

        // An empty list or a user without a country leaves userCountryCodeOrder at 0, so the
        // spinner falls back to the first entry.
        if (countryList == null || countryList.size() <= 0) {
            return;
        }

        if (UserManager.getCMUser() == null || UserManager.getCMUser().getCountry() == null) {
            return;
        }

        // The loop does not stop at the first match, so if several entries share the user's code
        // the last one wins; a single match at index 3 selects the fourth phone code.
        for (int i = 0; i < countryList.size(); i++) {
            if (UserManager.getCMUser().getCountry().equals(countryList.get(i).getCode())) {
                userCountryCodeOrder = i;
            }
        }
    }

    private void fillSpinner() {
        ArrayAdapter<String> phoneCodeArray = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
        phoneCodeArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneCodeSpinner.setAdapter(phoneCodeArray);

        phoneCodeSpinner.setSelection(userCountryCodeOrder);
    }

    public boolean validate() {
        boolean valid = true;

        mailEditText.getText().toString();
        String message = messageEditText.getText().toString();

        // Mesaj en az 2 karakter olmali
        if (!message.isEmpty() && message.length() >= 2) {
            // A one-character message such as "a" sets the error and makes validate return false,
            // while "ab" clears any earlier error.
            messageEditText.setError(null);
        } else {
            messageEditText.setError(getResources().getString(R.string.contact_cannot_be_null_error));
            valid = false;
        }

        return valid;
    }

    public void sendDatas() {
        if (validate()) {
            sendMessage();
        }
    }

    private void sendMessage() {
        // The callback runs after the request completes: success only shows a toast and leaves the
        // form fields as they are, while a failure shows the CM error only when the RetrofitError
        // carries a cause.
        Callback<Common> callback = new Callback<Common>() {
            @Override
            public void success(Common common, Response response) {
                showShortToastMessage(getString(R.string.toast_message_success));
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                if (error != null && error.getCause() != null) {
                    showCMErrorMessage((CMError) error.getCause());
                }
            }
        };
        // The request body is built from the field values as they are at the moment of sending.
        CMAdapter.getService().complain(getComplain(), callback);
    }

    private Complain getComplain() {
        Complain complain = new Complain();
        // The user id comes from UserManager.getCMUser(), so a CM user must be set before sending.
        complain.setUserId(UserManager.getCMUser().getId());
        complain.setEmail(mailEditText.getText().toString());
        complain.setMessage(messageEditText.getText().toString());
        // The number is the selected phone code text followed directly by the typed digits with no
        // separator; for example, spinner text "90" and input "5321234567" give "905321234567".
        complain.setMsisdn(phoneCodeSpinner.getSelectedItem().toString() + phoneNumberEditText.getText().toString());
        return complain;
    }
}
