/*
 * Stores the application context in a static field when the Application is created, so getContext
 * works in code that has no Context of its own. It returns null until onCreate has run.
 */
package com.welbera.terbaru;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are given none (ConnectionUtil,
 * AudioCacheMap).
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it statically keeps no
        // activity alive.
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
