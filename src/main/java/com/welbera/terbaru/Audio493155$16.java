package com.welbera.terbaru;

final class Audio493155$16 implements MetadataLoadTask.ResultListener {
  final Audio493155 this$0;
  final com.welbera.terbaru.AudioItem val$a;
  
  Audio493155$16(Audio493155 audio, com.welbera.terbaru.AudioItem item) {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void onLoaded(TrackMetadata metadata) {
    this$0.showTrackInfo(val$a, metadata);
  }
  
  /**
   * Only failure codes -3 and -1 store the returned html in lastBadHtml; any other code is ignored
   * and keeps the previous value.
   */
  @Override
  public final void onError(String html, int code) {
    switch (code) {
      default:
        return;
      case -3:
      case -1:
        this$0.lastBadHtml = html;
        return;
    } 
  }
}
