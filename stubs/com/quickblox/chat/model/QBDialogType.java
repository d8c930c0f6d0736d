// QuickBlox SDK stand-in: dialog types with their API codes.
package com.quickblox.chat.model;

import com.google.gson.annotations.SerializedName;

public enum QBDialogType {
    @SerializedName("1") PUBLIC_GROUP(1),
    @SerializedName("2") GROUP(2),
    @SerializedName("3") PRIVATE(3);

    private final int code;

    QBDialogType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
