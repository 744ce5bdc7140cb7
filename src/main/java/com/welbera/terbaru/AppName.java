/*
 * Reads the app label's resource id from the application info and resolves it to text, giving an
 * empty string when the id is 0.
 */
package com.welbera.terbaru;

import android.content.Context;

/**
 * The app's label.
 */
public class AppName {

    public static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int resId) {
        return resId == 0 ? "" : context.getString(resId);
    }
}
