package com.welbera.terbaru;

import android.widget.Toast;

final class Audio493139$19
  implements Runnable
{
  final Audio493139 activity;

  Audio493139$19(Audio493139 activity)
  {
    this.activity = activity;
  }

  /**
   * Closes dialog 3 and shows a long toast, since duration 1 is LENGTH_LONG.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
