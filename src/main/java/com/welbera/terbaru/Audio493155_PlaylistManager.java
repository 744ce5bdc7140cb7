package com.welbera.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio493155_PlaylistManager extends IntentService {
    /**
     * The preferences file holding the load status is named after this prefix minus its trailing
     * dot, so setStatus and readStatus must derive the name the same way.
     */
    private static final String ACTION_PREFIX = "com.welbera.terbaru.Audio493155.PlaylistManager.";

    // Actions for inbound intents
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    // Broadcasts that can be sent by the PlaylistManager
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX+"broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.welbera.terbaru.PlaylistManager.";

    // Extras for inbound intents
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
                                      EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
                                      EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
                                      EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
                                      EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    // Extras for outbound broadcasts
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    /**
     * Mirrored into shared preferences by setStatus so other components can read it without a
     * service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current playlist
    private static Playlist currentPlaylist;

    // Local broadcasts announcing the results of loading, expanding and saving
    private LocalBroadcastManager broadcastManager;

    public Audio493155_PlaylistManager() {
        super("Audio493155_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the freshness check; a load intent without the extra gets the
     * one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493155_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If the
     * loader was cancelled, the status is left at LOADING; if it failed, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Record the time to judge the age of the saved playlist
                long startMillis = System.currentTimeMillis();

                // Do the work
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Determine whether the playlist is fresh
                        long ageMillis = startMillis - loader.timestamp;
                        // With a one-day limit of 86,400,000 ms, a file saved 25 hours earlier is
                        // 90,000,000 ms old and is discarded. A negative age means the saved time
                        // is later than now, which is also treated as stale.
                        if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))  {
                            // STALE - discard the loaded playlist
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // FRESH - prepare a playlist for return to the caller.
                            playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist before the loaded broadcast
                            // goes out.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // No saved playlist has been found at the given filename
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp  = contextWrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a cancel or onDestroy arriving now reaches the saver.
        loader = new Playlist.Loader(playlist);
        if (loader != null) {
            try {
                // Save the playlist
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the name of the saved file
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is written first because broadcastError reads it. commit() writes synchronously,
     * so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0,
                ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the current status together with whatever identifies the playlist
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and also as saving, because an expansion may be followed by a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a manager for the local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is not marked stopped. An expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // If the service is being destroyed and a load operation is in progress then
        // make sure the loader is told to stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelReason = Playlist.Loader.CancelReason.STOPPED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
     protected void onHandleIntent(Intent originalIntent) {
         if (originalIntent != null) {
            final String action = originalIntent.getAction();
             // Intents are handled one at a time on the worker thread, in the order they arrive.
             if (ACTION_LOAD.equals(action)) {
                 setStatus(PlaylistStatus.LOADING);
                 final String filename = originalIntent.getStringExtra( EXTRA_FILENAME);
                 // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                 long maxAgeMillis = originalIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                         1000 * 60 * 60 * 24);
                 if (filename != null && !"".equals(filename)) {
                     Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                     // Treat the load as cancelled if a cancellation request arrived or
                     // the loader or expander report having been cancelled
                     if (cancelled ||
                             ((loader != null && loader.isCancelled()) ||
                                     (expander != null && expander.isCancelled()))) {
                         setStatus(PlaylistStatus.CANCELLED_LOADING);
                         broadcastError(filename, null);
                     } else {
                         if (playlist != null) {
                             // LOADED OK - broadcast the playlist id
                             if (playlist != null) {
                                 Intent intent = new Intent();
                                 intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                 intent.addCategory(Intent.CATEGORY_DEFAULT);
                                 // The current playlist is replaced only on a successful load.
                                 currentPlaylist = playlist;
                                 intent.putExtra(EXTRA_FILENAME, filename);
                                 intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                 broadcastManager.sendBroadcast(intent);
                             }
                         } else {
                             // LOAD FAILED - no playlist was loaded
                             Intent intent = new Intent();
                             intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                             intent.addCategory(Intent.CATEGORY_DEFAULT);
                             // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                             intent.putExtra(EXTRA_STATUS, status.name());
                             intent.putExtra(EXTRA_FILENAME, filename);
                             broadcastManager.sendBroadcast(intent);
                         }
                     }
                 } else {
                     // ERROR - no filename for loading the playlist
                     setStatus(PlaylistStatus.ERROR_LOADING);
                     broadcastError(filename, null);
                 }
             } else if (ACTION_EXPAND.equals(action)) {
                 setStatus(PlaylistStatus.EXPANDING);
                 // Taken into a local so the source cannot change under the expansion if
                 // setCurrentPlaylist is called meanwhile.
                 final Playlist srcPlaylist = currentPlaylist;
                 String playlistId = null;
                 if (srcPlaylist != null) {
                     playlistId = srcPlaylist.id;

                     // Resource ids of the arrays the playlist is expanded with
                     int filesResId = originalIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                     int titlesResId = originalIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                     int descriptionsResId = originalIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                             0);
                     int trackTypesResId = originalIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                     String filename = originalIntent.getStringExtra(EXTRA_FILENAME);
                     // An empty filename suppresses saving. A null filename still passes this
                     // check, and savePlaylist then reports ERROR_SAVING.
                     boolean saveAfterExpansion = !"".equals(filename) &&
                             originalIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                     Playlist playlist;
                     if (cancelled) {
                         // A cancellation request has already been received
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, srcPlaylist.id);
                         return;
                     } else if (srcPlaylist != null) {
                         Resources res = getResources();
                         if (res != null) {
                             // Stored in the field so a cancel handled in onStartCommand can reach
                             // this expander.
                             expander = new Playlist.Expander(srcPlaylist.id, srcPlaylist.title);
                             if (expander != null) {
                                 String[] files = res.getStringArray(filesResId);
                                 String[] titles = res.getStringArray(titlesResId);
                                 String[] descriptions = res.getStringArray(descriptionsResId);
                                 String[] trackTypes = res.getStringArray(trackTypesResId);
                                 expander.artist = srcPlaylist.artist;
                                 expander.category = srcPlaylist.category;
                                 expander.description = srcPlaylist.description;
                                 expander.artwork = srcPlaylist.artwork;
                                 playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                             } else {
                                 // ERROR - couldn't allocate an expander
                                 playlist = null;
                             }
                         } else {
                             // ERROR - couldn't get the standard app resources
                             playlist = null;
                         }
                     } else {
                         playlist = null;
                     }
                     // Checked even when a playlist was built, so a cancellation overrides the
                     // result.
                     if (expander != null && expander.isCancelled()) {
                         // INTERRUPTED EXPANSION
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, playlistId);
                     } else {
                         if (playlist != null) {
                             // EXPANDED OK - tell the AudioService and broadcast the playlist id
                             setStatus(PlaylistStatus.EXPANDED);
                             // AudioService receives the expanded playlist. currentPlaylist becomes
                             // the expanded one just below.
                             AudioService.onPlaylistExpanded(playlist);
                             if (playlist != null) {
                                 Intent intent = new Intent();
                                 intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                 intent.addCategory(Intent.CATEGORY_DEFAULT);
                                 currentPlaylist = playlist;
                                 intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                 broadcastManager.sendBroadcast(intent);
                             }
                             // Save the expanded playlist if requested by the caller
                             if (saveAfterExpansion) {
                                 // The status then moves from EXPANDED to SAVED or ERROR_SAVING.
                                 savePlaylist(playlist, filename);
                             }
                         } else {
                             // ERROR - no expanded playlist was created
                             setStatus(PlaylistStatus.ERROR_EXPANDING);
                             broadcastError(null, playlistId);
                         }
                     }
                 } else {
                     // ERROR - there is no current playlist to expand
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, null);
                 }
             } else if (ACTION_SAVE.equals(action)) {
                 setStatus(PlaylistStatus.SAVING);
                 // savePlaylist may overwrite SAVING straight away with ERROR_SAVING.
                 savePlaylist(currentPlaylist, originalIntent.getStringExtra(EXTRA_FILENAME));
             } else if (ACTION_CANCEL.equals(action)) {
                 // Cancellation is handled in onStartCommand
             }
         }
     }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
     * work is still running. The cancel intent itself is still queued and does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle a cancellation request: flag it, stop the loader and expander and stop the service
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is only marked with a stop reason, while the expander is cancelled
                // directly.
                loader.cancelReason = Playlist.Loader.CancelReason.STOPPED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id asks to stop even if other intents are still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
