/*
 * Holds the state an audio cache map keeps for each track. empty() gives an uncached entry with an
 * empty file name and NONE status. copy() makes a field-by-field duplicate, so one copy can change
 * without touching the other.
 */
package com.welbera.terbaru;

/**
 * One entry of an {@link AudioCacheMap}: the local copy of a track and its download state.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /** A local copy exists. */
    public boolean cached;
    /** Absolute path of the local copy. */
    public String fileName = "";
    public Status status = Status.NONE;
    /** Saved playback position in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
