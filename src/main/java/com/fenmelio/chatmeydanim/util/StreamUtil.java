/*
 * Drains an input stream into a temporary file in 8 KB chunks; the file is marked for deletion
 * when the JVM exits.
 */
package com.fenmelio.chatmeydanim.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    /**
     * Copies the stream into a new temporary file and closes it.
     */
    public static File stream2file(InputStream in) throws IOException {
        File file = File.createTempFile("stream2file", ".tmp");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            // Both streams are closed even when a read or write throws; the temporary file then
            // stays on disk until exit.
            in.close();
        }
        return file;
    }
}
