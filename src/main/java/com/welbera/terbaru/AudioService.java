/*
 * Owns one MediaPlayer and drives it from start commands: it resumes, restarts or steps through
 * the playlist given by setPlaylist. Each track change releases the old player, creates a new one,
 * points it at an asset under the playlist's folder or at a URL, and prepares it asynchronously.
 * The prepared, completion, error and seek listeners then move the state forward. Every state
 * change is copied into the playlist's playerState and broadcast locally. The static instance lets
 * playlist managers hand over a fresh copy of the same playlist, applied on the main thread.
 */
package com.welbera.terbaru;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer. Started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions and bound by the screens in-process; reports through local
 * broadcasts.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.welbera.terbaru.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";

    /** The running instance, for the playlist managers' hooks. */
    private static AudioService instance;

    /** Where the next newly prepared track starts, in ms; reset after use. */
    public int startPosition;

    /**
     * When true, a PLAY for the track that is already loaded and playing is ignored instead of
     * restarting that track.
     */
    private boolean autoResume;
    /**
     * Taken from PLAY intents and echoed in every STATE_CHANGED broadcast; a PLAY without the
     * extra keeps the previous value.
     */
    private int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only if it still points at this service, so a newer
        // instance is never unset.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        state = PlayerState.Stopped;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns
        // START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if ((ACTION + "PLAY").equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // A TRACK_INDEX of -1, the default, means resume the current track or start at the
            // current index.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if ((ACTION + "PAUSE").equals(action)) {
            // PAUSE is ignored unless playing, so a PAUSE while Preparing lets preparation finish
            // and start playback.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if ((ACTION + "STOP").equals(action)) {
            stopPlayback();
            stopSelf();
        } else if ((ACTION + "PREVIOUS").equals(action)) {
            if (playlist != null) {
                // previous() always yields a valid index for a non-empty list: at the first track
                // it wraps to the last under ALL_TRACKS and otherwise stays at 0, so the first
                // track restarts.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if ((ACTION + "NEXT").equals(action)) {
            if (playlist != null) {
                // MANUAL ignores ONE_TRACK. A NEXT past the last track of a non-wrapping playlist
                // stops playback and ends the service.
                if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    stopPlayback();
                    stopSelf();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Chooses between resuming, ignoring and restarting. With index -1 and no current index it
     * starts at track 0. If the requested track is already loaded, it resumes when paused, is left
     * alone when autoResume is set, and is otherwise restarted from the beginning by playTrack.
     */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // areSame checks that the loaded item is still the one at this index, since adopt or
        // setPlaylist may have swapped in a playlist whose track there differs.
        if (index == playlist.getCurrentIndex() && isTrackLoaded()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            if (autoResume) {
                return;
            }
        }
        playTrack(index);
    }

    /**
     * Releasing first keeps at most one MediaPlayer alive. An index outside the playlist fails
     * with an empty track name. The current index is set before preparation, so PREVIOUS, NEXT and
     * the completion listener step from this track. TRACK_CHANGED and the Preparing state go out
     * before prepareAsync, and the listeners take over once the player reports back.
     */
    private void playTrack(int index) {
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail(null);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative: with folder "tracks" the item "a.mp3" opens
                // "tracks/a.mp3"; with a null or empty folder it opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource leaves closing the descriptor to the caller, who may close it once
                // the call returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // startPosition applies once: the next prepared track consumes it and it is reset,
                // so later tracks start at 0.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                }
                startPosition = 0;
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Under ONE_TRACK an automatic advance keeps the same index, so the track is
                // prepared again from the start. At the end of a non-wrapping list playback stops,
                // but the service keeps running.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    stopPlayback();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(currentItem);
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener and advance to the next track.
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
                broadcaster.sendBroadcast(intent);
            }
        });
        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcaster.sendBroadcast(changed);
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    private void fail(AudioItem item) {
        // The message names the title, or else the uri, or else nothing when no item is known.
        String name = item == null ? "" : item.title != null ? item.title : item.uri;
        stopPlayback();
        broadcastError(getString(R.string.unable_to_play_track, name));
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The state is copied into the playlist so screens that read playerState agree with the
        // service.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
        // The now-playing text changes only on these two states: it is empty when stopped and
        // names the new track when preparing.
        if (newState == PlayerState.Preparing || newState == PlayerState.Stopped) {
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
            broadcaster.sendBroadcast(text);
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** A prepared track, playing or paused. */
    public boolean isTrackLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebLink();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (state == PlayerState.Stopped || currentItem == null) {
            return "";
        }
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    public int getDuration() {
        // -1 means no prepared track; the player is not queried while Preparing or Stopped.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Seeks before preparation are dropped. To start a new track at an offset, set
        // startPosition instead.
        if (isTrackLoaded()) {
            player.seekTo(ms);
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** A playlist manager loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    /** A playlist manager expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /** The running service takes over another copy of the playlist it plays. */
    private static void adopt(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This runs later on the main thread, so it reads whichever instance is current at
                // that point.
                AudioService service = instance;
                // Only a different object with the same playlist id is adopted; in every other
                // case the service's playlist stays as it is.
                if (service == null || service.playlist == null || p == null
                        || service.playlist == p || !service.playlist.isSamePlaylist(p)) {
                    return;
                }
                if (service.currentItem != null) {
                    // The copy's current index is moved to the playing track by uri, because the
                    // copy's own index may point elsewhere. If the uri isn't in the copy, the copy
                    // keeps its own index.
                    int index = p.indexOf(service.currentItem.uri);
                    if (index >= 0) {
                        p.setCurrentIndex(index);
                    }
                }
                // The copy takes on the live state, so its playerState matches the playlist it
                // replaces.
                p.playerState = service.state;
                service.playlist = p;
            }
        });
    }
}
