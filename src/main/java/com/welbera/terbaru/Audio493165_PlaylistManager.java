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
 * Runs load, expand and save requests one at a time on a worker thread and reports each outcome
 * through local broadcasts. The status is also written to shared preferences so the static isXxx
 * queries can read it from other components.
 */
public class Audio493165_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the persisted status. broadcastError and onDestroy read this field, not
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Once set, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Read and changed from the main thread by onStartCommand and onDestroy while the worker
     * thread uses it.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance. ACTION_EXPAND and ACTION_SAVE work on
     * whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Action and broadcast names use this prefix. The extra keys below use a different prefix, so
     * do not build extra keys from it.
     */
    private static final String SETTING_PREFIX = "com.welbera.terbaru" + "." + "Audio493165" + "." + "PlaylistManager" + ".";

    public static final String ACTION_LOAD = SETTING_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = SETTING_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = SETTING_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = SETTING_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.welbera.terbaru" + "." + "PlaylistManager" + "." + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.welbera.terbaru" + "." + "PlaylistManager" + "." + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.welbera.terbaru" + "." + "PlaylistManager" + "." + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.welbera.terbaru" + "." + "PlaylistManager" + "." + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.welbera.terbaru" + "." + "PlaylistManager" + "." + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welbera.terbaru" + "." + "PlaylistManager" + "." + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welbera.terbaru" + "." + "PlaylistManager" + "." + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.welbera.terbaru" + "." + "PlaylistManager" + "." + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welbera.terbaru" + "." + "PlaylistManager" + "." + "extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = SETTING_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = SETTING_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = SETTING_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = SETTING_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = SETTING_PREFIX + "broadcast.ERROR";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours. It is computed in int arithmetic and
     * stays below Integer.MAX_VALUE.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     * 
     * @param context the context
     * @param filename the name of the playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service handles it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493165_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the expiry check in loadPlaylist, which applies it only when
        // maxAgeMillisecs > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio493165_PlaylistManager() {
        super("Audio493165_PlaylistManager");
    }

    /**
     * Loads a playlist.
     * 
     * @param filename the name of the playlist file
     * @param maxAgeMillisecs the maximum age in milliseconds of cached data
     * @return a Playlist object if successful; otherwise, null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null when the file is stale, missing, unreadable, cancelled or failed.
        Playlist playlist = null;

        // Load a playlist.
        loader = new Playlist.Loader();
        if (null != loader) {
            try {
                // The time is taken before loading, so the load duration does not count toward the
                // file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    PlaylistStatus status;
                    // If the loader was cancelled, no branch below runs and the status stays
                    // LOADING; if it failed, the status is ERROR_LOADING.
                    long elapsedTime = currentTime - loader.timestamp;

                    // Check if the file has expired.
                    if (maxAgeMillisecs > 0 && ((elapsedTime < 0) || (elapsedTime > maxAgeMillisecs))) {
                        // The playlist is not read, so the caller broadcasts NOT_LOADED with
                        // status STALE.
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    } else {
                        playlist = loader.createPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Kept separate from ERROR_LOADING so receivers can tell a missing file from a
                // read failure by EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from the persistent store.
     * 
     * @param contextWrapper A context wrapper.
     * @return the status if able to read the status from the persistent store; otherwise, PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in setStatus.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.welbera.terbaru.Audio493165.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is no longer a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Gets the shared preference prefix.
     * 
     * @return the shared preference prefix.
     */
    public static String getPreferencePrefix() {
        return SETTING_PREFIX;
    }

    /**
     * Sets the reference to the current playlist.
     * 
     * @param playlist the reference to the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio493165_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * 
     * @param playlist the reference to the playlist
     * @param filename the name of the playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a save is not
            // cancelled.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so later cancel handling refers to this saving store.
            loader = new Playlist.Loader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the error status and broadcast below.
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on invalid arguments and on IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status to the persistent store.
     * 
     * @param status the status value
     */
    private void setStatus(PlaylistStatus status) {
        // Keep the status in memory as well.
        this.status = status;

        // commit() writes to disk before returning, so readStatus sees the new value right away.
        // This runs on the worker thread.
        SharedPreferences preferences = getSharedPreferences("com.welbera.terbaru.Audio493165.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (null != preferencesEditor) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the in-memory status, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the reference to the current playlist.
     * 
     * @return the reference to the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio493165_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns true if the player is expanding a playlist.
     * 
     * @param contextWrapper A context wrapper.
     * @return true if the player is expanding a playlist; otherwise, false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so it reports the last status written even when no service is
        // running.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the player is loading or expanding a playlist.
     * 
     * @param contextWrapper A context wrapper
     * @return true if the player is loading or expanding a playlist; otherwise, false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the player is saving or expanding a playlist.
     * 
     * @param contextWrapper A context wrapper.
     * @return true if the player is saving or expanding a playlist; otherwise, false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding the playlist.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.cancelReason = Playlist.Loader.CancelReason.STOPPED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                /**
                 * If the action is ACTION_LOAD, the service tries to load the playlist with the intent extras and broadcasts the result.
                 */
                setStatus(PlaylistStatus.LOADING);

                // Read the extras.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24 hours count as stale. createLoadIntent
                // passes 0 to skip the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // Validate the file name and load the playlist.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins even when a playlist was read. The loader and expander
                    // fields may still hold objects from earlier requests on this instance.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            this.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /**
                 * If the action is ACTION_EXPAND, the service tries to expand the current playlist with the extras in the intent.
                 */
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a loaded playlist. With none, the result is ERROR_EXPANDING with
                // no ids in the broadcast.
                Playlist sourcePlaylist = Audio493165_PlaylistManager.currentPlaylist;
                if (null != sourcePlaylist) {
                    // Read extras and expand a playlist.
                    String playlistId = sourcePlaylist.id;
                    Playlist playlist;
                    // All four ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for id 0.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename keeps the extra's value,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Load the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (null == sourcePlaylist) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field before building, so onStartCommand and onDestroy
                            // can cancel it.
                            expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.title);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata comes from the source playlist. Only the tracks come
                                // from the resource arrays.
                                expander.description = sourcePlaylist.description;
                                expander.artist = sourcePlaylist.artist;
                                expander.category = sourcePlaylist.category;
                                expander.artwork = sourcePlaylist.artwork;
                                // Expand the playlist by adding the tracks.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expansion is never
                    // published.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, and is called before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the optional save, so savePlaylist writes the
                            // expanded playlist.
                            Audio493165_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. The status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /**
                 * If the action is ACTION_SAVE, the service tries to save the playlist with the extras in the intent.
                 */
                setStatus(PlaylistStatus.SAVING);

                // Read the file name.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Validate the extras and save the playlist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work that is
     * already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handle ACTION_CANCEL right away, before the intent is queued.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Seen by onHandleIntent after a load or expansion returns.
                cancelled = true;

                if (null != loader) {
                    loader.cancelReason = Playlist.Loader.CancelReason.STOPPED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf() asks the system to stop the service. onDestroy then cancels whatever
                // is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here. onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
