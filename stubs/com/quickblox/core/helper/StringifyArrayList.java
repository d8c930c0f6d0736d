// QuickBlox SDK stand-in (client of the stub server): a list that the API sends as comma-joined text.
package com.quickblox.core.helper;

import java.util.ArrayList;

public class StringifyArrayList<E> extends ArrayList<E> {

    public String getItemsAsString() {
        StringBuilder text = new StringBuilder();
        for (E item : this) {
            text.append(text.length() == 0 ? "" : ",").append(item);
        }
        return text.toString();
    }
}
