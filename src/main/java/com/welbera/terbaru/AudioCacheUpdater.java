/*
 * Runs queued requests one at a time in the background, each naming a cache file, a key and a
 * path. For each request it marks that key as a flagged, DOWNLOADED entry pointing at the path,
 * saves the file, and broadcasts SAVED, CANCELLED or ERROR. The service stays in the foreground
 * from onCreate to onDestroy, and onDestroy cancels its single token so a load or save in progress
 * can stop early. Every request gets exactly one broadcast, and that broadcast copies the
 * request's extras so a receiver can match the reply to what it sent.
 */
package com.welbera.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one, and
 * broadcasts the outcome with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.welbera.terbaru.extra.";
    private static final String BROADCAST = "com.welbera.terbaru.AudioCacheUpdater.broadcast.";

    /**
     * One token serves all requests; once onDestroy cancels it, it stays cancelled for the rest of
     * the service's life.
     */
    private final CancellationToken token = new CancellationToken();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        token.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The result stays ERROR for a missing or empty filename, a null key, or any IOException.
        // A null path is passed to setPath as it is.
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null) {
            try {
                // When getCacheMap gives a map for this filename, that map is updated; otherwise a
                // new map is filled from the file before the entry is changed.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.load(this, filename, token);
                    } catch (FileNotFoundException e) {
                        // a new file starts empty
                    }
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename, token);
                // A save that returns after the token was cancelled is reported as CANCELLED
                // rather than SAVED.
                result = token.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
