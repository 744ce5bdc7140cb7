/*
 * Runnable for a failed Audio493165 lookup. It only swaps the progress dialog for a toast, and
 * leaves blinking, the track strings and infoTask as they were.
 */
package com.welbera.terbaru;

import android.widget.Toast;

final class Audio493165_TrackInfoFailure implements Runnable {
    final Audio493165 outer;

    Audio493165_TrackInfoFailure(Audio493165 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // The progress dialog is dismissed before the failure toast appears.
        outer.removeDialog(Audio493165.DialogId.GETTING_TRACK_INFO);

        // Report that the track info could not be fetched
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
