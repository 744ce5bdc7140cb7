/*
 * Runnable for a failed track-info lookup. It drops only progress dialog 3 and tells the user,
 * leaving the track fields, blinking and pending task as they were.
 */
package com.welbera.terbaru;

import android.widget.Toast;

final class Audio493139_TrackInfoFailure
  implements Runnable
{
  final Audio493139 activity;

  Audio493139_TrackInfoFailure(Audio493139 activity)
  {
    this.activity = activity;
  }

  /**
   * Closes dialog 3 and shows a long toast instead of track info.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
