/*
 * Runnable for an Audio493165 lookup that ends without details. It swaps the GETTING_TRACK_INFO
 * dialog for TRACK_INFO and stops blinking. It fills only the title and description from the
 * captured item, leaving artist, album, year and shoutcast empty. infoTask and trackInfoItem are
 * cleared, so no lookup appears pending.
 */
package com.welbera.terbaru;

final class Audio493165_TrackInfoWithoutDetails implements Runnable {
    final Audio493165 outer;
    final AudioItem item;

    Audio493165_TrackInfoWithoutDetails(Audio493165 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This path has no track info, so only the title and description are filled in.
        outer.removeDialog(Audio493165.DialogId.GETTING_TRACK_INFO);

        outer.stopBlinking();

        // Unlike the track-info callback, this runs before the strings are set.
        outer.trackInfoScrollY = 0;

        // Set up the strings to display
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.infoTask = null; outer.trackInfoItem = null;

        outer.showingTrackInfo = true;

        // Show the dialog
        outer.showDialog(Audio493165.DialogId.TRACK_INFO);
    }
}
