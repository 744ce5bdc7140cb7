package com.welbera.terbaru;

final class Audio493139$16 implements MetadataLoadTask.ResultListener
{
  final Audio493139 activity;
  final AudioItem item;

  Audio493139$16(Audio493139 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // Only error codes -3 and -1 keep the response; every other code is ignored.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = response;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
}
