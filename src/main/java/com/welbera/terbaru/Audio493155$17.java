package com.welbera.terbaru;

final class Audio493155$17 implements DialogCallback {
  final Audio493155 this$0;
  
  final com.welbera.terbaru.AudioItem val$a;
  
  Audio493155$17(Audio493155 audio, com.welbera.terbaru.AudioItem item) {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    this$0.stopBlinking();
    this$0.trackInfoTitle = val$a.title;
    // A null info leaves artist, album and year empty, while title and description still come from
    // the captured item.
    if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.trackInfoTask = null; this$0.pendingTrackInfoItem = null;
    this$0.showingTrackInfo = true;
    // Runs after refreshTrackInfo here, whereas the Runnable variant clears first.
    this$0.trackInfoScrollY = 0;
    this$0.showDialog(2);
  }
}
