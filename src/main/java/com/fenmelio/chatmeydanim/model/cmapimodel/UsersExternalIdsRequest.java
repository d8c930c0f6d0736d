/*
 * Request body that sends a list of external id strings under the JSON key "externalIds".
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UsersExternalIdsRequest {

    @SerializedName("externalIds")
    ArrayList<String> externalIdList;

    /**
     * Returns the stored ArrayList itself as a List, so changes made through it alter this
     * request.
     */
    public List<String> getExternalIdList() {
        return externalIdList;
    }

    public void setExternalIdList(ArrayList<String> externalIdList) {
        this.externalIdList = externalIdList;
    }
}
