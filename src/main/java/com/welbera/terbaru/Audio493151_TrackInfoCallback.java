/*
 * Completion callback for an Audio493151 track-info lookup. It removes DIALOG_TRACK_INFO_PROGRESS,
 * resets blinking, and copies the item's title and description and the result's artist, album and
 * year into the activity. Then it shows DIALOG_TRACK_INFO.
 */
package com.welbera.terbaru;

final class Audio493151_TrackInfoCallback implements DialogCallback {
  final Audio493151 activity;
  
  final AudioItem item;
  
  Audio493151_TrackInfoCallback(Audio493151 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(Audio493151.DIALOG_TRACK_INFO_PROGRESS);
    // Blinking is reset whether or not a result arrived.
    activity.resetBlink();
    activity.trackInfoTitle = item.title;
    // A null info leaves artist, album and year empty; title and description still come from the
    // captured item.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    } 
    // The shoutcast text is never filled on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Clearing the task and pending item leaves the activity holding no reference to the finished
    // lookup.
    activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
    activity.showingTrackInfo = true;
    // Runs after refreshTrackInfo here, unlike the Runnable variant.
    activity.trackInfoScrollY = 0;
    activity.showDialog(Audio493151.DIALOG_TRACK_INFO);
  }
}
