/*
 * Bridges a MetadataLoadTask for one AudioItem back to Audio493165. On success the metadata and
 * captured item go to showTrackInfo. On the two stats-related errors the stream URL is stored in
 * lastBadHtml.
 */
package com.welbera.terbaru;

final class Audio493165_MetadataListener implements MetadataLoadTask.ResultListener {
    final Audio493165 outer;
    final AudioItem item;

    Audio493165_MetadataListener(Audio493165 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        // Hands the metadata and the item back to the outer activity.
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // Remember the URL when there is no stats page or the page is not the stats line
        switch (error) {
            // Any code other than these two matches no case and leaves lastBadHtml unchanged.
            case MetadataLoadTask.ERROR_NOT_STATS:
                outer.lastBadHtml = url;
                break;
            case MetadataLoadTask.ERROR_NO_STATS_PAGE:
                outer.lastBadHtml = url;
                break;
        }
    }
}
