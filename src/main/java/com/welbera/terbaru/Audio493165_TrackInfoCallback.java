/*
 * Completion callback for an Audio493165 track-info lookup. It removes the GETTING_TRACK_INFO
 * dialog, stops blinking, and fills the activity's track strings from the captured item and the
 * result. Then it clears the finished lookup and shows the TRACK_INFO dialog.
 */
package com.welbera.terbaru;

final class Audio493165_TrackInfoCallback implements DialogCallback {
    final Audio493165 outer;
    final AudioItem item;

    Audio493165_TrackInfoCallback(Audio493165 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is shown.
        outer.removeDialog(Audio493165.DialogId.GETTING_TRACK_INFO);

        // Blinking stops whether or not a result arrived.
        outer.stopBlinking();

        // Set up the strings to display
        outer.trackInfoTitle = item.title;
        // Without track info the fields are set to empty strings, so the dialog never shows null
        // values.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always empty on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Every field is filled in before this call and before dialog 2 is shown.
        outer.infoTask = null; outer.trackInfoItem = null;

        outer.showingTrackInfo = true;
        // The info dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;

        // Show the dialog
        outer.showDialog(Audio493165.DialogId.TRACK_INFO);
    }
}
