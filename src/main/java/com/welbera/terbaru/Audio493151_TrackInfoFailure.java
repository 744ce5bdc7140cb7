/*
 * Runnable for a failed Audio493151 lookup. Unlike the other paths, it leaves blinking, the track
 * fields and the pending task untouched.
 */
package com.welbera.terbaru;

import android.widget.Toast;

final class Audio493151_TrackInfoFailure implements Runnable {
  final Audio493151 activity;
  
  Audio493151_TrackInfoFailure(Audio493151 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    // Closes the progress dialog and shows a long toast instead of track info.
    activity.removeDialog(Audio493151.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
