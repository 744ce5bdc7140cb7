package com.welbera.terbaru;

final class Audio493165$16 implements MetadataLoadTask.ResultListener {
    final Audio493165 outer;
    final AudioItem item;

    Audio493165$16(Audio493165 audio, AudioItem audioItem) {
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
        // Remember the URL for error codes -3 and -1
        switch (error) {
            case -3:
                outer.lastBadHtml = url;
                break;
            case -1:
                outer.lastBadHtml = url;
                break;
        }
    }
}
