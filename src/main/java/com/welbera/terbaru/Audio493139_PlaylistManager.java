/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every step writes its status both to
 * a volatile field and to shared preferences. This lets the static readStatus, isLoading,
 * isExpanding and isBusy helpers answer without a service instance. The playlist lives in a static
 * field that EXPAND and SAVE read, and that a successful LOAD or EXPAND replaces. CANCEL intents
 * are acted on in onStartCommand on the main thread, which sets a flag and marks the loader and
 * expander that the worker checks.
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

public class Audio493139_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because these are written on the worker thread and read on the main thread in
   * onStartCommand and onDestroy.
   */
  private volatile Playlist.Expander expander;
  private volatile Playlist.Loader fileHandler;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status;

  public Audio493139_PlaylistManager()
  {
    super("Audio493139_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
   * onHandleIntent defaults to 86400000 ms.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent contentIntent = new Intent("com.welbera.terbaru.Audio493139.PlaylistManager.action.LOAD", null, context, Audio493139_PlaylistManager.class);
    contentIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", fileName);
    contentIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return contentIntent;
  }


  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.fileHandler = new Playlist.Loader();
    Playlist playlist = null;
    if (this.fileHandler != null) {
      try
      {
        // now is taken before loading, and age is now minus the file's timestamp. With maxAge
        // 86400000 and a timestamp two days old, age is 172800000, so the result is STALE and
        // null. A timestamp in the future gives a negative age and is also stale.
        long now = System.currentTimeMillis();
        this.fileHandler.load(this, fileName);
        // A cancelled load returns null without changing status, so LOADING stays set for the
        // caller to resolve; a failed one ends as ERROR_LOADING.
        if ((!this.fileHandler.isCancelled()) && (!this.fileHandler.hasFailed()))
        {
          long age = now - this.fileHandler.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only this path builds a playlist, and AudioService is told before onHandleIntent
            // sends its broadcast.
            playlist = this.fileHandler.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.fileHandler.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // NOT_FOUND stays separate from ERROR_LOADING, so receivers of PLAYLIST_NOT_LOADED can
        // tell the two apart by the STATUS extra.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // setStatus is the only writer of this preferences file and its STATUS key; with no stored
    // value the result is UNKNOWN.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.welbera.terbaru.Audio493139.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.welbera.terbaru.Audio493139.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Invalid input ends in ERROR_SAVING, and the error broadcast carries FILENAME only when it is
    // non-null.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.fileHandler = new Playlist.Loader(playlist);
    if (this.fileHandler == null) {
      return;
    }
    try
    {
      this.fileHandler.save(this, fileName);
      // SAVED is committed before PLAYLIST_SAVED is sent, so a receiver that calls readStatus
      // already sees it.
      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory("android.intent.category.DEFAULT");
      savedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(savedIntent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.welbera.terbaru.Audio493139.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the static status helpers see each change before the
        // next step runs.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is read from this.status, so every caller sets the status first.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as both loading and busy.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isBusy(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // During SAVING the loader is left alone so the write can finish; otherwise only its
    // cancelReason is set.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileHandler != null) && ((this.fileHandler.isRunning()) || (this.fileHandler.isPending()))) {
      this.fileHandler.cancelReason = Playlist.Loader.CancelReason.STOPPED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.welbera.terbaru.Audio493139.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the file name is checked, so a rejected intent still passes
      // through it to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME");
      // createLoadIntent always passes 0, so the one-day default only applies to intents built
      // elsewhere.
      long maxAgeMillis = intent.getLongExtra("com.welbera.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked first, so it overrides even a playlist that did load, and it is
      // reported as an ERROR broadcast with CANCELLED_LOADING.
      if ((this.cancelled) || ((this.fileHandler != null) && (this.fileHandler.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      } else if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
      } else
      {
        // STATUS holds whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
      }
    } else if ("com.welbera.terbaru.Audio493139.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Takes a snapshot of the static playlist, so a concurrent setCurrentPlaylist does not
      // change this run's source.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        String playlistId = sourcePlaylist.id;
        // Four parallel string-array resources supply each track's file, title, description and
        // type.
        int filesResId = intent.getIntExtra("com.welbera.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.welbera.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.welbera.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.welbera.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME");
        // A missing FILENAME still passes this test, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.welbera.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies the source's folder, artist, album and artwork so the expanded playlist
              // keeps them.
              this.expander.folder = sourcePlaylist.folder;
              this.expander.artist = sourcePlaylist.artist;
              this.expander.album = sourcePlaylist.album;
              this.expander.artwork = sourcePlaylist.artwork;
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null)
        {
          // Runs in order: set the status, notify AudioService, replace currentPlaylist and
          // broadcast, then optionally save, which moves the status on to SAVING and SAVED or
          // ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, fileName);
          }
        } else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        // With no current playlist, the ERROR broadcast carries only the STATUS extra.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if ("com.welbera.terbaru.Audio493139.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String fileName = intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME");
      // Saves whatever currentPlaylist holds now; SAVING is set here and again inside
      // savePlaylist.
      savePlaylist(currentPlaylist, fileName);
    } else if ("com.welbera.terbaru.Audio493139.PlaylistManager.action.CANCEL".equals(action)) {
      // cancellation is handled in onStartCommand
      ;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as CANCEL arrives, not after it waits in the queue. The flag
    // is never cleared, so later LOAD and EXPAND intents handled by this instance report as
    // cancelled.
    if ((intent != null) && ("com.welbera.terbaru.Audio493139.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.fileHandler != null)
        this.fileHandler.cancelReason = Playlist.Loader.CancelReason.STOPPED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // CANCEL is still queued through super, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
