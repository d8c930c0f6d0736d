/*
 * Gson model that maps five JSON keys (PT, EN, RU, ES, TR) to lists of Country. Unlike RoomList,
 * there is no UN key here. Any key absent from the JSON leaves its list null.
 */
package com.fenmelio.chatmeydanim.model.viewmodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Countries {
    @SerializedName("PT")
    private List<Country> ptList;

    @SerializedName("EN")
    private List<Country> enList;

    @SerializedName("RU")
    private List<Country> ruList;

    @SerializedName("ES")
    private List<Country> esList;

    @SerializedName("TR")
    private List<Country> trList;

    /**
     * Each getter returns the stored list itself. The getters are ordered differently from the
     * fields, but each one still pairs with the field of the same code.
     */
    public List<Country> getTrList() {
        return trList;
    }

    public void setTrList(List<Country> trList) {
        this.trList = trList;
    }

    public List<Country> getEnList() {
        return enList;
    }

    public void setEnList(List<Country> enList) {
        this.enList = enList;
    }

    public List<Country> getRuList() {
        return ruList;
    }

    public void setRuList(List<Country> ruList) {
        this.ruList = ruList;
    }

    public List<Country> getEsList() {
        return esList;
    }

    public void setEsList(List<Country> esList) {
        this.esList = esList;
    }

    public List<Country> getPtList() {
        return ptList;
    }

    public void setPtList(List<Country> ptList) {
        this.ptList = ptList;
    }
}
