/*
 * Runs a playlist service that loads a playlist file, adds tracks from string-array resources to
 * the current playlist, and saves that playlist, reporting each outcome through local broadcasts.
 * Every step writes its status both to a volatile field and to shared preferences. broadcastError
 * copies the field into the error intent, so setStatus must come before any error broadcast. The
 * loaded or expanded playlist is kept in a static field shared with callers through
 * getCurrentPlaylist and setCurrentPlaylist. Cancellation arrives in onStartCommand, outside the
 * worker thread, and reaches the running work through the volatile cancelled flag and the loader
 * and expander objects.
 */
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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread, storing
 * progress as a PlaylistStatus name in shared preferences for readStatus.
 */
public class Audio493151_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a single service instance; it is replaced only after a successful load
   * or expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Set on the main thread by a CANCEL start and read on the worker thread, hence volatile;
   * nothing resets it, so later intents handled by the same instance also see it as cancelled.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcastManager;
  
  private volatile Playlist.Expander expander;
  
  private volatile Playlist.Loader loader;
  
  /**
   * In-memory copy of the last status, read by broadcastError, the not-loaded broadcast and
   * onDestroy; the preferences copy is what readStatus sees.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static Intent createLoadIntent(Context context, String filename) {
    // The zero max age makes load accept a stored playlist of any age, unlike the one-day default
    // used when the extra is absent.
    Intent intent = new Intent("com.welbera.terbaru.Audio493151.PlaylistManager.action.LOAD", null, context, Audio493151_PlaylistManager.class);
    intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public Audio493151_PlaylistManager() {
    super("Audio493151_PlaylistManager");
  }
  
  private Playlist load(String filename, long maxAgeMillis) {
    loader = new Playlist.Loader();
    if (loader == null)
      return null; 
    try {
      // The time is taken before reading, so the age check measures from when the load began.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      // Cancelled reads return null without changing status; the caller checks cancellation
      // itself. Failed reads end as ERROR_LOADING.
      if (loader.isCancelled())
        return null; 
      if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null; 
      }
      // With maxAgeMillis 86400000 and a file stamped 90000000 ms before now, age is 90000000 and
      // the load ends STALE; a stamp later than now gives a negative age and is also STALE.
      long age = now - loader.timestamp;
      // A non-positive limit accepts a playlist of any age
      if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      } 
      Playlist playlist = loader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException fileNotFoundException) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioException) {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    } 
    return null;
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    // Same preferences name as setStatus uses; changing it in only one place makes readStatus fall
    // back to UNKNOWN.
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.welbera.terbaru.Audio493151.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus loadStatus = defaultStatus;
    if (sharedPreferences != null) {
      loadStatus = defaultStatus;
      // valueOf throws on a stored name that matches no constant, so renaming a PlaylistStatus value
      // breaks previously stored status.
      if (sharedPreferences.contains("STATUS"))
        loadStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    } 
    return loadStatus;
  }
  
  public static String getPreferencesPrefix() {
    return "com.welbera.terbaru.Audio493151.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  private void save(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the loader and falls through to
    // ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.Loader(playlist);
      if (loader == null)
        return; 
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", filename);
        // Only success returns here; an IOException falls through to the error path below.
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus loadStatus) {
    this.status = loadStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.welbera.terbaru.Audio493151.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", loadStatus.name());
        // commit writes synchronously, so readStatus from another component sees the new value
        // once setStatus returns.
        editor.commit();
      } 
    } 
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Reads the status field, which is why every caller sets the status first.
    intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", filename); 
    if (playlistId != null)
      intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * True only while the stored status is EXPANDING.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    boolean bool;
    if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
      bool = true;
    } else {
      bool = false;
    } 
    return bool;
  }
  
  /**
   * EXPANDING counts as loading as well as LOADING.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus loadStatus = readStatus(wrapper);
    boolean bool = true;
    if (loadStatus != PlaylistStatus.LOADING && loadStatus != PlaylistStatus.EXPANDING)
      bool = false; 
    return bool;
  }
  
  /**
   * A stored SAVING or EXPANDING both give true.
   */
  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus loadStatus = readStatus(wrapper);
    boolean bool = true;
    if (loadStatus != PlaylistStatus.SAVING && loadStatus != PlaylistStatus.EXPANDING)
      bool = false; 
    return bool;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, since every outcome is reported through this
    // manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is given no cancel reason; otherwise a running or
    // pending loader is marked STOPPED, and any running or pending expander is cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
      this.loader.cancelReason = Playlist.Loader.CancelReason.STOPPED; 
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.welbera.terbaru.Audio493151.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86400000 ms) when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.welbera.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } 
        Playlist playlist = load(filename, maxAgeMillis);
        // Checked after load returns, so a cancel that arrived during the read replaces whatever
        // status load set with CANCELLED_LOADING.
        if (this.cancelled || this.loader != null && this.loader.isCancelled() || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        } 
        if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Assigned before sending, so receivers that call getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
          return;
        } 
        // Reached for NOT_FOUND, STALE and ERROR_LOADING; the STATUS extra carries which one.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.STATUS", status.name());
        notLoadedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      } 
      if ("com.welbera.terbaru.Audio493151.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist original = currentPlaylist;
        if (original == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } 
        String playlistId = original.id;
        boolean saveAfterExpanding = false;
        // Each resource id is zero when its extra is absent.
        int filesResId = intent.getIntExtra("com.welbera.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.welbera.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.welbera.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.welbera.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME");
        // A null filename also passes this test; save then rejects it and reports ERROR_SAVING
        // after EXPANDED was broadcast.
        if (!"".equals(filename) && intent.getBooleanExtra("com.welbera.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
          saveAfterExpanding = true; 
        Playlist expanded = null;
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.id);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            this.expander = new Playlist.Expander(original.id, original.title);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The new playlist keeps the current one's id, title and metadata; only the tracks
              // come from the four arrays.
              this.expander.description = original.description;
              this.expander.category = original.category;
              this.expander.artist = original.artist;
              this.expander.artwork = original.artwork;
              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            } 
          } 
        } 
        // This second check catches a cancel made while tracks were being built; the built
        // playlist is then dropped and currentPlaylist stays unchanged.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding) {
            // save sets SAVING, then SAVED or ERROR_SAVING, so after expand-and-save the stored
            // status reflects the save, not EXPANDED.
            save(expanded, filename);
            return;
          } 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } 
        return;
      } 
      if ("com.welbera.terbaru.Audio493151.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // currentPlaylist may be null here, and save reports that as ERROR_SAVING.
        save(currentPlaylist, intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME"));
        return;
      } 
      // The work for CANCEL is done in onStartCommand; its queued copy ends here with no effect.
      if ("com.welbera.terbaru.Audio493151.PlaylistManager.action.CANCEL".equals(action));
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so these flags reach an intent that is already being handled on the
    // worker thread.
    if (intent != null && "com.welbera.terbaru.Audio493151.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelReason = Playlist.Loader.CancelReason.STOPPED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    // The CANCEL intent is still passed to IntentService, which queues it for onHandleIntent like
    // any other.
    return super.onStartCommand(intent, flags, startId);
  }
}
