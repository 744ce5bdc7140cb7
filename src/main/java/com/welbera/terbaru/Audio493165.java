/*
 * Shows an audio playlist in a RecyclerView under a transport bar and drives a bound AudioService
 * with started-service intents that carry a track index. The list is built from four resource
 * arrays or, when expandable, loaded or expanded by Audio493165_PlaylistManager. That manager
 * hands the list back through its static current playlist and announces it by local broadcast to
 * PlaylistManagerReceiver. AudioServiceReceiver applies the service's state, position and title
 * broadcasts, and progressUpdater polls the position each second during playback. Row context
 * menus open a track-info dialog, set ringtone sounds after a permission flow, or share; the
 * binding and receivers live from onStart to onStop.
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

public class Audio493165 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Shared by every instance through the static field; isParentReachable asks it whether the
     * parent screen can be reached, passing this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppName.getResId. Afterwards it is the id whose app
     * name becomes the share text when no track text is available, in both the toolbar share and
     * the row share.
     */
    int contentId = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The permission flow spans dialogs, the system settings screen and the permission callback,
     * so the request code is kept here between steps. -1 means no flow is pending; 1, 2 and 3 pick
     * ringtone, notification and alarm in requestRingtonePermission and
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the chosen row, not a RingtoneManager type:
     * onRequestPermissionsResult passes it to setRingtone as the track position. It is reset to -1
     * whenever a flow ends, is cancelled or is denied.
     */
    private int pendingRingtoneType = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt binds only
     * while this is false, and onStart checks it together with serviceStarting so that a second
     * bind is not requested.
     */
    private boolean serviceBound = false;
    /**
     * One Toast reused by showToast, so quick repeated taps on the shuffle or repeat buttons
     * replace the message text instead of each creating a new toast.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls, the labels, and the shuffle and repeat icons when their
     * mode is on. The starting value stays in effect unless applyThemeColors replaces it, which it
     * does from onCreate and again from onToolbarSwatchReady.
     */
    private int defaultIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off (SEQUENTIAL, OFF).
     * applyThemeColors first makes it equal to defaultIconColor and then, when the toolbar theme
     * attribute resolves, replaces it with ThemeUtils.getInactiveColor of that color.
     */
    private int activeIconColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when bindService is requested and cleared only in onStop. It lets onStop unbind a
     * connection that was requested but has not yet reported onServiceConnected, and keeps onStart
     * from binding again in the meantime.
     */
    private boolean serviceStarting = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the playlist goes through Audio493165_PlaylistManager instead of being built from
     * resources. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it, and it survives recreation through the saved-instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * Each of these flags gates both the context-menu entry added in onItemContextMenu and the
     * matching action in onContextItemSelected. shareVisible separately decides whether
     * onCreateOptionsMenu keeps the toolbar share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private MenuItem refreshItem;
    /**
     * When set, playback of track 0 starts at the first moment both a playlist and a bound service
     * are present, in refreshList or onServiceConnected. Either path clears it, and onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Remembers a spinner request made before the options menu existed, because showRefreshSpinner
     * needs refreshItem. onCreateOptionsMenu replays it, and the instance bundle keeps it so an
     * expansion still running after a rotation keeps its spinner.
     */
    private boolean progressWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private boolean blinkVisible = false;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;
    /**
     * Cleared when the cache service disconnects, so no status object outlives the connection it
     * came from.
     */
    private AudioCacheControl pendingCacheStatus;
    private CacheSyncTask cacheTask;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it for expandable
     * playlists, and onCreateOptionsMenu removes the item and clears refreshItem when it is false.
     */
    private boolean needRefreshAction;
    /**
     * Created while the activity is constructed, on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the elapsed-time label between visible and invisible, which makes it blink
     * while playback is paused. startBlinking starts the timer, and stopBlinking stops it and
     * forces the label visible again. A tick does nothing before the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int displayRotation = -1;
    /**
     * Row to start playing, taken from the launch-intent extra "AutoPlayTrack" (-1 when absent).
     * It is consumed once, by whichever of onServiceConnected or refreshList first sees both a
     * playlist and a bound service, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Track-info dialog state. These fields are written to the saved-instance bundle and read back
     * in onCreate, so an open dialog, its text and its scroll offset survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched; non-null means a fetch is pending. onSaveInstanceState
     * keeps it so that onCreate can treat the info as pending after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The background fetch started by onPrepareDialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    PlaylistExpandTask infoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value gets no new metadata
     * request and shows the dialog without metadata. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Content view of the TRACK_INFO dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position from here.
     */
    private View trackInfoView;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service out through serviceRef. The result may be null, so
            // every use below checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is known and before the playlists
            // are reconciled, so seek bar, buttons and title show what the service is already
            // doing. A paused service on this playlist also starts the time label blinking.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSamePlaylist this one, the activity takes the service's object so both work on one
            // current index and state. If the service holds nothing or an empty list, it is given
            // this one. A non-empty, different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    boolean same = playlist.isSamePlaylist(playingPlaylist);
                    if (same) {
                        // Assigning the reference rather than a copy means later index or mode
                        // changes made by either side act on the one shared object.
                        playlist = playingPlaylist;
                        // startPosition 0 and auto-resume off are set together here and in
                        // playTrackAt and the pause, stop and reset row actions, before the
                        // service is asked to act on the playlist.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A pending auto-play row wins over refreshPending. Both are cleared after one
                // attempt, so a later reconnection does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The mode icons are redrawn last because getSavedShuffleMode and getSavedRepeatMode
            // can fall back to the service's modes now that it is bound.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here; audioService itself is cleared in onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The connected cache service is first told which file to use as its current cache and
            // then given this activity's own cache file name to load; cacheServiceBound records
            // the connection.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio493165_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheStatus = null;
        }
    };

    /**
     * Yields "audio_event": "Audio" lower-cased, then the suffix appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on the seek bar's handler once a second and reschedules itself only while the service
     * reports isPlaying, so the loop ends at pause or stop and refreshPlaybackUi restarts it. A
     * position of -1 means none is known, and the label then shows 0:00. Once onStop clears
     * seekBar the runnable does nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a row. With a title, any of album, artist and year follow in
     * parentheses joined by ", ", then the uri when isWebLink. Without a title only the uri is
     * used. Example: title "Song", artist "Band", year "1999", no album and no link give "Song
     * (Band, 1999)". The content is always wrapped in the listening_to string; a null item gives
     * empty content.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String content = "";
        String trackName = audioItem != null ? audioItem.title : null;
        if (trackName != null && trackName.length() > 0) {
            String album = audioItem.album;
            String artistName = audioItem.artist;
            String publicationDate = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasPubDate = publicationDate != null && publicationDate.length() > 0;
            if (hasAlbum || hasArtist || hasPubDate) {
                trackName = trackName + " (";
                if (hasAlbum) {
                    trackName = trackName + album;
                    if (hasArtist) {
                        trackName = trackName + ", " + artistName;
                    }
                    if (hasPubDate) {
                        trackName = trackName + ", " + publicationDate;
                    }
                } else if (hasArtist) {
                    trackName = trackName + artistName;
                    if (hasPubDate) {
                        trackName = trackName + ", " + publicationDate;
                    }
                } else if (hasPubDate) {
                    trackName = trackName + publicationDate;
                }
                trackName = trackName + ")";
            }
            boolean hasLink = audioItem.isWebLink();
            if (hasLink) {
                if (trackName.length() > 0) {
                    trackName = trackName + " ";
                }
                content = trackName + audioItem.uri;
            } else {
                content = trackName;
            }
        } else {
            String uri = audioItem != null ? audioItem.uri : null;
            if (uri != null && uri.length() > 0) {
                content = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, content);
    }

    /**
     * A colorPrimary of -1 means no color was supplied: the primary text color of the toolbar
     * theme is used when that theme attribute resolves, otherwise defaultIconColor keeps its
     * value. activeIconColor starts as the same color and becomes ThemeUtils.getInactiveColor of
     * it when the theme resolves. Every control found is then tinted, and missing views are
     * skipped.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                defaultIconColor = textColor;
            }
        } else {
            defaultIconColor = colorPrimary;
        }
        activeIconColor = defaultIconColor;
        // The theme id is looked up again here because the first lookup only happens in the -1
        // branch.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), defaultIconColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(defaultIconColor);
        }
        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultIconColor);
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so the check
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as a phone. Otherwise the device has telephony unless its
     * phone type is 0, TelephonyManager.PHONE_TYPE_NONE. The result hides the ringtone entry and
     * refuses ringtone setting on devices without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return 0 != telephonyManager.getPhoneType();
    }

    /**
     * Maps the three RingtoneManager types used in this file to user-facing names for error
     * toasts. Any other value throws IllegalArgumentException, so callers must pass TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * First step of sound setting when the app cannot yet write system settings. The pending pair
     * is stored before the dialog so onActivityResult can resume. OK opens the system
     * write-settings screen for this package with request code 50; Cancel, any other button or a
     * dismissal resets the pair to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" scheme followed by the application id points the settings
                        // screen at this app's own switch.
                        intent.setData(Uri.parse("package:com.welbera.terbaru"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Second step: external-storage write permission. When it is already granted the sound is set
     * at once, with code 1, 2 or 3 picking ringtone, notification or alarm, and the pending pair
     * is cleared. Otherwise a rationale dialog or the system prompt is shown, and the pair stays
     * set for onRequestPermissionsResult.
     */
    private void requestRingtonePermission(final int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        boolean havePermission = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!havePermission) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE: {
                                // pendingRequestCode equals requestCode here because it was just
                                // stored; the grant arrives in onRequestPermissionsResult under
                                // that same code.
                                ActivityCompat.requestPermissions(Audio493165.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // ringtoneType carries the row position, while the RingtoneManager type comes from the
            // request code. Example: code 2 for row 5 calls setRingtone(5, TYPE_NOTIFICATION).
            switch (requestCode) {
                case 1: {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        AlertDialog permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Checks run in this order, each failure ending in its own toast: external storage mounted, a
     * playlist present, a valid row, not a live stream, and for TYPE_RINGTONE only, a device with
     * telephony. On success the item, the playlist folder and the type go to SetRingtoneService as
     * extras. Its outcome comes back as the RINGTONE_SET or ERROR broadcast that
     * SetRingtoneReceiver is registered for.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        AudioItem selectedItem = null;
        boolean mountedExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mountedExternalStorage) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    selectedItem = playlist.getItem(trackPosition);
                }
                if (selectedItem != null) {
                    // Live streams are refused for every sound type; the toast names the requested
                    // type through getRingtoneTypeName.
                    boolean isStreaming = selectedItem.type.isLiveStream();
                    if (isStreaming) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welbera.terbaru.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.welbera.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welbera.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when a service is bound and its playlist isSamePlaylist the local one. The
     * receivers, the seek bar, the play and pause buttons, and previous and next use it to decide
     * whether service state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent = false;
        if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.isSamePlaylist(audioServicePlaylist)) {
                playingCurrent = true;
            }
        }
        return playingCurrent;
    }

    /**
     * True only for a non-empty name whose path, as the cache service resolves it, exists on disk;
     * false while the cache service is not connected.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml. With lastBadHtml null every
     * non-null value counts as new, and a null value never does.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The label is looked up lazily and then cached, so calls made before the controls are
     * inflated simply do nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Fills the dialog fields for a track. Metadata that is not the very object
     * TrackMetadata.empty() returns (compared by reference) adds the song title under the item
     * title and builds a stream-status block of online state, listeners, peak, maximum and
     * bitrate. Artist, album and year are cleared here, so onPrepareDialog keeps those sections
     * hidden.
     */
    private void setTrackInfo(AudioItem mediaItem, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item "Radio" and song "Tune" give "Radio", a blank line, then "Tune"; an
            // empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? mediaItem.title + newLine + newLine + metadata.getSongTitle() : mediaItem.title;
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = mediaItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = mediaItem.description;
    }

    /**
     * Completion path for a fetch. infoTask and trackInfoItem are cleared at once, so a save made
     * in between does not record the fetch as still pending. The rest is posted to the main
     * thread: the progress dialog is discarded, the fields are filled, the scroll is reset to the
     * top and TRACK_INFO is shown, which runs onPrepareDialog to populate its views.
     */
    void showTrackInfo(final AudioItem mediaItem, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DialogId.GETTING_TRACK_INFO);
                    setTrackInfo(mediaItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                    isNewHtml(mediaItem.uri);
                }
            });
        }
    }

    /**
     * Stores in this activity's private preferences the first fully visible row (0 when the layout
     * manager reports -1), plus the playlist's player state and current index. refreshList reads
     * "listIndex" back to scroll there. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentItem == -1) {
                currentItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText keeps the shown text for the instance bundle and for the "no track" comparisons
     * in refreshPlaybackUi and AudioServiceReceiver.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Selects a row and asks the service to play it. The index is set first so the hand-over
     * carries it, and the row's item is read through the adapter; with no item or no service
     * nothing more happens. The play action and TRACK_INDEX extra go out through startService.
     * titleView is cleared so refreshPlaybackUi takes the new now-playing text. An unbound service
     * is bound first, and onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the controls from the service. When it plays this playlist the bar is enabled; once
     * a track is loaded the bar's range, title, elapsed and total times are set and polling
     * restarts while playing; then a seek listener is installed and the buttons are updated.
     * Otherwise everything resets to 0:00 and "no track", blinking stops and the list is redrawn.
     * Nothing happens when the seek bar is absent.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean prepared = audioService.isTrackLoaded();
                boolean isPlaying;
                if (prepared) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when nothing or the "no track" text is shown, so
                    // an error message or streamed title set by AudioServiceReceiver stays in
                    // place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String posStr;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTimeText(posStr);
                    int total = audioService.getDuration();
                    String totalStr;
                    if (total != -1) {
                        totalStr = TimeFormatter.format(total);
                    } else {
                        totalStr = "0:00";
                    }
                    setTotalTimeText(totalStr);
                    isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags made by the user act. The service seeks only when it plays
                        // this playlist, but the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the bar and label back to zero without touching buttons or title; AudioServiceReceiver
     * calls it when the service stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the enum
     * name under "REPEAT_MODE" in the named preferences file that getSavedRepeatMode reads. That
     * stored value, not the playlist field, drives later toggles and the menu checks. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it when switching to SHUFFLE, then on the
     * service's playlist, which is reshuffled only when its order differs from the local one
     * according to hasSameOrder. The list is then redrawn, the icon updated and the enum name
     * stored under "PLAYLIST_MODE" for getSavedShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equalContent = playlist != null && audioPlaylist.hasSameOrder(playlist);
                if (!equalContent) {
                    audioPlaylist.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which is keyed to this activity class and holds the list position and player
     * state.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.welbera.terbaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks Audio493165_PlaylistManager to load the saved JSON list, passing maxAgeMs as the
     * allowed age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent serviceIntent = new Intent("com.welbera.terbaru.Audio493165.PlaylistManager.action.LOAD", null, this, Audio493165_PlaylistManager.class);
        serviceIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493165_playlist.json");
        serviceIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(serviceIntent);
    }

    /**
     * Before onCreateOptionsMenu has set refreshItem the spinner cannot be shown, so
     * progressWhenReady is set and the menu shows it later. Otherwise the spinner replaces the
     * action and the flag is cleared.
     */
    private void showRefreshSpinner() {
        boolean waiting = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            waiting = false;
        }
        progressWhenReady = waiting;
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback to the
     * playlist, then the service, then SEQUENTIAL runs only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String shuffleModeValue = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
        }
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
     * Same scheme as getSavedShuffleMode, for "REPEAT_MODE" with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String repeatModeValue = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }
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
     * Attaches a PlaylistAdapter on the first call, otherwise swaps the playlist into the existing
     * adapter, then scrolls to the row savePlaybackState stored. A pending auto-play row or
     * refreshPending starts playback only if the service is stopped, or paused on another
     * playlist, so music running or paused on this list is not interrupted. The request is
     * consumed either way. Without a recycler view nothing happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter playlistAdapter = null;
        if (recyclerView.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493165);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist);
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                refreshPending = false;
            } else if (refreshPending) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist);
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode show the shuffle drawable in the off tint; SHUFFLE keeps
     * the current drawable and takes the on tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch ( shuffleMode ) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in the off tint, ONE_TRACK the repeat-one drawable, and
     * ALL_TRACKS the plain drawable; both on modes end in the on tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch ( repeatMode ) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Redraws both icons from the stored modes; called after the service binds and after each
     * playlist load or expansion.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * The list reaches the manager through its static current playlist, which must be set before
     * the service starts; the intent carries only the file name. The manager answers with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.welbera.terbaru.Audio493165.PlaylistManager.action.SAVE", null, this, Audio493165_PlaylistManager.class);
        serviceIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493165_playlist.json");
        Audio493165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts a full rebuild. An Expander with this list's key, AUTOMATIC mode and the stored
     * shuffle and repeat modes is built without tracks and registered as the manager's current
     * playlist. The intent carries the four resource array ids, the JSON file name and a request
     * to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.welbera.terbaru.Audio493165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493165_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = "Audio493165/playlist_927812_647135_493165";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio493165_PlaylistManager.setCurrentPlaylist(newPlaylist);
        serviceIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493165_track_files);
        serviceIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493165_track_titles);
        serviceIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493165_track_descriptions);
        serviceIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493165_track_types);
        serviceIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493165_playlist.json");
        serviceIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshSpinner();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Play hands the local playlist to the service and starts at its
     * current index, or 0 without a playlist; pause and stop only send their action. Previous and
     * next go to the service when it plays this playlist; otherwise they just move the local index
     * and redraw, so the highlighted row changes without sound. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", startPosition);
                intent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Sets up the screen, restores saved state, then obtains the playlist. While the manager is
     * already loading or expanding no new request is made, and the spinner is shown for an
     * expansion. Otherwise an expandable list is loaded from its saved file, and any other list is
     * built right away from the four resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493165_activity_title);
        int layoutId = R.id.music_controls;
        // The controls sit behind a ViewStub. With NO_ID as the inflated id the stub leaves the
        // inflated root's own id in place; the stub is hidden if inflation produced nothing.
        ViewStub stub = (ViewStub) findViewById(layoutId);
        if (stub != null) {
            layoutId = R.layout.music_controls;
            stub.setLayoutResource(layoutId);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter
        // contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (contentId == -1) {
            contentId = AppName.getResId(this);
        }
        // true when track info was shown or being fetched before the restart
        boolean trackInfoPending = false;
        // On recreation the dialog state, status title, spinner and refresh flags and the
        // expandable flag come back under the keys onSaveInstanceState wrote.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        boolean loadingOrExpanding = Audio493165_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493165_track_types, R.array.Audio493165_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The product is 86,400,000 ms. Either track-info flag forces 0 instead.
                long maxAge = 24 * 60 * 60 * 1000; // 1 day
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable comes straight from the resource arrays with the
                // same key and the stored modes, and refreshList shows it at once without the
                // manager.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.key = "Audio493165/playlist_927812_647135_493165";
                Playlist.Expander builtExpander = expander.withTracks(this, R.array.Audio493165_track_files, R.array.Audio493165_track_titles, R.array.Audio493165_track_descriptions, R.array.Audio493165_track_types);
                builtExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builtExpander.shuffleMode = getSavedShuffleMode();
                builtExpander.repeatMode = getSavedRepeatMode();
                builtExpander.ownerClassName = this.getClass().getName();
                playlist = builtExpander.build();
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept; on a fresh start with the manager busy
            // they are computed here, needRefreshAction taking the same value.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio493165_track_types, R.array.Audio493165_track_files);
            }
            boolean expanding = Audio493165_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation of the default display at creation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors for theme-derived colors; onToolbarSwatchReady repeats the call
        // with the real swatch.
        int primary = -1;
        applyThemeColors(primary);
    }

    /**
     * Builds the two managed dialogs by id. TRACK_INFO keeps its inflated view in trackInfoView
     * and clears showingTrackInfo on OK or cancel. GETTING_TRACK_INFO is an indeterminate progress
     * dialog whose fetch is started by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DialogId.TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DialogId.GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the row; removeDialog discards
                        // the managed dialog so the next showDialog builds and prepares it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container when the base class signals a delayed
        // ad load.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any fetch and the blinking and drops the service reference; unbinding is done in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Each pause records the list position and playback state and ends the window opened by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For TRACK_INFO it fills the title, or
     * track_has_no_title, and shows each of artist, album, year, stream status and description,
     * heading and rule included, only when its text is non-empty. For GETTING_TRACK_INFO it starts
     * the fetch for trackInfoItem, so each showing begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String titleShown = null;
        if (id == DialogId.TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleShown = getString(R.string.track_has_no_title);
                    boolean hasTitle = false;
                    if (trackInfoTitle != null) {
                        int titleLength = trackInfoTitle.length();
                        hasTitle = titleLength > 0;
                    }
                    if (hasTitle) {
                        titleShown = trackInfoTitle;
                    }
                    titleText.setText(titleShown);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post so it runs after the new
                        // description text has been laid out.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DialogId.GETTING_TRACK_INFO) {
            // Three fetch paths. A live stream gets MetadataLoadTask when isNewHtml calls its uri
            // new, otherwise the dialog shows without metadata. A bundled asset is opened from the
            // app's assets and read by AssetTrackInfoTask. Anything else goes to MetadataFetchTask
            // by uri. Each result returns through a listener or callback tied to this activity and
            // row.
            if (trackInfoItem != null) {
                AudioItem audioItem = trackInfoItem;
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    boolean needNewInfo = isNewHtml(audioItem.uri);
                    if (needNewInfo) {
                        trackInfoItem = audioItem;
                        Audio493165_MetadataListener loadListener = new Audio493165_MetadataListener(this, audioItem);
                        MetadataLoadTask metadataTask = new MetadataLoadTask(loadListener);
                        infoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    Audio493165_TrackInfoCallback callback = new Audio493165_TrackInfoCallback(this, audioItem);
                    boolean bundled = trackInfoItem.isAsset();
                    if (bundled) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String url = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder
                            // "sounds" with uri "a.mp3" opens "sounds/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(getAssets().openFd(url));
                        } catch (IOException iOException) {
                            iOException.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio493165_TrackInfoWithoutDetails(this, audioItem));
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no row to fetch, a failure runnable is posted so the progress dialog does
                // not stay up.
                handler.post(new Audio493165_TrackInfoFailure(this));
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout when the base class asks for one.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Menu actions. Refresh stores the list position and rebuilds the playlist. The shuffle items
     * apply the mode but report false, so the base class also receives them; the repeat items need
     * a playlist. Share text tries, in order: the service's now-playing text plus the uri for web
     * links when a track is loaded, then buildNowPlayingText for the playlist's current row, then
     * the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean didItem = true;
        int resId = menuItem.getItemId();

        if (resId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (resId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (resId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            didItem = false;
        } else if (resId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            didItem = false;
        } else if (resId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                didItem = false;
            }
        } else if (resId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                didItem = false;
            }
        } else if (resId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                didItem = false;
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.share) {
            String shareText = "";
            final int noId = R.string.no_track;
            if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlayingTitle = audioService.getNowPlayingText();
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                    String noTrackText = getString(noId);
                    // The "no track" placeholder is not shared, though the uri may still be
                    // appended below.
                    if (!nowPlayingTitle.equals(noTrackText)) {
                        shareText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebLink()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(audioItem);
            }
            if (shareText.length() == 0) {
                String contentTitle = AppName.getName(this, contentId);
                shareText = getString(R.string.listening_to, contentTitle);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        } else {
            didItem = false;
        }
        if (didItem) {
            return true;
        }

        // Unhandled items fall through to the base activity.
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }

        return false;
    }

    /**
     * Codes 1 to 3 are the sound requests from requestRingtonePermission: a grant sets the sound
     * for the stored row, while a denial or an empty result does nothing. Other codes go to the
     * base class. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When the activity comes back from stopped, an expandable list is refreshed according to the
     * manager's stored status: EXPANDED re-runs expansion and SAVED reloads from file with a
     * one-day age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio493165_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise that key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with the START action and PLAYER_TYPE 0 unless it is bound or binding,
     * registers the three local receivers at most once each, then refreshes the controls. Before
     * onServiceConnected this shows the no-track state, and the connection callback refreshes
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.welbera.terbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache task, unbinds even a binding still in progress, unregisters the
     * receivers, and drops the cached title and seek views, which refreshPlaybackUi and
     * setTitleText look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isProcessing = Audio493165_PlaylistManager.isSavingOrExpanding(this);
            if (!isProcessing) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A primary of -1 leaves the control bar background alone. The dark swatch is passed on in
     * every case, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the radio item matching each stored mode; OFF and any unlisted repeat mode check
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem shuffleModeHeader = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeHeader != null) {
            SubMenu shuffleSubMenu = shuffleModeHeader.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleSubItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
            case ONE_TRACK: {
                repeatItemId = R.id.repeat_mode_single;
                break;
            }
            case ALL_TRACKS: {
                repeatItemId = R.id.repeat_mode_all;
                break;
            }
        }
        MenuItem repeatModeHeader = menu.findItem(R.id.repeat_mode);
        if (repeatModeHeader != null) {
            SubMenu repeatSubMenu = repeatModeHeader.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatSubItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced into the toolbar with its icon when shareVisible, else removed. The
     * refresh item is kept only when needRefreshAction; keeping its reference lets
     * showRefreshSpinner work, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Request 50 is the return from the write-settings screen. resultCode is not consulted; the
     * permission is checked again directly. When granted with a request pending, the flow
     * continues with the storage permission; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id carries the list position and the group id picks the action. Groups 1, 2, 3, 4
     * and 6 match the entries added in onItemContextMenu. An item id of -1 is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean selected = false;
        int menuGroupId = menuItem.getGroupId();
        switch (menuGroupId) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the row before showDialog lets onPrepareDialog pick it up and
                        // start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DialogId.GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneAllowed) {
                    // Sound entries need write-settings access first and storage access second;
                    // each step stores the request code and row before prompting.
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                String contentTitle = AppName.getName(this, contentId);
                                shareText = getString(R.string.listening_to, contentTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownloadSimple(audioItem.uri);
                        } else {
                            // Without a connection to the cache service the download is requested
                            // as a started-service command with AUTOPLAY false.
                            Intent cacheIntent = new Intent("com.welbera.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.welbera.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download then play: the play intent for this row, with index, playlist
                        // id, manager prefix and title, is wrapped in a PendingIntent together
                        // with a PendingIntent that reloads the saved playlist, and given to the
                        // cache service to fire after the download. Fresh request codes from
                        // IdGenerator keep these PendingIntents distinct from earlier ones.
                        int random = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.welbera.terbaru.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.welbera.terbaru.extra.PLAYLIST_ID", playlist.id);
                        }
                        String preferencePrefix = Audio493165_PlaylistManager.getPreferencePrefix();
                        playIntent.putExtra("com.welbera.terbaru.extra.PLAYLIST_MANAGER_PREFIX", preferencePrefix);
                        boolean isTitled = title != null && !title.isEmpty();
                        if (isTitled) {
                            playIntent.putExtra("com.welbera.terbaru.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio493165_PlaylistManager.createLoadIntent(this, "Audio493165_playlist.json");
                        PendingIntent loaderPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.welbera.terbaru.extra.PLAYLIST_LOAD_INTENT", loaderPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, random, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.welbera.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            selected = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(position);
                selected = true;
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the service's current track on this
                // playlist; for any other row the entry does nothing.
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean itemRemoved = false;
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    // Resetting progress seeks the current track to 0; for any row, the progress
                    // stored in the cache is set to 0, which needs the cache service. The list is
                    // redrawn when either happened.
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        itemRemoved = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            itemRemoved = true;
                        }
                    }
                    if (itemRemoved) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        if (selected) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Adds entries whose group id names the action and whose item id is the row position. Info
     * appears only for a non-null item, and ringtone also needs telephony. An invalid row or a
     * missing playlist adds no entries.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Ids for the managed dialogs, shared by showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    interface DialogId {
        int TRACK_INFO = 2;
        int GETTING_TRACK_INFO = 3;
    }

    /**
     * Receives the manager's answers. LOADED and EXPANDED both install the manager's current
     * playlist with the stored modes, adopt it into the service, redraw list and icons, and point
     * the service at it when it was on the old list or had none. LOADED also saves the list and
     * refreshes the playback controls, while EXPANDED hides the spinner. NOT_LOADED falls back to
     * expansion, and among ERROR statuses only ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced below, so it compares the service
                // against the previous local list. It is true when the service is bound and either
                // holds no list or holds one isSamePlaylist the old local list. Only then is the service
                // moved to the new list.
                boolean foundCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences rather than from the loaded list, so the user's
                // latest choice overrides whatever the list carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio493165_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (foundCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean foundCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio493165_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (foundCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welbera.terbaru.Audio493165.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status name is not a
                    // PlaylistStatus constant.
                    PlaylistStatus pss = PlaylistStatus.valueOf(status);
                    switch (pss) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default: {
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. This is a no-op when the service
     * is unbound or the list is null. If the service is playing some other list, one that neither
     * matches the old local list nor isSamePlaylist the new one, the method returns without touching it.
     * Otherwise the new list's current index is moved to the track the service is really on, the
     * service's player state is copied over, and the service switches to the new list.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.validateState();
            // When the service's list matches the old local list no reindexing is done, and only
            // the state is copied below.
            if (!audioServicePlaylist.matches(playlist)) {
                if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own index is tried first; if it is -1 or points at another item
                // than the one playing, the new list is searched for the playing item, then for
                // its uri. Example: the service is on row 3 but its item sits at row 5 of the new
                // list, so row 5 becomes current. An index that stays -1 is not applied.
                int pos = audioServicePlaylist.getCurrentIndex();
                if (pos == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        pos = newPlaylist.indexOf(currentItem);
                        if (pos == -1) {
                            pos = newPlaylist.indexOf(currentItem.uri);
                        }
                    } else {
                        pos = -1;
                    }
                }
                if (newPlaylist.isValidIndex(pos)) {
                    newPlaylist.setCurrentIndex(pos);
                }
            }
            // Reached for matching lists and same-playlist lists alike, so the new list carries
            // the service's playing, paused or stopped state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Applies service broadcasts to the controls, dropping every one of them unless the service
     * plays this playlist, so playback started from another screen leaves this one unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!playingCurrentPlaylist) {
                return;
            }

            if ("com.welbera.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welbera.terbaru.extra.STATE");
                intent.getIntExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {
                    // Stopped zeroes the progress, shows play and stops blinking; a title other
                    // than "no track" is blanked.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // refreshPlaybackUi restarts the one-second polling for the new playback.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // Preparing already shows the pause button and a zeroed position, and puts the
                    // service's now-playing text in the title.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                // Each state change redraws the rows so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welbera.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welbera.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.welbera.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows "no track". When the service is stopped and the title shows
                // something other than "no track", the title is blanked instead of taking the new
                // text.
                String trackName = intent.getStringExtra("com.welbera.terbaru.extra.NOW_PLAYING_TEXT");
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }
                setTitleText(trackName);
            } else if ("com.welbera.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welbera.terbaru.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welbera.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welbera.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welbera.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing this playlist, play
     * otherwise. Each button is looked up lazily if not yet cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentList = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forcing the label visible matters because the timer may stop while the label is in its
     * hidden phase.
     */
    void stopBlinking() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493165_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player, returning whether anything changed; onPostExecute then redraws the list unless
     * cancelled. It reads fields through activity, which must be set before execute, and checks
     * isCancelled before each row.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio493165 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean didSomething = false;
            // Without a playlist or a connected cache service nothing is done, and false leaves
            // the list as it is.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean hasConnection = ConnectionUtil.isConnected();
                boolean onWifi = ConnectionUtil.canAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is used as the current item, and
                    // isCurrentPlaylist then also blocks the playback marks below.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    for (int position = 0; position < max && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(trackUri)) {
                                CacheItem cachedItem = activity.cacheService.getCacheItem(trackUri);
                                // A kept item loses its cached flag when the device is offline or
                                // its cached file no longer exists.
                                if (cachedItem.cached) {
                                    if (!(hasConnection && activity.isCachedFileAvailable(cachedItem.fileName))) {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                        didSomething = true;
                                    }
                                } else if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (hasConnection && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
                                    }
                                    didSomething = true;
                                }
                                CacheItem.Status cacheState = cachedItem.status;
                                // Queued items start downloading only when
                                // ConnectionUtil.canAutoDownload allows it. A PLAYING or STREAMING
                                // mark on an item that is not the player's current one becomes
                                // STOPPED.
                                if (onWifi && cacheState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownloadSimple(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !sameItem)) {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.Status.STOPPED);
                                    didSomething = true;
                                }
                            }
                            // The player's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other player state it is
                            // left unmarked.
                            if (isCurrentPlaylist && sameItem) {
                                CacheItem.Status playState;
                                if (activity.audioService.isPlaying()) {
                                    playState = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(trackUri, playState);
                                didSomething = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached and DOWNLOADED bookkeeping runs: no
                    // playback marks and no downloads.
                    int max = activity.playlist.size();
                    for (int position = 0; position < max && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(trackUri)) {
                                CacheItem cachedItem = activity.cacheService.getCacheItem(trackUri);
                                if (cachedItem.cached) {
                                    if (hasConnection && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(trackUri, false);
                                } else {
                                    if (cachedItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasConnection && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
                                    }
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            return didSomething;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boolean from doInBackground arrives boxed as a Boolean.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
