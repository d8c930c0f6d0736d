// QuickBlox SDK stand-in (client of the stub server): points the client at the QuickBlox base URL.
package com.quickblox.core;

public class QBSettings {

    private static final QBSettings INSTANCE = new QBSettings();

    public static QBSettings getInstance() {
        return INSTANCE;
    }

    public void setServerApiDomain(String url) {
        QBHttp.setBaseUrl(url);
    }
}
