// QuickBlox SDK stand-in (client of the stub server): uploads, downloads and deletes blobs (pictures).
package com.quickblox.content;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;
import com.quickblox.core.QBProgressCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class QBContent {

    public static void uploadFileTask(File file, boolean publicAccess, String tags, QBEntityCallbackImpl<QBFile> callback) {
        uploadFileTask(file, publicAccess, tags, callback, null);
    }

    /** Tags are not kept. Progress is reported once the whole file is sent. */
    public static void uploadFileTask(final File file, final boolean publicAccess, String tags,
                                      QBEntityCallbackImpl<QBFile> callback, final QBProgressCallback progressCallback) {
        QBHttp.async(new Callable<QBFile>() {
            @Override
            public QBFile call() throws Exception {
                String path = "/blobs.json?name=" + URLEncoder.encode(file.getName(), "UTF-8") + "&public=" + publicAccess;
                byte[] reply = QBHttp.raw("POST", path, Files.readAllBytes(file.toPath()), "application/octet-stream");
                reportDone(progressCallback);
                return QBHttp.GSON.fromJson(new String(reply, StandardCharsets.UTF_8), QBFile.class);
            }
        }, callback);
    }

    /**
     * Progress arrives only once, as 100, after the whole blob has been read into memory, whereas
     * the SDK reports it step by step while the download runs.
     */
    public static void downloadFileTask(final int fileId, QBEntityCallbackImpl<InputStream> callback,
                                        final QBProgressCallback progressCallback) {
        QBHttp.async(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                byte[] bytes = QBHttp.raw("GET", "/blobs/" + fileId + "/download.json", null, null);
                reportDone(progressCallback);
                return new ByteArrayInputStream(bytes);
            }
        }, callback);
    }

    /** Deletes the blob; only its owner may. */
    public static void deleteFile(final int fileId, QBEntityCallbackImpl<Void> callback) {
        QBHttp.async(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                QBHttp.raw("DELETE", "/blobs/" + fileId + ".json", null, null);
                return null;
            }
        }, callback);
    }

    private static void reportDone(final QBProgressCallback progressCallback) {
        if (progressCallback != null) {
            QBHttp.post(new Runnable() {
                @Override
                public void run() {
                    progressCallback.onProgressUpdate(100);
                }
            });
        }
    }
}
