/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it action intents.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded and
 * expanded by the Audio493155_PlaylistManager service, which reports back through local broadcasts
 * that PlaylistManagerReceiver handles. AudioServiceReceiver turns service broadcasts into
 * seek-bar, time-text and button updates, but only while the service holds this activity's
 * playlist. Per-track context menus can show track info through managed dialogs 2 and 3, share a
 * track, or set it as a ringtone, notification or alarm sound after settings and storage
 * permission checks. onStart binds the service and registers the receivers, and onStop undoes
 * both; shuffle and repeat choices persist in a private preferences file.
 */
package com.welbera.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes this activity to the
 * PlaylistAdapter constructor more than once.
 */
public class Audio493155 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    // player state
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * PLAYLIST_MODE and REPEAT_MODE are keys in the shared player-preferences file from
     * getPlayerPrefs and hold enum constant names. LIST_POS, PLAYER_STATE and CURRENT_TRACK are
     * keys in the activity-private preferences that savePlaybackState writes and
     * refreshPlaylistView reads.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_POS = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    // track info
    private static final String STATUS_TEXT = "StatusText";
    /**
     * This key and the ones after it name entries in the instance-state Bundle;
     * onSaveInstanceState writes them and onCreate reads them back after a configuration change or
     * process restore.
     */
    private static final String START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_SHOWING = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Stores lastBadHtml, the URI whose metadata request last failed, so hasNewHtml keeps skipping
     * that URI after recreation.
     */
    private static final String BAD_HTML = "LastBad7Html";
    private static final String INFO_ITEM = "GettingTrackInfo";
    private static final String INFO_TITLE = "TrackInfoTitle";
    private static final String INFO_ALBUM = "TrackInfoAlbum";
    private static final String INFO_ARTIST = "TrackInfoArtist";
    private static final String INFO_YEAR = "TrackInfoYear";
    private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the track-info dialog; it is saved only while that dialog is showing and is
     * applied again in onPrepareDialog.
     */
    private static final String INFO_SCROLL_Y = "TrackInfoScrollY";
    // player type sent to the audio service
    private static final int PLAYER_TYPE_AUDIO = 0;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. requestPlaylistLoad passes it to the playlist manager
     * as MAX_AGE_MILLISECS on a normal start and on restart.
     */
    private static final long ONE_DAY_MILLISECONDS = 86400000L;
    // state values
    private static boolean flagEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; track-info
     * callbacks use it to switch dialogs there.
     */
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected from the binder and set to null in onDestroy. Nearly every use
     * checks it for null, since it stays null until the bind completes.
     */
    private AudioService audioService;
    private SeekBar progressBar;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarSwatchColor;
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop so a background sync does not outlive the visible activity.
     */
    private Audio493155.CacheSyncTask cacheSyncTask;
    /**
     * Non-null only after onCreateOptionsMenu keeps the refresh item; startRefreshAnimation and
     * stopRefreshAnimation change its action view only when it exists.
     */
    private MenuItem refreshMenuItem;
    // track info state
    private View trackInfoView;
    /**
     * Records that a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found, and the flag survives recreation through the saved
     * state.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable, because only an expandable playlist can be reloaded from the manager.
     */
    private boolean needRefreshAction;
    /**
     * These fields hold the text shown by the track-info dialog (id 2). fillTrackInfo or the tag
     * callback fill them, onPrepareDialog reads them, and onSaveInstanceState saves them so a
     * rotated dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) shows. When onCreate
     * restores it, the playlist is reloaded with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The task fetching track info. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it when a result arrives.
     */
    PlaylistExpandTask trackInfoTask;
    /**
     * volatile makes a write from one thread visible to reads on other threads, since this field
     * is set inside a load-task callback and read on the UI thread by hasNewHtml.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    /**
     * -1 marks the value as unset; onCreate fills it once, and the share actions later pass it to
     * AppName.getName for their fallback text.
     */
    int accentColor = -1;
    boolean showingTrackInfo;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested prevents onStart from binding twice and lets onStop unbind even before
     * the connection callback has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart; it defaults to STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already shown instead
     * of queuing another one.
     */
    private Toast toast = null;
    /**
     * Both start at the same default and are replaced by applyColorScheme. normalColor tints the
     * transport buttons and texts, and activeColor tints the shuffle and repeat indicators in
     * their off state.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    private int screenRotation = -1;
    /**
     * When true, the playlist comes from the playlist manager through broadcasts and onStop asks
     * the manager to save it. When false, onCreate builds it straight from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * onCreate always resets it to false. onServiceConnected and refreshPlaylistView start track 0
     * while it is set, and clear it once playback is started.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when the activity is retaining state across a configuration change and reset to
     * false in onPause.
     */
    private boolean retainingConfig;
    private boolean ringtoneEnabled = true; // Allow ringtone context menu item?
    private boolean notificationEnabled = true; // Allow notification sound context menu item?
    private boolean alarmEnabled = true; // Allow alarm sound context menu item?
    private boolean shareEnabled = true; // Allow share/send to destination context menu item?
    private boolean shareMenuEnabled = true; // Allow share menu item?
    /**
     * Mirrors the text last put in the track title view, so onSaveInstanceState can keep it and
     * refreshPlayerUi can tell whether the placeholder no_track string is showing.
     */
    private String statusText;
    /**
     * Receivers registered here get only intents broadcast inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Called when the bind made in onStart or playTrackAt completes; it reconciles this activity's
     * playlist with whatever the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance; the null
            // checks below guard the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Done first so the seek bar and buttons show the service's current state before any
            // auto-play below changes it.
            refreshPlayerUi();
            // If the audio is paused, start blinking
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's object so both share one current index and state.
            // Otherwise the service is given the activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist - use the service's copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-off of a playlist to the service in this file also zeroes
                        // startPosition and turns auto-resume off before any play request.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist in service so use the current one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent takes precedence over a pending start at
                // track 0. Both markers are cleared so the start happens only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The shuffle and repeat icons are drawn again because the preferences may now be read
            // against the service's playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the active cache name first and then loads the per-activity cache file, so
            // the load applies to the cache just chosen.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio493155_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache session is dropped together with the connection so nothing keeps using a
            // service that is gone.
            boundSession = null;
        }
    };
    private AudioCacheControl boundSession;
    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                int vis = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeText.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Polls the service once a second. It schedules itself again only while isPlaying is true, so
     * pausing or stopping ends the loop and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop sets progressBar to null, so an update posted before the activity stopped
            // ends the loop here instead of touching a stale view.
            if (audioService == null || progressBar == null) {
                return;
            }
            int pos;
            pos = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the seek bar is still given -1, which
            // ProgressBar clamps into its range, and the text shows "0:00".
            if (pos != -1) {
                progressBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                progressBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, and -1 means none.
     * pendingTrackIndex and pendingPermissionType remember a ringtone request across the
     * permission dialogs and their results, and are reset to -1 once handled or declined.
     */
    private int autoPlayTrack = -1;
    private int pendingTrackIndex = -1;
    private int pendingPermissionType = -1;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; if the item is a web link its URI is appended after a space. With no
     * title, the URI alone is used, and if that is empty too the argument is "". The result always
     * passes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty, and the parts keep the order artist, album, year, joined by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /// Returns the event name derived from the activity type.
    private static String getEventName() {
        // Lower-cases the activity type, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493155_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls are inflated and wired, restored state is applied, the
     * auto-play index is read from the intent, and only then is the playlist loaded or built,
     * since refreshPlaylistView and the loader callbacks read the fields set earlier.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493155_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // With NO_ID, the inflated view keeps the id given in its own layout instead of taking
            // the stub's id.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The fields are still null at this point. The same lazy lookup is repeated in
        // updatePlayPauseButtons, so either place may be the first to find the buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter's contents, so item changes
        // do not force a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppName.getResId(this);
        }
        boolean isPlayingModelRestored = false;
        // On recreation, the track-info and refresh state is restored. isPlayingModelRestored
        // becomes true only when a track-info fetch was in progress.
        if (state != null) {
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = state.getString(BAD_HTML);
            pendingTrackInfoItem = (AudioItem) state.getParcelable(INFO_ITEM);
            isPlayingModelRestored = pendingTrackInfoItem != null;
            trackInfoTitle = state.getString(INFO_TITLE);
            trackInfoAlbum = state.getString(INFO_ALBUM);
            trackInfoArtist = state.getString(INFO_ARTIST);
            trackInfoYear = state.getString(INFO_YEAR);
            trackInfoShoutcast = state.getString(INFO_SHOUTCAST);
            trackInfoDescription = state.getString(INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(INFO_SCROLL_Y, 0);
            statusText = state.getString(STATUS_TEXT);
            // Puts the saved title back at once, before the service connects, so rotation does not
            // flash the placeholder text.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressPending = state.getBoolean(START_PROGRESS_PENDING);
            needRefreshAction = state.getBoolean(REFRESH_ACTION_SHOWING);
            playlistExpandable = state.getBoolean(EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent can name a track to start once the service connects; without the
            // extra the value stays -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading, no new request is sent. Expandability is computed
        // only on a first start, since recreation restored it, and the refresh spinner shows only
        // while the manager is actually expanding.
        boolean isLoading = Audio493155_PlaylistManager.isLoading(this);
        if (isLoading) {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493155_track_types, R.array.Audio493155_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio493155_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists are requested from the manager. A max age of 0 is used when a
            // track-info dialog or fetch is being restored, and one day otherwise.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493155_track_types, R.array.Audio493155_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(showingTrackInfo || isPlayingModelRestored ? 0 : ONE_DAY_MILLISECONDS);
            } else {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, using the saved shuffle and repeat preferences. audioService is still
                // null here, so the auto-play part of refreshPlaylistView waits for
                // onServiceConnected.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.key = "Audio493155/playlist_927812_647135_493155";
                Playlist.Expander trackExpander = expander.withTracks(this, R.array.Audio493155_track_files, R.array.Audio493155_track_titles, R.array.Audio493155_track_descriptions, R.array.Audio493155_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Look for ads to load
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorScheme to take its colours from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real swatch colour.
        applyColorScheme(-1);
    }

    /// Asks the playlist manager to expand the playlist's tracks and save the result.
    private void expandPlaylistFromFiles() {
        Intent expandIntent = new Intent("com.welbera.terbaru.Audio493155.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493155_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = "Audio493155/playlist_927812_647135_493155";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio493155_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493155_track_files);
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493155_track_titles);
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493155_track_descriptions);
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493155_track_types);
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493155_playlist.json");
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /// Handles the items selected in the context menu.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, since onItemContextMenu adds each entry with the
        // index as its item id, and the group id selects the action. An id of -1 is left to the
        // base class.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        AudioItem audioItem = null;
        int menuId = item.getGroupId();
        boolean canWrite;
        switch (menuId) {
            // This file's onItemContextMenu adds only groups 1, 2, 3, 4 and 6. Groups 11 to 19 are
            // handled here as well, and any other group falls through to the base class.
            case 6: // Track Info
                if (playlist == null) break;
                audioItem = playlist.getItem(index);
                if (audioItem == null) break;
                audioItem.type.isLiveStream();
                pendingTrackInfoItem = audioItem;
                // Shows the progress dialog; onPrepareDialog for id 3 then starts the fetch for
                // pendingTrackInfoItem.
                showDialog(3);
                break;
            case 1: // Set track as ringtone.
                if (!ringtoneEnabled) break;
                // Setting a sound needs the system write-settings permission first. Without it the
                // user is sent to the settings screen, and onActivityResult continues to the
                // storage permission step.
                canWrite = canWriteSystemSettings();
                if (canWrite) {
                    applyRingtoneWithPermission(1, index);
                } else {
                    requestWriteSettingsThenApply(1, index);
                }
                break;
            case 2: // Set track as notification sound.
                if (!notificationEnabled) break;
                canWrite = canWriteSystemSettings();
                if (canWrite) {
                    applyRingtoneWithPermission(2, index);
                } else {
                    requestWriteSettingsThenApply(2, index);
                }
                break;
            case 3: // Set track as alarm sound.
                if (!alarmEnabled) break;
                canWrite = canWriteSystemSettings();
                if (canWrite) {
                    applyRingtoneWithPermission(3, index);
                } else {
                    requestWriteSettingsThenApply(3, index);
                }
                break;
            case 4: // Share
                if (!shareEnabled) break;
                // Sharing needs a playlist and a resolvable item; each failure shows its own toast
                // and no share intent is started.
                boolean noPlaylist = this.playlist == null;
                Intent sendIntent = null;
                if (noPlaylist) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem currentAudioItem = playlist.getItem(index);
                    boolean noCurrentTrack = currentAudioItem == null;
                    boolean fallbackToAccentName = false;
                    if (noCurrentTrack) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        String nowPlaying = buildNowPlayingText(currentAudioItem);
                        // Falls back to the app-name text only when the built text is empty.
                        fallbackToAccentName = nowPlaying.length() == 0;
                        if (fallbackToAccentName) {
                            nowPlaying = getString(R.string.listening_to, AppName.getName(this, accentColor));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            // Download, then play: a PLAY intent for this track, wrapped as a PendingIntent, is
            // handed to the cache service to fire when the download finishes. It also carries a
            // PendingIntent that reloads the saved playlist file.
            case 11: { // Download, then play automatically
                boolean didPlay = false;
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Separate ids from IdGenerator give the two PendingIntents different
                        // request codes, and since PendingIntent matching ignores extras, this
                        // keeps them from replacing each other.
                        int playRequestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent playPlaylistItemIntent = new Intent("com.welbera.terbaru.audio.action.PLAY", null, this, AudioService.class);
                        playPlaylistItemIntent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", index);
                        playPlaylistItemIntent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                        if (currentPlaylist != null) {
                            playPlaylistItemIntent.putExtra("com.welbera.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playPlaylistItemIntent.putExtra("com.welbera.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio493155_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playPlaylistItemIntent.putExtra("com.welbera.terbaru.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio493155_PlaylistManager.createLoadIntent(this, "Audio493155_playlist.json");
                        playPlaylistItemIntent.putExtra("com.welbera.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playPlaylistItemIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the AUTOPLAY extras, so the
                            // download starts either way.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent autoPlayIntent = new Intent("com.welbera.terbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                autoPlayIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", selectedItem.uri);
                                autoPlayIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY", true);
                                autoPlayIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(autoPlayIntent);
                            }
                            didPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // With no PendingIntent, the method returns at once after the error
                            // toast.
                            return true;
                        }
                    }
                }
                if (didPlay) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            // Plain download: only cacheable items that are not live streams are queued, with
            // auto-play off.
            case 12: // Download
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        boolean autoPlay = false;
                        if (this.cacheService != null) {
                            this.cacheService.startDownloadSimple(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.welbera.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY", autoPlay);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Deleting a download needs only a resolvable item; a DELETE intent is used when the
            // cache service is not bound.
            case 19: // Delete download
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent("com.welbera.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", selectedItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            // Cancel works only through a bound cache service and has no intent fallback, so
            // nothing happens when it is unbound.
            case 13: // Cancel download
                if (this.playlist != null) {
                    if (this.cacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            // Both entries start playback the same way as a tap on the row.
            case 14: // Play manually
            case 15: { // Play streaming
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause acts only when the service holds this playlist and the chosen index is its
            // current track, so a context menu on another row does nothing.
            case 16: { // Pause
                if (this.audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean currentTrack = this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
            case 17: { // Stop
                if (this.audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean currentTrack = this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            // Reset seeks to 0 when the row is the service's current track, and zeroes the saved
            // cache progress for that row either way. The list is redrawn only if something was
            // reset.
            case 18: { // Reset
                boolean didReset = false;
                if (this.audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean currentTrack = this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        }
                        didReset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        didReset = true;
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The request code sent to the permission API is the type itself (1 ringtone, 2 notification,
     * 3 alarm), which is what lets onRequestPermissionsResult map the answer back. The pending
     * fields are stored first so the result handler knows the track.
     */
    private void applyRingtoneWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        boolean needsWriteStorageAccess = ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
        if (needsWriteStorageAccess) {
            boolean shouldShowRationale = ActivityCompat.
                    shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog uses one listener for both buttons; only the positive
                // button goes on to the permission request, and negative or cancel clears the
                // pending request.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio493155.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage access already granted, the type is mapped to its RingtoneManager
            // constant and the pending request is cleared at once.
            switch (type) {
                case 1:
                    setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener is set on both buttons, so callers tell them apart by the `which` argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The scroll offset is read from the live dialog view only while the track-info dialog is
     * showing; otherwise the value saved earlier is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(INFO_TITLE, trackInfoTitle);
        outState.putString(INFO_ALBUM, trackInfoAlbum);
        outState.putString(INFO_ARTIST, trackInfoArtist);
        outState.putString(INFO_YEAR, trackInfoYear);
        outState.putString(INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_PENDING, startProgressPending);
        outState.putBoolean(REFRESH_ACTION_SHOWING, needRefreshAction);
        outState.putBoolean(EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to load the saved playlist file; the manager answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
     */
    private void requestPlaylistLoad(long maxAgeLimit) {
        // Queue up a load request.
        Intent loadIntent = new Intent("com.welbera.terbaru.Audio493155.PlaylistManager.action.LOAD", null, this, Audio493155_PlaylistManager.class);
        loadIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493155_playlist.json");
        loadIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeLimit);
        startService(loadIntent);
    }

    // Fills the track info fields from a stream's metadata, or from the item alone when there is none.
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // The comparison is by reference against the shared empty instance, so only a real
        // metadata result builds the statistics text.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Song" give "Radio", two line separators,
            // then "Song". An empty song title leaves just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The listener statistics are joined line by line: online or offline status from
            // status != 0, then current and unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are always blanked on this path, so onPrepareDialog hides those
        // sections.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog switch to the handler so it
     * runs on the looper thread whichever thread delivered the result. Removing dialog 3 before
     * showing dialog 2 leaves only the info dialog open.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False whenever the cache service is unbound or the name is null or empty; otherwise the
     * service's cache path is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Moves the service onto the given playlist, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if the item at that index is
                    // still the item the service is playing.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            // Look for the saved item in the new playlist, then try by URI
                            currentTrackIndex = newPlaylist.indexOf(savedItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(savedItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Keep from changing its state
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Request code 50 must match the literal in onActivityResult. The positive button opens the
     * system write-settings screen for this package; negative or cancel clears the pending
     * request.
     */
    private void requestWriteSettingsThenApply(int type, int index) {
        final int WRITE_SETTINGS_REQUEST_CODE = 50;
        pendingPermissionType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welbera.terbaru"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, permission is checked again instead of trusting
        // resultCode. If granted, the flow goes on to the storage permission step with the stored
        // type and index.
        int WRITE_SETTINGS_REQUEST_CODE = 50;
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            boolean canWrite = canWriteSystemSettings();
            if (canWrite) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Like expansion, the playlist to save is passed through the manager's static slot before the
     * service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.welbera.terbaru.Audio493155.PlaylistManager.action.SAVE", null, this, Audio493155_PlaylistManager.class);
        saveIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493155_playlist.json");
        Audio493155_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem currentAudioItem = playlist.getItem(index);
            if (currentAudioItem != null) {
                contextMenu.setHeaderTitle(currentAudioItem.title);
                contextMenu.add(6, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. If an animation was requested
     * before the menu existed, it starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored preferences each time the menu opens:
     * shuffle off for SEQUENTIAL and on for anything else, repeat single or all, and repeat off
     * otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem defaultShuffleMenu = shuffleMenu.findItem(itemId);
                if (defaultShuffleMenu != null) {
                    defaultShuffleMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem defaultRepeatMenu = repeatMenu.findItem(itemId);
                if (defaultRepeatMenu != null) {
                    defaultRepeatMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave isHandled false, so they also reach the base class, whose result is then
     * returned. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The scroll position and player state are saved before the playlist is rebuilt from
            // the resource arrays.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylistFromFiles();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            // The service's now-playing text is preferred when a track is loaded, but not when it
            // equals the no_track placeholder. Otherwise the local playlist's current item is
            // used, and if both give nothing the app-name text is used.
            case R.id.share:
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                }
                boolean fallbackToAccentName = nowPlaying.length() == 0;
                if (fallbackToAccentName) {
                    nowPlaying = getString(R.string.listening_to, AppName.getName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                isHandled = true;
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
        }

        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return isHandled;
    }

    /**
     * These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
     * onPrepareDialog runs before every show. Id 2 is the track-info view and id 3 the
     * indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // trackinfo
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes
                        // dialog 3, so a late result cannot open the info dialog; with no task
                        // running it does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track Info
                // Each section (artist, album, year, statistics, description) shows its heading,
                // divider and text only when its value is non-empty, and is set to GONE otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title is shown as the track_has_no_title string.
                        String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    // Artist
                    View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistSep = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    String artist = this.trackInfoArtist;
                    if (artist != null && artist.length() > 0) {
                        if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                        if (artistSep != null) artistSep.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(artist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                        if (artistSep != null) artistSep.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    // Album
                    View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumSep = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    String album = this.trackInfoAlbum;
                    if (album != null && album.length() > 0) {
                        if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                        if (albumSep != null) albumSep.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(album);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                        if (albumSep != null) albumSep.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    // Year
                    View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearSep = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    String year = this.trackInfoYear;
                    if (year != null && year.length() > 0) {
                        if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                        if (yearSep != null) yearSep.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(year);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                        if (yearSep != null) yearSep.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSep = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcastInfo = this.trackInfoShoutcast;
                    if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
                        if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastSep != null) shoutcastSep.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(shoutcastInfo);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastSep != null) shoutcastSep.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionLabel = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSep = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    String description = this.trackInfoDescription;
                    if (description != null && description.length() > 0) {
                        if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionSep != null) descriptionSep.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(description);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would clamp to the old content height.
                            final ScrollView v = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (v != null) {
                                v.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        v.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                        if (descriptionSep != null) descriptionSep.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams get their metadata from MetadataLoadTask unless their URI is the one
            // that last failed, in which case the dialog opens with the item's own data. Other
            // items have their tags read from an asset file descriptor or from their URI.
            case 3: { // Getting track info...
                final AudioItem metadataItem = this.pendingTrackInfoItem;
                if (metadataItem != null) {
                    boolean liveStream = metadataItem.type.isLiveStream();
                    if (liveStream) {
                        if (this.hasNewHtml(metadataItem.uri)) {
                            this.pendingTrackInfoItem = metadataItem;
                            MetadataLoadTask.ResultListener infoCallback = new MetadataLoadTask.ResultListener() {
                                @Override
                                public void onLoaded(TrackMetadata info) {
                                    showTrackInfo(metadataItem, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Remember the page that failed so it isn't requested again
                                    lastBadHtml = metadataItem.uri;
                                    // Remembering the failed URI makes hasNewHtml skip the network
                                    // request the next time info is asked for on the same stream.
                                    showTrackInfo(metadataItem, TrackMetadata.empty());
                                }
                            };
                            MetadataLoadTask loadTask = new MetadataLoadTask(infoCallback);
                            this.trackInfoTask = loadTask;
                            loadTask.execute(metadataItem.uri);
                        } else {
                            this.showTrackInfo(metadataItem, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = metadataItem;
                        DialogCallback infoCallback = new DialogCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                TrackInfo tags = info;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = tags.title;
                                trackInfoAlbum = tags.album;
                                trackInfoArtist = tags.artist;
                                trackInfoYear = tags.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = metadataItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }

                            public void onTrackInfoError(Exception error) {
                                showTrackInfo(metadataItem, TrackMetadata.empty());
                            }
                        };
                        if (metadataItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
                            this.trackInfoTask = assetTask;
                            try {
                                String assetFileUri = metadataItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Asset tracks are found under the playlist folder when one is
                                // set. For example, folder "audio" and URI "a.mp3" give
                                // "audio/a.mp3"; with a null or empty folder the URI is used
                                // alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFileUri : assetFileUri;
                                assetTask.execute(this.getAssets().openFd(assetPath));
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            fillTrackInfo(metadataItem, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(infoCallback);
                            this.trackInfoTask = fetchTask;
                            fetchTask.execute(metadataItem.uri);
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * The list position and player state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Cancels any running info fetch so its callback finds no pending item, and puts the time text
     * back to visible before the views go away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its player state name and current index. commit writes them synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_POS, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binding here, with the START action and audio player type, pairs with the unbind in onStop.
     * Each receiver is registered only if it is not registered already, so onStart runs safely
     * more than once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.welbera.terbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbera.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.welbera.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welbera.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.welbera.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.welbera.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welbera.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The service is unbound
     * when a bind was even requested, all three receivers are unregistered, and the cached views
     * are dropped so the progress loop stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio493155_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleText = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from applyRingtoneWithPermission; on a
     * grant, the stored track index is applied as that sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, and even for codes
        // handled by the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When coming back to an expandable playlist, the manager's saved status decides the next
     * step: EXPANDED expands again, SAVED loads the file with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio493155_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylistFromFiles();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(ONE_DAY_MILLISECONDS);
            }
        }
    }

    /**
     * The view is looked up lazily, since the controls come from a ViewStub; this and the other
     * setters do nothing while the view is missing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the time view exists, and forces it visible so stopping mid-blink never
     * leaves it hidden.
     */
    void stopBlinking() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used on the Stopped broadcast to zero the seek bar and the elapsed-time text.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button only shows while this activity's playlist is the one playing
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The seek bar is looked up again every time because onStop sets it to null. When the service
     * holds this playlist, it is enabled with the track's duration and position. Otherwise every
     * control is reset to the idle "0:00" and no_track state.
     */
    private void refreshPlayerUi() {
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressBar == null) return;
        if (audioService != null && isCurrentPlaylistPlaying()) {
            this.progressBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                this.progressBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when no text is shown yet or the
                // placeholder is showing, so error messages set by the receiver stay.
                if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                String time;
                if (pos != -1) {
                    this.progressBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                } else {
                    this.progressBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                // A duration of -1 means none is known yet, so "0:00" is shown.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second update loop only while audio is actually playing.
                    this.progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                this.progressBar.setProgress(0);
            }
            // A new listener is installed on every refresh. Only drags by the user seek, and only
            // when this playlist is in the service; otherwise the time text follows the thumb but
            // playback is not moved.
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        this.progressBar.setEnabled(false);
        this.progressBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * True for any non-null URI except the one whose metadata last failed.
     */
    private boolean hasNewHtml(String htmlName) {
        return htmlName != null && !htmlName.equals(lastBadHtml);
    }

    /**
     * Every title change goes through here so statusText always matches what the view shows, even
     * while the view is missing.
     */
    private void setTrackTitleText(String nowPlaying) {
        statusText = nowPlaying;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(nowPlaying);
        }
    }

    /// Gets the user's preference for repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // If there are no stored preferences, pull from the current playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the
     * name, so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /// Gets the user's preference for shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // If there are no stored preferences, pull from the current playlist
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The local playlist is shuffled when shuffle is turned on. The service's playlist is shuffled
     * only if its order differs from the local one, so two lists that share an order are not
     * shuffled twice. The list is redrawn and the choice is stored.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist if we have no current playlist or the two
                // differ. Otherwise assume it's already shuffled.
                boolean currentIsDifferent = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (currentIsDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony present when the type is ringtone. Each failure shows its own toast;
     * otherwise the item, folder and type go to SetRingtoneService.
     */
    private void setAsRingtoneType(int index, int ringtoneType) {
        // Check external storage to see if it's available.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    boolean isStream = selectedItem.type.isLiveStream();
                    if (isStream) {
                        Toast.makeText(Audio493155.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean notStandardPhone = !hasTelephony();
                        if (notStandardPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio493155.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(Audio493155.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.welbera.terbaru.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.welbera.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.welbera.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio493155.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio493155.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio493155.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException. The callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Named, not per-activity, preferences, so any activity that opens the same name reads the
     * same shuffle and repeat choices.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.welbera.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        // Play gives the service this playlist and asks for its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next are sent to the service.
            // Otherwise only the local cursor moves and the list is redrawn, with no playback.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio493155.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio493155.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * -1 takes normalColor from the toolbar theme's primary text colour, and any other value is
     * used as is. activeColor is then derived from normalColor by ThemeUtils.getInactiveColor when
     * a toolbar theme exists, and stays equal to normalColor otherwise.
     */
    private void applyColorScheme(int scheme) {
        if (scheme == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            normalColor = scheme;
        }
        activeColor = normalColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), normalColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * A statusBarColor of -1 leaves the controls' background as it is; the colour scheme is always
     * applied again with the swatch colour.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatchColor) {

        if (statusBarColor != -1) {
            toolbarSwatchColor = statusBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColorScheme(swatchColor);
    }

    /**
     * Null or empty messages are ignored; one Toast object is created lazily and then reused.
     */
    private void showToast(String toastMessage) {
        if (toastMessage == null || toastMessage.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * SHUFFLE tints the indicator with normalColor; SEQUENTIAL and any other mode set the shuffle
     * drawable and tint it with activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) return;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only by tint, normalColor for ALL_TRACKS and activeColor for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) return;
        int primaryColor;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(primaryColor);
                repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Look for ads to load
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Used as the gate for nearly every playback UI update, so controls react only to the playlist
     * this activity owns.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds this activity's playlist
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) there is no separate write-settings grant, so writing is assumed
     * allowed.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE reports a
     * device without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is only recorded, and onCreateOptionsMenu starts it
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            // Started later, once the menu item exists
            pending = true;
        }
        startProgressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressPending = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The list scrolls to
     * the saved row, and auto-play runs when the service is bound and a start is pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493155));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int index = settings.getInt(LIST_POS, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start playback if the audio service is stopped, or paused on another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentIsPlaying = isCurrentPlaylistPlaying();
                boolean isServiceStopped = audioService.isStopped();
                // && binds tighter than ||, so a start is allowed when the service is stopped, or
                // when it is paused on a playlist other than this one.
                boolean isServiceReadyForSelectedPlaying = isServiceStopped || audioService.isPaused() && !currentIsPlaying;
                if (isServiceReadyForSelectedPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isNotCurrent = !isCurrentPlaylistPlaying();
                boolean isServiceStopped = audioService.isStopped();
                boolean shouldStartNewPlaylist = isServiceStopped || audioService.isPaused() && isNotCurrent;
                if (shouldStartNewPlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to start, the method returns here and autoPlayPending is left
                // unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    /// Plays the track at the index in the playlist through the AudioService.
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem currentAudioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentAudioItem = adapter.getItem(index);
        }
        if (currentAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi look it up again and fill it
            // with the service's now-playing text.
            trackTitleText = null;
            // If the service is not bound yet, the same PLAY intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    // BroadcastReceiver for receiving broadcast of audiocacheservice
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // BroadcastReceiver for receiving broadcast of audioservice
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only update the controls while this activity's playlist is the one playing
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.welbera.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welbera.terbaru.extra.STATE");
                intent.getIntExtra("com.welbera.terbaru.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlayerState constant's name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Preparing shows the pause button and zeroes progress; Stopped resets progress
                // and clears a real title; Playing refreshes every control; Paused shows the play
                // button and starts blinking. The list is redrawn after every state change.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared to "", but the no_track placeholder is left as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welbera.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.welbera.terbaru.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.welbera.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.welbera.terbaru.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if (!"com.welbera.terbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welbera.terbaru.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welbera.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // BroadcastReceiver for receiving broadcast of SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welbera.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welbera.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // BroadcastReceiver for receiving broadcasts from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the playlist while keeping the
            // current shuffle and repeat preferences; NOT_LOADED starts an expansion; ERROR stops
            // the spinner when the error came from expanding.
            String action = intent.getAction();
            if ("com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the new playlist only if it has none or already plays this one
                boolean isCurrentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Get the current settings so we don't lose them when creating new playlist object
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio493155_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // After a load, the playlist is saved again through the manager.
                    savePlaylist();
                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // If the audio is paused, start blinking
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays,
                // which ends in PLAYLIST_EXPANDED.
                expandPlaylistFromFiles();
            } else if ("com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio493155_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager produced no playlist.
                stopRefreshAnimation();
            } else if (!"com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welbera.terbaru.Audio493155.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Checks the cache entries of the playlist's items against the files in the cache,
    // starts queued downloads when automatic caching is allowed and updates the status
    // of the playing item.
    final class CacheSyncTask extends AsyncTask {
        Audio493155 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean uiReloadRequired = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Both flags are read once per pass. When offline, cacheFileExists is computed as
                // false whatever is on disk, so cached items lose their flag and DOWNLOADED items
                // go back to NONE.
                boolean online = ConnectionUtil.isConnected();
                boolean autoCache = ConnectionUtil.canAutoDownload();
                if (activity.audioService != null) {
                    boolean isNowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A blank item matches nothing when another playlist is playing
                    AudioItem itemNowPlaying = isNowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel in onStop ends a
                    // long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(itemNowPlaying);
                            if (activity.cacheService.isDownloaded(audioUri)) {
                                CacheItem currCacheItem = activity.cacheService.getCacheItem(audioUri);
                                if (currCacheItem.cached) {
                                    boolean cacheFileExists = online && activity.cacheFileExists(currCacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(audioUri, false);
                                        uiReloadRequired = true;
                                    }
                                } else if (currCacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Keep if cache file exists. Otherwise,
                                    // remove from cache queue.
                                    boolean cacheFileExists = online && activity.cacheFileExists(currCacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                    }
                                    uiReloadRequired = true;
                                }
                                CacheItem.Status cacheStatus = currCacheItem.status;
                                // Queued items start downloading only when automatic download is
                                // allowed and the item is cacheable and not a live stream.
                                if (autoCache && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownloadSimple(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!isNowPlaying || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(audioUri, CacheItem.Status.STOPPED);
                                    uiReloadRequired = true;
                                }
                            }

                            // Mirror the audio service's state on the playing item
                            if (isNowPlaying && isCurrentItem) {
                                // The playing item's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and otherwise
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.Status.PLAYING);
                                    }
                                    uiReloadRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioUri, CacheItem.Status.PAUSED);
                                    uiReloadRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the flags and statuses of downloaded items
                    // are checked against the files; no download is started and no playing status
                    // is touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.cacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = online && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(audioUri, false);
                                        uiReloadRequired = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Keep if cache file exists. Otherwise,
                                    // remove from cache queue.
                                    boolean cacheFileExists = online && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                    }
                                    uiReloadRequired = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(uiReloadRequired);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something, was not cancelled, and the
            // RecyclerView still exists.
            Boolean uiReloadRequired = (Boolean) result;

            if (!isCancelled() && uiReloadRequired && activity.recyclerView != null) {
                // Update the ui in case cache data changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
