/*
 * Reads the title, artist, album and year tags of an asset's file descriptor on a background
 * thread, then hands the resulting TrackInfo to a DialogCallback on the main thread. read and
 * release are package-visible helpers that work with any retriever whose data source is already
 * set.
 */
package com.welbera.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track in the background.
 */
public class AssetTrackInfoTask extends PlaylistExpandTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    public AssetTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    /** Title, artist, album and year from a retriever whose source is set; "" where absent. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * extractMetadata gives null for a tag the file lacks. That null is mapped to an empty string,
     * so a TrackInfo built by read never holds null fields.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }

    /**
     * Errors from release are printed and swallowed, so cleanup in a finally block cannot replace
     * the task's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used. Any others are ignored and not closed here.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's slice of the underlying file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws a RuntimeException on an unreadable source. A fresh TrackInfo
            // is returned instead, so the callback still runs.
            return new TrackInfo();
        } finally {
            // The retriever and the descriptor are both closed on every path, including the
            // returns above, because the task consumes the descriptor it was given.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
