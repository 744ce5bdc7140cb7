package com.welbera.terbaru;

final class Audio493139$17
  implements DialogCallback
{
  final Audio493139 activity;
  final AudioItem item;

  Audio493139$17(Audio493139 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Dialog 3 and the loading indicator are closed before dialog 2 opens with the new fields.
   */
  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio493139.hideLoadingIndicator(this.activity);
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
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio493139.refreshTrackInfoViews(this.activity);
    // The flag is set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    Audio493139.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
