/*
 * Gson and Java-serializable model of a CM user. It serves as the signup and update body, as the
 * payload of user replies, and as a serializable extra passed between screens, such as
 * "user_object". It is a plain set of fields, each with a getter and setter, and no method checks
 * or converts a value.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The CM user. externalId is the QuickBlox user id, profileImage a QuickBlox blob id as text,
 * birthday and balance are in seconds, gender/status hold enum names.
 */
public class User implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("externalId")
    private String externalId;

    @SerializedName("gender")
    private String gender;

    /**
     * Uses the same name-text encoding as gender.
     */
    @SerializedName("preferredGender")
    private String preferredGender;

    @SerializedName("language")
    private String language;

    @SerializedName("country")
    private String country;

    @SerializedName("location")
    private String location;

    @SerializedName("birthday")
    private Long birthday;

    @SerializedName("profileImage")
    private String profileImage;

    @SerializedName("pnToken")
    private String pnToken;

    @SerializedName("status")
    private String status;

    @SerializedName("config")
    private Configuration config;

    @SerializedName("balance")
    private int balance;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPreferredGender() {
        return preferredGender;
    }

    public void setPreferredGender(String preferredGender) {
        this.preferredGender = preferredGender;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        // Passing null clears the birthday, so it is omitted from the next body this object is
        // sent in.
        this.birthday = birthday;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getPnToken() {
        return pnToken;
    }

    public void setPnToken(String pnToken) {
        this.pnToken = pnToken;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Configuration getConfig() {
        return config;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }
}
