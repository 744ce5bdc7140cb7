/*
 * Loads an audio cache map from a named file on the service's worker thread, hands the map to
 * AudioCacheService and reports the outcome by local broadcast: loaded, cancelled, file not found
 * or error. A cancel intent is acted on in onStartCommand on the main thread, which trips the
 * token of the load in progress and stops the service. The token field is the only state shared
 * between the two threads.
 */
package com.welbera.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    /**
     * Replaced by each load on the worker thread and read on the main thread to cancel it, hence
     * volatile; null before the first load.
     */
    private volatile Cancellable cancellation;
    private LocalBroadcastManager broadcaster;

    public static final String ACTION_CANCEL = "com.welbera.terbaru" + "." + "AudioCacheLoader" + ".action.CANCEL";

    public static final String EXTRA_FILENAME = "com.welbera.terbaru" + ".extra.FILENAME";
    public static final String BROADCAST_CANCELLED = "com.welbera.terbaru" + "." + "AudioCacheLoader" + ".broadcast.CANCELLED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.welbera.terbaru" + "." + "AudioCacheLoader" + ".broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_LOADED = "com.welbera.terbaru" + "." + "AudioCacheLoader" + ".broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.welbera.terbaru" + "." + "AudioCacheLoader" + ".broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service cancels any load still running, so it ends early rather than
        // outliving the service.
        if (null != cancellation) {
            cancellation.cancel();
            cancellation = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no load request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null or empty filename skips loading and ends in the error broadcast below.
        if (null != filename && filename.length() > 0) {
            // A fresh token per request, so a cancel reaches only the load in progress at that
            // moment.
            cancellation = new CancellationToken();
            try {
                AudioCacheMap cacheMap = new AudioCacheMap(null);
                cacheMap.load(this, filename, cancellation);
                // A cancelled load returns normally, so the token is checked afterwards and a
                // partial map is never published.
                if (cancellation.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_CANCELLED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (null != intent) {
                        // Request extras are copied so receivers can match the broadcast to their
                        // request.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Published before the broadcast so LOADED receivers find the map under this
                    // filename.
                    AudioCacheService.putCacheMap(filename, cacheMap);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (null != intent) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Returning here skips the shared error broadcast at the end.
                return;
            } catch (FileNotFoundException e) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_FILE_NOT_FOUND);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (null != intent) {
                    broadcastIntent.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // An IOException falls through to the error broadcast.
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null == intent) {
            broadcaster.sendBroadcast(broadcastIntent);
            return;
        }
        broadcastIntent.putExtras(intent);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // Handled here because onHandleIntent runs requests one at a time and would see the
            // cancel only after the current load; super still queues it, so onHandleIntent skips
            // it.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (null != cancellation) {
                    cancellation.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
