package com.welbera.terbaru;

final class Audio493155$18 implements Runnable {
  final Audio493155 this$0;
  
  final com.welbera.terbaru.AudioItem val$a;
  
  Audio493155$18(Audio493155 audio, com.welbera.terbaru.AudioItem item) {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void run() {
    // Shows the item's title and description with every other track field empty, the same content
    // as the null-info callback.
    this$0.removeDialog(3);
    this$0.stopBlinking();
    this$0.trackInfoScrollY = 0;
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.trackInfoTask = null; this$0.pendingTrackInfoItem = null;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
