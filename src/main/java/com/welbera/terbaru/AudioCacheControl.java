/*
 * Holds the listener contract that AudioCacheMap calls when one track's cache status changes.
 */
package com.welbera.terbaru;

/**
 * What the audio cache tells its clients: a status change of one cached track.
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
