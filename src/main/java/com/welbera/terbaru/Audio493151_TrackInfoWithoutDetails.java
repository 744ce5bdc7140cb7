/*
 * Runnable for an Audio493151 track without readable details. It closes the progress dialog,
 * resets blinking, and opens DIALOG_TRACK_INFO filled only from the captured item.
 */
package com.welbera.terbaru;

final class Audio493151_TrackInfoWithoutDetails implements Runnable {
  final Audio493151 activity;
  
  final AudioItem item;
  
  Audio493151_TrackInfoWithoutDetails(Audio493151 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Shows the item's title and description with every other track field empty, the same content
    // as the null-info callback.
    activity.removeDialog(Audio493151.DIALOG_TRACK_INFO_PROGRESS);
    activity.resetBlink();
    // The scroll is reset before the fields are written. No other code runs in between, so the
    // order has no visible effect.
    activity.trackInfoScrollY = 0;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Ends the lookup, so nothing appears pending on the activity.
    activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio493151.DIALOG_TRACK_INFO);
  }
}
