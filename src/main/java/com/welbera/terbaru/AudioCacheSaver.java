/*
 * Saves one registered AudioCacheMap per request, handling requests one at a time on the
 * IntentService worker thread while the service runs in the foreground. The request names the
 * cache file in EXTRA_FILENAME, and the map is looked up through AudioCacheService.getCacheMap.
 * The map is saved with the service's cancellation token, and the outcome is sent as a local
 * broadcast whose action ends in SAVED, CANCELLED or ERROR. Destroying the service cancels the
 * token, which stops a save in progress and leaves the old file in place.
 */
package com.welbera.terbaru;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered audio cache map to its file in the foreground and broadcasts the outcome
 * with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Also put on the result broadcast.
     */
    static final String EXTRA_FILENAME = "com.welbera.terbaru.extra.FILENAME";
    /**
     * The result word is appended to this prefix to form the broadcast action.
     */
    private static final String BROADCAST = "com.welbera.terbaru.AudioCacheSaver.broadcast.";

    /**
     * Shared by every request this instance handles. onDestroy cancels it to stop a save that is
     * still running.
     */
    private final CancellationToken token = new CancellationToken();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache's background writers, on channel audio_cache. */
    static Notification foregroundNotification(Context context) {
        // Channels exist only from Android O on. The lookup makes sure audio_cache is created just
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        // On versions before O, the builder ignores the channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started in onCreate so the service is in the foreground before any request is handled.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // A save that is running sees the cancel and returns without renaming, so the previous
        // file is kept.
        token.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name or when save throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename, token);
                // A cancelled save returns normally, so the token is checked to tell cancellation
                // apart from success.
                result = token.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can match the result to the request that
        // asked for it.
        broadcast.putExtras(intent);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
