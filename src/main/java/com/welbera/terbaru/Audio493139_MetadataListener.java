/*
 * Listener given to a MetadataLoadTask for one AudioItem. Loaded metadata goes to the activity's
 * showTrackInfo together with that captured item. ERROR_NOT_STATS or ERROR_NO_STATS_PAGE records
 * the stream address in the activity's lastBadHtml.
 */
package com.welbera.terbaru;

final class Audio493139_MetadataListener implements MetadataLoadTask.ResultListener
{
  final Audio493139 activity;
  final AudioItem item;

  Audio493139_MetadataListener(Audio493139 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only a missing stats page or a page that is not the stats line keeps the stream address;
    // every other code is ignored.
    switch (errorCode)
    {
    default:
      return;
    // These two labels fall through to the end of the switch and on to the assignment below. The
    // default returns before reaching it.
    case MetadataLoadTask.ERROR_NOT_STATS:
    case MetadataLoadTask.ERROR_NO_STATS_PAGE:
    }
    this.activity.lastBadHtml = url;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
}
