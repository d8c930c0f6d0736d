// QuickBlox SDK stand-in (client of the stub server): a QuickBlox user, sent and read in the users API's JSON names.
package com.quickblox.users.model;

import com.google.gson.annotations.SerializedName;
import com.quickblox.core.helper.StringifyArrayList;

public class QBUser {

    private Integer id;
    private String login;
    private String password;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("external_user_id")
    private String externalId;
    @SerializedName("tag_list")
    private StringifyArrayList<String> tags;
    @SerializedName("blob_id")
    private Integer fileId;

    public Integer getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public StringifyArrayList<String> getTags() {
        return tags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        this.tags = tags;
    }

    public Integer getFileId() {
        return fileId;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }
}
