package com.welbera.terbaru;

import android.widget.Toast;

final class Audio493151$19 implements Runnable {
  final Audio493151 this$0;
  
  Audio493151$19(Audio493151 audio) {
    this$0 = audio;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast instead of track info.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
