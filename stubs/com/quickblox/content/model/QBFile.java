// QuickBlox SDK stand-in (client of the stub server): an uploaded blob (id and public URL).
package com.quickblox.content.model;

import com.google.gson.annotations.SerializedName;

public class QBFile {

    private Integer id;
    private String uid;
    private String name;
    @SerializedName("public_url")
    private String publicUrl;

    public Integer getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getPublicUrl() {
        return publicUrl;
    }
}
