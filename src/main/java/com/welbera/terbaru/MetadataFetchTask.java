/*
 * Looks up one track's tags for the info dialog. The first uri is opened by the metadata
 * retriever, as a network source for http(s) and as a path otherwise, and the result goes to the
 * DialogCallback. A read that throws yields an empty TrackInfo instead of an error.
 */
package com.welbera.terbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file or http(s) URL in the background.
 */
public class MetadataFetchTask extends PlaylistExpandTask<String, TrackInfo> {
    private final DialogCallback callback;

    public MetadataFetchTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The overload that takes a header map is used for web sources; the empty map adds
                // no request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return AssetTrackInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo();
        } finally {
            AssetTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
