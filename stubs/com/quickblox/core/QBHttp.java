/*
 * QuickBlox SDK stand-in: the HTTP client that every stand-in class uses to reach the stub
 * server's QuickBlox part (stubserver.QbApi). Requests run on a background pool; callbacks come
 * back on the main thread.
 */
package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QBHttp {

    public static final Gson GSON = new Gson();

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    /** Base URL of the QuickBlox API, e.g. http://127.0.0.1:18089/qb; set through QBSettings. */
    static volatile String baseUrl;
    /** Token of the current QuickBlox session, sent as QB-Token. */
    static volatile String token;

    private QBHttp() {
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String sessionToken) {
        token = sessionToken;
    }

    /** An error reply of the server, carrying its error texts. */
    public static class QBResponseException extends Exception {
        public final List<String> errors;

        public QBResponseException(List<String> errors) {
            super(errors.isEmpty() ? "error" : errors.get(0));
            this.errors = errors;
        }
    }

    /** A JSON request; the reply body as JSON (JsonNull when empty). Runs on the calling thread. */
    public static JsonElement request(String method, String path, Object body) throws QBResponseException {
        byte[] bytes = body == null ? null
                : (body instanceof JsonElement ? body.toString() : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        byte[] reply = raw(method, path, bytes, "application/json");
        String text = new String(reply, StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
    }

    /** A request with a raw body; the reply body as bytes. Runs on the calling thread. */
    public static byte[] raw(String method, String path, byte[] body, String contentType) throws QBResponseException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (token != null) {
                connection.setRequestProperty("QB-Token", token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);
            if (status >= 400) {
                throw new QBResponseException(errorsOf(reply, status));
            }
            return reply;
        } catch (IOException e) {
            throw new QBResponseException(Collections.singletonList(String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The server answers errors as {"errors": ["text", ...]}. */
    private static List<String> errorsOf(byte[] reply, int status) {
        List<String> errors = new ArrayList<>();
        try {
            JsonObject json = JsonParser.parseString(new String(reply, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : json.getAsJsonArray("errors")) {
                errors.add(e.getAsString());
            }
        } catch (RuntimeException e) {
            errors.add("HTTP " + status);
        }
        return errors;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Runs the work in the background and hands its result or errors to the callback on the main thread. */
    public static <T> void async(final Callable<T> work, final QBEntityCallbackImpl<T> callback) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = work.call();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback == null) {
                                return;
                            }
                            if (result == null) {
                                callback.onSuccess();
                            } else {
                                callback.onSuccess(result, new Bundle());
                            }
                        }
                    });
                } catch (final Exception e) {
                    final List<String> errors = e instanceof QBResponseException ? ((QBResponseException) e).errors
                            : Collections.singletonList(String.valueOf(e.getMessage()));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(errors);
                            }
                        }
                    });
                }
            }
        });
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
