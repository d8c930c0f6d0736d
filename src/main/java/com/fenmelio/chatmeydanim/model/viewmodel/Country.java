package com.fenmelio.chatmeydanim.model.viewmodel;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of res/raw/country.json: the country name in the list's language, its upper-case
 * ISO code (e.g. "TR") and its phone code (e.g. "+90").
 */
public class Country {
    @SerializedName("name")
    private String name;

    @SerializedName("code")
    private String code;

    @SerializedName("phone")
    private String phone;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getPhone() {
        return phone;
    }
}
