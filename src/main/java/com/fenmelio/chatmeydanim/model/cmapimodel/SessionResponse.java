/*
 * Gson model of the session reply: the Common envelope plus, under "response", a token and a
 * SessionConfig, with the whole member null in an error reply.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

public class SessionResponse extends Common {

    @SerializedName("response")
    private Session session;

    public Session getSession() {
        return session;
    }

    public static class Session {

        @SerializedName("token")
        private String token;

        @SerializedName("sessionConfig")
        private SessionConfig sessionConfig;

        public String getToken() {
            return token;
        }

        public SessionConfig getSessionConfig() {
            return sessionConfig;
        }
    }
}
