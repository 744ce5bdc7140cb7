/*
 * Always returns PlayerType.STREAM, whatever the context.
 */
package com.welbera.terbaru;

import android.content.Context;

/**
 * The player settings of the podcast screens.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
