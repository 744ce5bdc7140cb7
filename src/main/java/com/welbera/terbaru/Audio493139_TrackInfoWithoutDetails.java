/*
 * Runnable for a track with no readable details. It closes progress dialog 3, stops blinking, and
 * fills only what the captured item provides before opening dialog 2.
 */
package com.welbera.terbaru;

final class Audio493139_TrackInfoWithoutDetails
  implements Runnable
{
  final Audio493139 activity;
  final AudioItem item;

  Audio493139_TrackInfoWithoutDetails(Audio493139 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fallback that shows dialog 2 with only the item's title and description, all other fields
   * blank.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    // Here the scroll is reset before the fields are set. Nothing runs in between, so the order
    // does not change the final state.
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Drops the task and item of the finished lookup, so the activity sees nothing pending.
    this.activity.trackInfoTask = null; this.activity.pendingItem = null;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
