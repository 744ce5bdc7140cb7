/*
 * Streams a URL into a file on the calling thread. It first checks the HTTP status and content
 * type, then reports total size and progress to a listener that can cancel. download() wraps
 * copy() so that any failure or cancel deletes the target, and it turns runtime errors into
 * IOException so callers handle a single type. A cancel is not an error: download returns
 * normally, and the absent file is the only sign of it.
 */
package com.welbera.terbaru;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking copy of a URL into a file.
 */
public class Downloads {

    public interface Listener {
        /** Bytes between two progress reports. */
        int bufferSize();

        void onTotalBytes(long totalBytes);

        /** @return true to cancel the download */
        boolean onProgress(long bytesWritten);
    }

    /**
     * Copies {@code fromUri} to {@code toFile}. A failure or a cancel leaves no partial file; a
     * cancel returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener)
            throws IOException {
        try {
            if (!copy(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener)) {
                toFile.delete();
            }
        } catch (IOException e) {
            toFile.delete();
            throw e;
        } catch (RuntimeException e) {
            toFile.delete();
            // Runtime failures, including ones thrown by the listener, become IOException after
            // the partial file is deleted.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** @return false when the listener cancelled */
    private static boolean copy(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener)
            throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Any code outside 2xx is rejected before a byte is written. For example, 404
                // gives 404 / 100 = 4 and 304 gives 3.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the case is folded, so "Text/HTML; charset=utf-8"
                // becomes "text/html" before the lookup. The collection therefore has to hold
                // lower-case types.
                int semicolon = type.indexOf(';');
                String mimeType = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim()
                        .toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            long length = connection.getContentLengthLong();
            // An unknown length, reported as -1, is passed on as 0.
            listener.onTotalBytes(length > 0 ? length : 0);
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(toFile);
                try {
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    long reported = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        written += n;
                        // bufferSize is the reporting step, not the read size. With full 8192-byte
                        // reads and a step of 65536, onProgress fires about every 8 reads. A step
                        // of 0 or less reports after every read.
                        if (written - reported >= listener.bufferSize()) {
                            reported = written;
                            if (listener.onProgress(written)) {
                                return false;
                            }
                        }
                    }
                    // A final report always follows the last read, so the listener sees the total
                    // even when it falls between steps. A cancel here also discards the file.
                    return !listener.onProgress(written);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
