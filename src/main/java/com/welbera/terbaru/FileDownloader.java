package com.welbera.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Extension of {@link IntentService} that downloads a given file to a given path. If the given
 * destination path is a directory, the filename is guessed from the URI. Files are overwritten
 * by default.
 * <p/>
 * Clients control this service with Intents:
 * <ul>
 *     <li>
 *         any Intent handled by the service initiates a download; downloading begins
 *         immediately.
 *     </li>
 *     <li>
 *         <code>{@link #ACTION_CANCEL}</code> -
 *         cancels a download in progress
 *     </li>
 * </ul>
 * Accepted parameters:
 * <ul>
 *     <li>
 *         <code>{@link #EXTRA_FROM_URI}</code> -
 *         the URI to retrieve. Must be a String.
 *     </li>
 *     <li>
 *         <code>{@link #EXTRA_TO_PATH}</code> -
 *         the path at which to store the file. Must be a String. May be a directory, in which
 *         case the filename will be guessed from the URI.
 *     </li>
 *     <li>
 *         <em>Optional</em>:
 *         <code>{@link #EXTRA_ACCEPT_HEADER}</code> -
 *         an HTTP 'Accept:' header. Must be a string.
 *     </li>
 *     <li>
 *         <em>Optional</em>:
 *         <code>{@link #EXTRA_UNACCEPTABLE_MIME_TYPES}</code>
 *         - mime-types that are not acceptable.
 *         Must be an ArrayList<String>.
 *     </li>
 *     <li>
 *         <em>Optional</em>:
 *         <code>{@link #EXTRA_OVERWRITE}</code> - whether to
 *         overwrite existing files (boolean). If the file exists and this parameter is
 *         <code>false</code> then the file will remain unchanged. Defaults to
 *         <code>true</code>.
 *     </li>
 * </ul>
 * Sending broadcasts:
 * <ul>
 *     <li>
 *         <code>{@link #BROADCAST_DOWNLOADING}</code> -
 *         sent immediately before downloading commences.
 *     </li>
 *     <li>
 *         <code>{@link #BROADCAST_DOWNLOADED}</code> -
 *         sent when a file has been downloaded and is available on disk.
 *     </li>
 *     <li>
 *         <code>{@link #BROADCAST_CANCELLED}</code> -
 *         sent when a download is cancelled.
 *     </li>
 *     <li>
 *         <code>{@link #BROADCAST_ERROR}</code> -
 *         sent when the parameters of a request are invalid (e.g. missing from-uri
 *         parameter) or the download fails.
 *     </li>
 *     <li>
 *         <code>{@link #BROADCAST_PROGRESS}</code> -
 *         reports download progress during the download process.
 *     </li>
 * </ul>
 */
public class FileDownloader extends IntentService {

    /**
     * Intent action indicating a request to cancel a download. Requires the following
     * parameters: {@link #EXTRA_FROM_URI} (to verify the caller is cancelling the correct
     * request).
     */
    public static final String ACTION_CANCEL = "com.welbera.terbaru"
                                                       + ".FileDownloader.action.CANCEL";

    /**
     * Intent extra specifying the source of a file to transfer
     */
    public static final String EXTRA_FROM_URI = "com.welbera.terbaru"
                                                        + ".extra.FROM_URI";

    /**
     * Intent extra specifying the destination location for a file to transfer
     */
    public static final String EXTRA_TO_PATH = "com.welbera.terbaru"
                                                       + ".extra.TO_PATH";

    /**
     * Intent extra specifying an HTTP 'Accept' header value
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.welbera.terbaru"
                                                             + ".extra.ACCEPT_HEADER";

    /**
     * Intent extra specifying mime types that are not acceptable
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.welbera.terbaru"
                      + ".extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Intent extra specifying whether the destination should be overwritten if it already
     * exists.
     */
    public static final String EXTRA_OVERWRITE = "com.welbera.terbaru"
                                                         + ".extra.OVERWRITE";

    /**
     * Intent extra specifying an error message
     */
    public static final String EXTRA_ERROR_MESSAGE
            = "com.welbera.terbaru.extra.ERROR_MESSAGE";

    /**
     * Intent extra containing current progress counter (bytes)
     */
    public static final String EXTRA_PROGRESS_BYTES
            = "com.welbera.terbaru.extra.PROGRESS_BYTES";

    /**
     * Intent extra containing total progress counter (bytes)
     */
    public static final String EXTRA_TOTAL_BYTES = "com.welbera.terbaru"
                                                           + ".extra.TOTAL_BYTES";

    /**
     * Intent extra timestamp for the request.
     */
    private static final String EXTRA_TIMESTAMP =
            "com.welbera.terbaru.extra.TIMESTAMP";
    
    /**
     * Broadcast message indicating that a download has started the download process.
     */
    public static final String BROADCAST_DOWNLOADING = "com.welbera.terbaru"
                                                               + ".FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast message indicating that a file has been successfully downloaded.
     */
    public static final String BROADCAST_DOWNLOADED = "com.welbera.terbaru"
                                                              + ".FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast message indicating that a download has been cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.welbera.terbaru"
                                                             + ".FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast message indicating that an error has occured.
     */
    public static final String BROADCAST_ERROR = "com.welbera.terbaru"
                                                         + ".FileDownloader.broadcast.ERROR";

    /**
     * Broadcast message containing progress information during a file download.
     */
    public static final String BROADCAST_PROGRESS = "com.welbera.terbaru"
                                                            + ".FileDownloader.broadcast.PROGRESS";

    /**
     * Written on the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, so these are volatile to keep both threads' views current.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; a cancel reaches only the reporter of the download in progress.
     */
    volatile ProgressReporter progressListener;

    /**
     * Standard constructor
     */
    @SuppressWarnings("unused")
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }   

    /**
     * Runs on the main thread as each intent arrives, so a cancel is seen while a download is
     * still blocking the worker thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // A cancel is stale only if both timestamps are set and the cancel's is older.
                    // For example, a cancel stamped 100 against a request stamped 200 is ignored;
                    // a zero on either side never counts as stale.
                    boolean notStale = !(timestamp != 0 && this.timestamp != 0
                                                 && timestamp < this.timestamp);
                    // if a from-uri has been provided make sure that we have a match
                    // before cancelling; without a from-uri the current download is
                    // cancelled.
                    if (uri == null || (uri.length() > 0
                                                && uri.equals(
                            this.fromUri) && notStale)) {
                        cancelled = true;
                        // also tell the running download to stop
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the running download's from-uri with the cancel intent's extras.
                        // onHandleIntent may send CANCELLED again once the download returns.
                        notifyCancelled(fromUri, intent);
                        // Stopping runs onDestroy, which sets the same flags again.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents are passed on too, so they are queued like any other intent;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }    

    @Override protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Record the request being served so onStartCommand can match cancels against it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

        String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptedMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source or destination nothing is downloaded and only ERROR is sent.
        if (fromUri == null || destinationPath == null) {
            notifyError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(fromUri, destinationPath, acceptHeader,
                    unacceptedMimeTypes, overwrite, intent);
            // Cancellation wins over a returned file. A null file means downloadFile already sent
            // ERROR, so nothing more is sent.
            if (cancelled) {
                notifyCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                notifyDownloaded(
                        fromUri,
                        downloadedFile.getAbsolutePath(),
                        intent);
            }
        }
    }

    private File downloadFile(String fromUri, String destinationPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalRequest) {

        if (fromUri == null || destinationPath == null) {
            return null;
        }

        File toDir = new File(destinationPath);
        // Only an existing directory gets a guessed file name; any other path is used as the file
        // itself. The exception below is not caught, so no ERROR broadcast follows it.
        if (toDir.isDirectory()) {
            String guessedName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }

            toDir = new File(toDir, guessedName);
        }

        // An existing file is returned without DOWNLOADING or PROGRESS broadcasts, and the caller
        // still reports it as DOWNLOADED.
        if (!overwrite && toDir.exists()) {
            return toDir;
        }

        // WifiLock stuff
        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // A full Wi-Fi lock keeps the radio on while the download blocks this thread.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // notify the calling activity that we are awake and about
            // to attempt a download
            notifyDownloading(fromUri, toDir.getAbsolutePath(), originalRequest);
            // Set before the blocking call so a cancel during the download can flag it. It holds
            // its own copy of the request intent.
            progressListener = new ProgressReporter(fromUri, new Intent(originalRequest));
            // will block until resource downloaded
            Downloads.download(fromUri, toDir, acceptHeader, unacceptableMimeTypes,
                    progressListener);
        } catch (IOException e) {
            // Only IOException becomes an ERROR broadcast; unchecked exceptions propagate out of
            // onHandleIntent.
            e.printStackTrace();
            notifyError(fromUri, e.getMessage(), originalRequest);
            return null;
        } finally {
            // isHeld covers the case where acquire failed or was skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toDir;
    }

    @Override public void onDestroy() {
        // Flag both the service and the running reporter, so the reporter stops sending PROGRESS
        // and returns true from onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Turns Downloads callbacks into PROGRESS broadcasts and carries the cancel flag back through
     * onProgress.
     */
    private final class ProgressReporter implements Downloads.Listener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;

        /**
         * Total length, if known; otherwise zero
         */
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public int bufferSize() {
            // For example, a 100 MB total gives 5 MB. A 10 MB total gives 0.5 MB, so 2 MB is used.
            // An unknown total of zero also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024
                                                               * 1024); // 5% or 2MB,
            // whichever is larger
        }

        @Override
        public void onTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean onProgress(long bytesWritten) {
            // After a cancel no more PROGRESS is sent, and the flag itself is returned to the
            // caller.
            if (!cancelled) {
                notifyProgress(fromUri, bytesWritten, totalBytes, intent);
            }
            return cancelled;
        }
    }

    // SEND BROADCASTS

    private void notifyDownloading(String fromUri, String destinationPath,
                                   Intent originalRequest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalRequest != null) {
            // Request extras are copied first so the from-uri and to-path set below override any
            // copied values. The remaining extras let receivers match broadcasts to their
            // requests.
            intent.putExtras(originalRequest.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloaded(String fromUri, String toPath,
                                  Intent originalRequest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalRequest != null) {
            intent.putExtras(originalRequest.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyCancelled(String fromUri, Intent originalRequest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalRequest != null) {
            intent.putExtras(originalRequest);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyError(String fromUri, String message, Intent originalRequest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalRequest != null) {
            intent.putExtras(originalRequest);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message may be null when the exception carried none.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyProgress(String fromUri, long progressBytes,
                                long totalBytes, Intent originalRequest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalRequest != null) {
            intent.putExtras(originalRequest.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

}
