package com.welbera.terbaru;

import android.os.AsyncTask;

/**
 * The background task a screen holds while it fetches track info, so it can cancel it.
 */
public abstract class PlaylistExpandTask<P, R> extends AsyncTask<P, Void, R> {
}
