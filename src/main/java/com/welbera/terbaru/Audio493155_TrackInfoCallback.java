/*
 * Completion callback for an Audio493155 track-info lookup. It closes progress dialog 3, stops
 * blinking, fills the activity's track fields from the item and the result, and opens dialog 2.
 */
package com.welbera.terbaru;

final class Audio493155_TrackInfoCallback implements DialogCallback {
  final Audio493155 activity;
  
  final AudioItem item;
  
  Audio493155_TrackInfoCallback(Audio493155 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    // Blinking stops whether or not a result arrived.
    activity.stopBlinking();
    activity.trackInfoTitle = item.title;
    // A null info leaves artist, album and year empty, while title and description still come from
    // the captured item.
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
    // Drops the finished task and item, so the activity sees no lookup in progress.
    activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
    activity.showingTrackInfo = true;
    // Runs after refreshTrackInfo here, whereas the Runnable variant clears first.
    activity.trackInfoScrollY = 0;
    activity.showDialog(2);
  }
}
