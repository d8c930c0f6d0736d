/*
 * Gson model of the agreement reply: the Common code and message plus a title and content under
 * "response", read through getters only.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

public class AgreementResponse extends Common {

    @SerializedName("response")
    private Agreement agreement;

    public Agreement getAgreement() {
        return agreement;
    }

    public static class Agreement {

        @SerializedName("title")
        private String title;

        /**
         * May hold the two characters backslash and r as line breaks.
         */
        @SerializedName("content")
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
