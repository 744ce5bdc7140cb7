/*
 * The way a tag lookup hands its result to the dialog that asked for it.
 */
package com.welbera.terbaru;

/**
 * Receives a track's tags for the track-info dialog.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
