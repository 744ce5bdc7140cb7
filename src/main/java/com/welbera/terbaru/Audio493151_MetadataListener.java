/*
 * Bridges a MetadataLoadTask for one AudioItem back to Audio493151. Loaded metadata is shown
 * through showTrackInfo with the captured item, and errors may update lastBadHtml.
 */
package com.welbera.terbaru;

final class Audio493151_MetadataListener implements MetadataLoadTask.ResultListener {
  final Audio493151 activity;
  final AudioItem item;
  
  Audio493151_MetadataListener(Audio493151 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }
  
  /**
   * Only a missing stats page or a page that is not the stats line stores the stream address in
   * lastBadHtml; any other code is ignored and keeps the previous value.
   */
  @Override
  public final void onError(String url, int code) {
    switch (code) {
      default:
        return;
      // Both stats-related codes share this assignment.
      case MetadataLoadTask.ERROR_NOT_STATS:
      case MetadataLoadTask.ERROR_NO_STATS_PAGE:
        activity.lastBadHtml = url;
        return;
    } 
  }
}
