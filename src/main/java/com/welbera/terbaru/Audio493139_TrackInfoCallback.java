/*
 * Completion callback for a track-info lookup of one AudioItem. It closes progress dialog 3, fills
 * the activity's trackInfo fields, and opens dialog 2. The item fixes the title and description,
 * and the result supplies artist, album and year.
 */
package com.welbera.terbaru;

final class Audio493139_TrackInfoCallback
  implements DialogCallback
{
  final Audio493139 activity;
  final AudioItem item;

  Audio493139_TrackInfoCallback(Audio493139 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Dialog 3 and the loading indicator are closed before dialog 2 opens with the new fields.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, while title and description still come from the
    // item.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Clearing the task and the pending item leaves the activity with no lookup in progress.
    this.activity.trackInfoTask = null; this.activity.pendingItem = null;
    // The flag is set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    // The new dialog starts scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}
