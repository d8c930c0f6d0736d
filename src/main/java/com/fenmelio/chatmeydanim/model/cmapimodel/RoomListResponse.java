/*
 * Response model whose JSON "response" object is parsed by Gson into one RoomList, which stays
 * null when that key is missing.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

public class RoomListResponse extends Common {
    @SerializedName("response")
    private RoomList roomLists;

    public RoomList getRoomLists() {
        return roomLists;
    }

    public void setRoomLists(RoomList roomLists) {
        this.roomLists = roomLists;
    }
}
