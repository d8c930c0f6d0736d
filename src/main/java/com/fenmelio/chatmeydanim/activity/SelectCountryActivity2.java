/*
 * Lets the user pick a country from a list read from a raw JSON resource, then passes the updated
 * User on to the gender screen. onCreate binds the views and reads the User from the Intent. It
 * then loads the JSON, parses it with Gson, keeps the list that matches the current app language
 * and hands it to the adapter. Tapping a row only records its position. The choose button later
 * looks that position up in the same countryList to fill the User before starting
 * SelectGenderActivity.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.adapter.SelectCountryAdapter;
import com.fenmelio.chatmeydanim.enums.Language;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.viewmodel.Countries;
import com.fenmelio.chatmeydanim.model.viewmodel.Country;
import com.fenmelio.chatmeydanim.util.LocaleHelper;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SelectCountryActivity2 extends BaseActivity implements View.OnClickListener, SelectCountryAdapter.OnViewClickListener {

    private User user;
    private List<Country> countryList;

    private RecyclerView recyclerView;
    private TextView chooseTextview;
    /**
     * Index into countryList, written by onContextClick. It starts at 0, so pressing choose
     * without tapping a row uses the first country of the list.
     */
    private int selectedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_2);

        // initViews must run first, because prepareSelectButtonText and setAdapter use
        // chooseTextview and recyclerView.
        initViews();
        handleIntent();
        prepareSelectButtonText();
        setCountryList();
    }

    private void handleIntent() {
        if(getIntent().hasExtra(Const.TAG_USER_REQUEST)){
            user = (User) getIntent().getSerializableExtra(Const.TAG_USER_REQUEST);
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_country_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(getLayoutManager());

        chooseTextview = (TextView) findViewById(R.id.choose_country_textview);
        chooseTextview.setOnClickListener(this);
    }

    private LinearLayoutManager getLayoutManager() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SelectCountryActivity2.this);
        return linearLayoutManager;
    }

    private void setAdapter() {
        SelectCountryAdapter adapter = new SelectCountryAdapter(this, countryList);
        adapter.setOnRecyclerViewClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void setCountryList(){
        String json = getCountryListFromAssetFolder();
        Countries countries = parseJson(json);

        // countryList has to be assigned here before setAdapter builds the adapter from it.
        prepareCountryList(countries);
        setAdapter();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose_country_textview) {
            updateCMUserObject();
            goSelectGenderActivity();
        }
    }

    private void goSelectGenderActivity(){
        Intent intent = new Intent(SelectCountryActivity2.this, SelectGenderActivity.class);
        intent.putExtra(Const.TAG_USER_REQUEST, user);
        startActivity(intent);
    }

    private void updateCMUserObject(){
        // The same country code is stored as both country and location, while the language screen
        // stores a region name as location.
        user.setCountry(getSelectedCountryCode());
        user.setLocation(getSelectedCountryCode());
    }

    /**
     * Copies the resource one byte at a time into memory and decodes it with the platform default
     * charset. On an IOException, whatever bytes were read so far are returned.
     */
    private String getCountryListFromAssetFolder() {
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

    private Countries parseJson(String json){
        Gson gson = new Gson();
        Countries countries = gson.fromJson(json, Countries.class);
        return countries;
    }

    private void prepareCountryList(Countries countries) {
        String selectedLanguage = LocaleHelper.getLanguage(this);
        // The stored language is compared case-insensitively with the enum names. TR and any
        // unknown language both get the Turkish list.
        if(selectedLanguage.equalsIgnoreCase(Language.EN.name())){
            countryList = countries.getEnList();
        }else if (selectedLanguage.equalsIgnoreCase(Language.ES.name())){
            countryList = countries.getEsList();
        }else if(selectedLanguage.equalsIgnoreCase(Language.TR.name())){
            countryList = countries.getTrList();
        }else if(selectedLanguage.equalsIgnoreCase(Language.RU.name())){
            countryList = countries.getRuList();
        }else if(selectedLanguage.equalsIgnoreCase(Language.PT.name())){
            countryList = countries.getPtList();
        }else{
            countryList = countries.getTrList();
        }
    }

    private void prepareSelectButtonText(){
        chooseTextview.setText(getResources().getString(R.string.choose));
    }

    @Override
    public void onContextClick(View v, int position) {
        selectedPosition = position;
    }

    private String getSelectedCountryCode(){
        return countryList.get(selectedPosition).getCode();
    }

}
