/*
 * Answers yes/no questions about connectivity and external storage through the application-wide
 * context, so callers need no context of their own.
 */
package com.welbera.terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks on the application's context.
 */
public class ConnectionUtil {

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** An active network is connected. */
    public static boolean isConnected() {
        // With no active network the info is null, which gives false.
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Connected over a network that is not metered. */
    public static boolean canAutoDownload() {
        return isConnected() && !connectivity().isActiveNetworkMetered();
    }

    /** External storage is mounted. */
    public static boolean isStorageAvailable() {
        // Only the read-write mounted state counts; MEDIA_MOUNTED_READ_ONLY gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
