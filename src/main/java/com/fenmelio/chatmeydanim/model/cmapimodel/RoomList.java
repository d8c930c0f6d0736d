/*
 * Gson maps six JSON keys (PT, EN, RU, UN, ES, TR) to six string lists, one per field. A key
 * missing from the JSON leaves its field null, so callers must check before iterating.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoomList {
    @SerializedName("PT")
    private List<String> portugalRooms;

    @SerializedName("EN")
    private List<String> englandRooms;

    @SerializedName("RU")
    private List<String> russiaRooms;

    /**
     * Unlike the other keys, UN is exposed as allList. Keep the annotation value when renaming the
     * field, or this list will stop being filled.
     */
    @SerializedName("UN")
    private List<String> allList;

    @SerializedName("ES")
    private List<String> spainRooms;

    @SerializedName("TR")
    private List<String> turkeyRooms;

    /**
     * Each getter returns the stored list itself, not a copy, so a caller that edits it changes
     * this object.
     */
    public List<String> getPortugalRooms() {
        return portugalRooms;
    }

    public void setPortugalRooms(List<String> portugalRooms) {
        this.portugalRooms = portugalRooms;
    }

    public List<String> getEnglandRooms() {
        return englandRooms;
    }

    public void setEnglandRooms(List<String> englandRooms) {
        this.englandRooms = englandRooms;
    }

    public List<String> getRussiaRooms() {
        return russiaRooms;
    }

    public void setRussiaRooms(List<String> russiaRooms) {
        this.russiaRooms = russiaRooms;
    }

    public List<String> getAllList() {
        return allList;
    }

    public void setAllList(List<String> allList) {
        this.allList = allList;
    }

    public List<String> getSpainRooms() {
        return spainRooms;
    }

    public void setSpainRooms(List<String> spainRooms) {
        this.spainRooms = spainRooms;
    }

    public List<String> getTurkeyRooms() {
        return turkeyRooms;
    }

    public void setTurkeyRooms(List<String> turkeyRooms) {
        this.turkeyRooms = turkeyRooms;
    }
}
