/*
 * An Android activity that lists one fixed audio playlist in a RecyclerView above a play, pause,
 * seek and shuffle/repeat control strip, and drives a bound AudioService through start intents. On
 * creation it either asks the Audio493151_PlaylistManager service to load or expand the playlist
 * from string-array resources, or builds the playlist directly. The manager's results return as
 * local broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and hands it to the
 * audio service. Playback changes arrive on AudioServiceReceiver and refresh the seek bar, time
 * labels, buttons and paused-time blink. Receivers and the service binding are set up in onStart
 * and torn down in onStop.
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
 * Acts as the click listener for the control buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter, which receives this activity in all three roles when refreshList
 * creates the adapter.
 */
public class Audio493151
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;
    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart, so they hear only
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; savePlaybackState reads the first fully visible row from it and
     * refreshList scrolls it back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced as a whole by the PlaylistManagerReceiver results, by the direct build in onCreate,
     * or by the service's own instance in onServiceConnected; it is null until one of these runs,
     * so callers check it first.
     */
    private Playlist playlist;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio493151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * An accentColor of -1 means no swatch colour arrived, so toolbarColor and the control strip
     * background are left as they were; the background value is still passed on, and
     * applyThemeColors treats -1 as a request to use the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int backgroundArgb)
    {
        if (accentColor != -1)
        {
            toolbarColor = accentColor;

            // The control strip is looked up each time because it comes from the ViewStub inflated
            // in onCreate and can be absent.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(backgroundArgb);
    }

    /**
     * Builds the share text for one item: the title, then any non-empty artist, album and year
     * fields joined with ", " in parentheses, then the URI for web links. For title "Song", artist
     * "A", empty album and year "1999" the inner text is "Song (A, 1999)". With no title the URI
     * alone is used. The result is always the listening_to resource formatted with that text, even
     * when the text is empty or the item is null.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String artistName = "";
            String performerName = "";
            String conductorName = "";

            // Only a non-empty title opens the detailed form; without one, none of the artist,
            // album or year fields are consulted.
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                nowPlayingText = title;

                artistName = audioItem.artist;
                performerName = audioItem.album;
                conductorName = audioItem.year;

                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasPerformer = ((performerName != null) && (performerName.length() > 0));
                boolean hasConductor = ((conductorName != null) && (conductorName.length() > 0));

                // The branches below put a ", " only between fields that are present, so no
                // leading or doubled separator appears when artist or album is missing.
                if (hasArtist || hasPerformer || hasConductor)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artistName;
                        if (hasPerformer)
                        {
                            nowPlayingText += ", " + performerName;
                        }
                        if (hasConductor)
                        {
                            nowPlayingText += ", " + conductorName;
                        }
                    }
                    else if (hasPerformer)
                    {
                        nowPlayingText += performerName;
                        if (hasConductor)
                        {
                            nowPlayingText += ", " + conductorName;
                        }
                    }
                    else if (hasConductor)
                    {
                        nowPlayingText += conductorName;
                    }
                    nowPlayingText += ")";
                }

                // Web links append their address after a space, so a shared message carries a
                // usable link alongside the description.
                if (audioItem.isWebLink())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            }
            else
            {
                String address = audioItem.uri;
                if ((address != null) && (address.length() > 0))
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The listening_to resource takes the built text as its single format argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with this activity and the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activities are listed in the activity_000_classes string-array resource
        // rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl pendingTask;
    /**
     * Compared by isNewHtml to decide whether a live stream's metadata should be fetched; saved
     * under "LastBad7Html" in onSaveInstanceState and read back in onCreate. It is volatile
     * because fetch callbacks can run off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate from Playlist.isExpandable; it decides whether the playlist goes through the
     * manager's load and expand services, whether onStop saves it, and whether onRestart rechecks
     * the manager status.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected plays track 0 if the service is idle and then
     * clears it; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Starts at -1 and is set from the default display's rotation in onCreate.
     */
    private int rotation = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open; the dialog's OK button and cancel listener clear
     * it, and it is saved and restored across recreation together with the texts below.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for the track info dialog and filled each time onPrepareDialog
     * runs; onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, and cleared when showTrackInfo runs or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    PlaylistExpandTask trackInfoTask;
    /**
     * Each trackInfo string fills one section of the track info dialog; onPrepareDialog hides a
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured on save and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * Stays -1 until onCreate resolves the application name resource; the share actions use it as
     * the fallback text.
     */
    int appNameId = -1;
    private int toolbarColor;

    /**
     * Ids passed to showDialog and removeDialog for the managed track info dialog and its loading
     * dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * These ids go into menu items as group ids while the row position goes in as the item id;
     * onItemContextMenu adds groups 1, 2, 3, 4 and 6, and onContextItemSelected switches on every
     * group listed here.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHING = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 19;

    /**
     * Used both as permission request codes and as the stored pendingRequestCode;
     * REQUEST_WRITE_SETTINGS is the activity-result code for the system settings screen and lies
     * outside 1 to 3 so the two callbacks cannot be confused.
     */
    private static final int REQUEST_WRITE_AUDIO = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Remember which sound type and which row a request was for while a permission dialog or the
     * settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * Without it the request is stored in the pending fields and either a rationale dialog or the
     * system prompt is shown; the answer returns through onRequestPermissionsResult. With
     * permission the matching RingtoneManager type is used straight away and the pending fields
     * are cleared.
     */
    private void requestSetSound(int requestCode, int trackIndex)
    {
        // Stored first because every path below, including the asynchronous permission result,
        // reads the pending fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here after an earlier refusal, so the user is told why
            // before being asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which still equals requestCode unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio493151.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // A refusal or any other button drops the pending request, so a later
                            // permission result has nothing to act on.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Dismissing the dialog by back or an outside tap counts as a refusal.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // No rationale needed, so the system prompt is shown directly with the sound type
                // as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            // Returns without clearing the pending fields; onRequestPermissionsResult clears them
            // after acting.
            return;
        }

        // Request codes other than the three sound types fall through without effect, but the
        // pending fields are still cleared below.
        switch (requestCode)
        {
            case REQUEST_WRITE_AUDIO:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_NOTIFICATION:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_ALARM:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to grant system-settings write access for this app. A confirmation leads to
     * the system screen, whose result arrives in onActivityResult with REQUEST_WRITE_SETTINGS;
     * that callback resumes through requestSetSound, which may then also ask for storage
     * permission.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is the value of
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI narrows the settings screen to this application's entry.
                        intent.setData(Uri.parse("package:com.welbera.terbaru"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; maxAge is in milliseconds
     * and onCreate passes either 86400000 (24 hours) or 0. The service answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.welbera.terbaru.Audio493151.PlaylistManager.action.LOAD", null,
                this, Audio493151_PlaylistManager.class);
        loadIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493151_playlist.json");
        loadIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the answer is true;
     * from API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Fills the dialog fields from the item and fetched stream metadata. With metadata and song
     * title "Live Now", the title becomes the item title, two line breaks, then "Live Now"; the
     * metadata block lists status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Without metadata only the title and description are set. Artist, album and year
     * are always emptied, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info)
    {
        String meta;
        // An identity comparison: only the exact object returned by TrackMetadata.empty() takes
        // the plain branch.
        if ((info != null) && (info != TrackMetadata.empty()))
        {
            String nl = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            String status = getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            meta = status + nl +
                    currentListeners + nl +
                    peakListeners + nl +
                    maxListeners + nl +
                    bitrate;
        }
        else
        {
            trackInfoTitle = item.title;
            meta = "";
        }

        trackInfoShoutcast = meta;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Fetch callbacks can call this off the main thread, so the dialog work is posted to the
     * handler created with the activity. Clearing the task and item first means a later cancel or
     * save does not treat the finished fetch as still running.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The loading dialog is removed, not just dismissed, so the next showDialog
                    // for it rebuilds it and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    setTrackInfo(item, info);
                    // A fresh result always opens at the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, so callers
     * handle OK, Cancel and dismissal in one place.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    /**
     * The view is looked up lazily because it lives in the control strip inflated from a ViewStub;
     * a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText keeps the text even when the view is missing; other methods compare it with the
     * no_track string and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns true for any non-null address that differs from lastBadHtml; with lastBadHtml still
     * null every non-null address counts as new.
     */
    private boolean isNewHtml(String html)
    {
        boolean newHtml = false;

        if ((html != null) && !html.equals(lastBadHtml))
        {
            newHtml = true;
        }

        return newHtml;
    }

    /**
     * Only true when the cache service is connected and the non-empty file name resolves to an
     * existing file under its cache path; CacheSyncTask calls this from its worker thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of one still showing
     * instead of queueing behind it.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. A playing service counts only if it plays this
     * activity's playlist, so playback of another list leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 takes the primary text colour of the toolbar theme, if the theme attribute is
     * set; otherwise the given colour becomes activeColor. inactiveColor is then derived from
     * activeColor through the toolbar theme. Buttons and time labels get the active colour, while
     * the shuffle and repeat indicators start inactive until updateModeIcons recolours them.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // Without a swatch color, take the text color of the toolbar theme.
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            activeColor = color;
        }

        // Starts equal to activeColor so it still has a value when no toolbar theme attribute
        // exists.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null)
        {
            trackView.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Treats a missing TelephonyManager as a phone; only a reported PHONE_TYPE_NONE counts as
     * having no phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without phone
     * service; the first failure shows a toast naming the problem. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends in the could-not-get-item toast
                // instead of an exception.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welbera.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welbera.terbaru.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.welbera.terbaru.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Puts the current playlist into the list and handles any pending auto-play. The first call
     * creates the adapter; later calls only swap its playlist so the scroll state survives. The
     * saved "listIndex" row is restored, then a requested track, or track 0 when autoPlayPending,
     * starts only if the service is stopped, or paused on a different playlist. A paused service
     * on this playlist is left alone and the request is dropped.
     */
    private void refreshList()
    {
        // Called from onCreate and from broadcast handlers; without the recycler there is nothing
        // to fill.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio493151);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // With no playlist or no bound service yet, autoPlayTrackIndex is kept so
        // onServiceConnected can play it later.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }

                // Cleared whether or not playback started, so a later refresh never replays the
                // intent's track.
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Both outcomes open the dialog: a loaded result shows its metadata and an error shows the
     * empty metadata, so the loading dialog never stays up after a finished fetch.
     */
    private class MetadataResultListener implements MetadataLoadTask.ResultListener
    {
        private final AudioItem item;

        MetadataResultListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onLoaded(TrackMetadata result)
        {
            showTrackInfo(item, result);
        }
        public void onError(String url, int errorCode) { showTrackInfo(item, TrackMetadata.empty()); }
    }

    /**
     * Whatever TrackInfo arrives, the dialog opens with empty metadata, showing only the item's
     * own title and description.
     */
    private class AssetResultListener implements DialogCallback
    {
        private final AudioItem item;

        AssetResultListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo result)
        {
            TrackMetadata metadata = TrackMetadata.empty();
            showTrackInfo(item, metadata);
        }
    }

    /**
     * Posted when the loading dialog is prepared with no item, so the dialog closes once the
     * current show call has returned.
     */
    private class TrackInfoNoItemRunnable implements Runnable
    {
        @Override
        public void run()
        {
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        }
    }

    /**
     * Posted when opening an asset fails, so the dialog still opens with the item's title and
     * description.
     */
    private class TrackInfoFailedRunnable implements Runnable
    {
        private final AudioItem item;

        TrackInfoFailedRunnable(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void run()
        {
            showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Stores the list scroll row in this activity's own preferences, plus the player state name
     * and current index when a playlist exists. A list with no fully visible row stores 0. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the seek bar and elapsed time once a second while the service plays; it reschedules
     * itself only while isPlaying is true, so pausing or stopping ends the chain after one more
     * run. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; most controls act on the service only under this condition.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Brings the whole control strip in line with the service. The seek bar is looked up again
     * each time because onStop clears it. When the service plays this playlist the bar is enabled,
     * sized to the track duration and positioned, with a listener that seeks on user drags.
     * Otherwise everything resets to "0:00", the title shows no_track, the blink stops and the
     * list is redrawn.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is cached, none was set, or it reads
                    // no_track, so text set by a broadcast, such as an error message, is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total time.
                    int millis = audioService.getDuration();
                    String totalTime = (millis != -1) ? TimeFormatter.format(millis) : "0:00";
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser)
                    {
                        // Only user drags are acted on, which keeps the progress updates from
                        // feeding back into seekTo.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // The label follows the thumb even when the service plays another
                            // list, though no seek is sent then.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarView)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarView)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // recyclerView comes from onCreate and is assumed present here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the bar and elapsed time back to zero, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and onSaveInstanceState saves it.
     */
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable; it decides whether the options menu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;

    /**
     * With the menu item present the spinner replaces it at once and the pending flag is cleared;
     * without it the flag is set for onCreateOptionsMenu to act on.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    /**
     * Clearing the action view puts the plain refresh icon back; the pending flag is cleared
     * either way.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        progressRunning = false;
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A playlist built from the
     * key and current modes, without the withTracks call used in onCreate, is handed to the
     * manager first; the intent then carries the four array resource ids, the file name and a
     * save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED or ERROR, and both
     * paths hide the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.welbera.terbaru.Audio493151.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio493151_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        // The same key is used by the direct build in onCreate.
        expander.key = "Audio493151/playlist_927812_647135_493151";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493151_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493151_track_files);
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493151_track_titles);
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493151_track_descriptions);
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493151_track_types);
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME",
                "Audio493151_playlist.json");
        expandIntent.putExtra("com.welbera.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshSpinner();
    }

    /**
     * The intent carries only the file name, so the playlist itself is passed through the
     * manager's static current-playlist slot before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.welbera.terbaru.Audio493151.PlaylistManager.action.SAVE", null,
                this, Audio493151_PlaylistManager.class);
        intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493151_playlist.json");

        Audio493151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the track the service has selected.
    private void syncServicePlaylist(Playlist target)
    {
        // Nothing happens without a service or a target playlist.
        if ((audioService != null) && (target != null))
        {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null)
            {
                Playlist.validateState();
                // When the service's playlist already matches, the index search is skipped and
                // only the player state is copied.
                if (!activePlaylist.matches(playlist))
                {
                    // A service playing a different playlist is left untouched, and the target is
                    // not handed over.
                    if (!activePlaylist.isSamePlaylist(target))
                    {
                        return;
                    }

                    // The service's own index is trusted only if its item is the one the service
                    // reports as current; otherwise the current item is looked up in the target,
                    // first as an item, then by URI. For example, if the service is on index 3 but
                    // its current item now sits at index 5 of the target, the target is moved to
                    // 5.
                    int index = activePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = target.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = target.indexOf(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 from a failed search leaves the target's selection unchanged.
                    if (target.isValidIndex(index))
                    {
                        target.setCurrentIndex(index);
                    }
                }

                target.playerState = audioService.getState();
            }

            audioService.setPlaylist(target);
            // Starting position 0 means the next play begins at the start of the track.
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The fallback chain runs only when getPrefs
     * returns null; otherwise the stored name or OFF is used. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores the name
     * under "REPEAT_MODE" and shows the message if it is non-empty; the options menu passes null
     * to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same scheme as getRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A named preferences file for the playback modes, separate from the activity-private
     * preferences savePlaybackState writes the scroll row and player state to.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.welbera.terbaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's playlist. The service's playlist gets the new
     * mode too, and is shuffled only when it is not already in the same order as the activity's,
     * so a playlist the service shares with this activity is not shuffled twice. The list is
     * redrawn, the indicator updated and the name stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Switching back to SEQUENTIAL only changes the mode field; no reordering happens
                // here.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Reads both modes from preferences, so the icons follow the stored values rather than the
     * playlist fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Ignores every action unless the service plays this activity's playlist, so another list's
     * playback leaves these controls alone. STATE_CHANGED updates buttons, seek bar, title and
     * blink per state and then redraws the rows; the other actions update the position, the title
     * text, or show an error in the title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.welbera.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.welbera.terbaru.extra.STATE");
                intent.getIntExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlayerState name.
                AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);

                switch (playbackState)
                {
                    // Preparing shows the pause button and a zeroed bar at once, before the track
                    // has loaded.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // On stop the title is blanked unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh so duration, position and the progress
                        // updater start.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused starts the blink of the elapsed time.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playing indicator
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welbera.terbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.welbera.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.welbera.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. When the service is stopped and the title does
                // not already read no_track, the text is replaced by an empty one; so "Song"
                // arriving after a stop, while "Song" is shown, blanks the title.
                String nowPlayingText = intent.getStringExtra("com.welbera.terbaru.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.welbera.terbaru.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.welbera.terbaru.broadcast.ERROR".equals(action))
            {
                // The error text takes the title's place and statusText, so updatePlayerUi will
                // not overwrite it while it differs from no_track.
                String errorMessage = intent.getStringExtra("com.welbera.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both actions are matched here
     * with no further steps.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.welbera.terbaru.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * reapply the stored modes, sync it into the service, refresh the list and icons, and give it
     * to the service when the service was idle or on the previous playlist. LOADED also saves it
     * and refreshes the control strip; NOT_LOADED falls back to expanding; EXPANDED and an
     * ERROR_EXPANDING status hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the previous playlist; a service with no playlist counts as playing this
                // one.
                boolean playingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the old playlist in place and skips everything below.
                Playlist loaded = Audio493151_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The stored modes win over whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    // Writes the playlist, with the modes just applied, back through the manager.
                    savePlaylist();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be read, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio493151_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden whether or not a playlist came back.
                hideRefreshSpinner();
            }
            else if ("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string must be a PlaylistStatus constant name. valueOf throws on any
                // other value.
                String status = intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING causes a visible change, since it ends a spinner
                    // started by expandPlaylist.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Switches for the share, ringtone, notification and alarm entries; shareActionEnabled
     * controls the toolbar share button.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * Both colours are replaced by applyThemeColors at the end of onCreate.
     */
    private int inactiveColor = -536870913;
    private int activeColor = -536870913;

    /**
     * Shows share as an always-visible toolbar action with its icon. The refresh item is kept only
     * when needRefreshAction is set; then it is remembered so the spinner can be shown on it, and
     * a spinner request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshSpinner();
        }
        else
        {
            // Clearing the reference stops showRefreshSpinner from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored modes each time the menu opens: SEQUENTIAL
     * maps to shuffle off and anything else to on, and any repeat mode other than ALL_TRACKS or
     * ONE_TRACK ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeSubMenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatModeSubMenu = repeatItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatModeSubMenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to the superclass. Refresh saves the scroll row before rebuilding
     * the playlist; the repeat items act only with a playlist; the shuffle items change the mode
     * but still pass the event to the superclass; stop sends the service its stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                // Share text: with a loaded track it is the service's now-playing text in
                // listening_to form, unless that text reads no_track, followed by the URI for web
                // links. Otherwise it is the text for the playlist's current item. If both give
                // nothing, it becomes listening_to with the application name.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.isTrackLoaded())
                {
                    String s = audioService.getNowPlayingText();
                    if ((s != null) && (s.length() > 0) &&
                            !s.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, s);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebLink())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                            AppName.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // When nothing handled the item here, the result is whatever the superclass returns.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs before each show.
     * The track info dialog clears showingTrackInfo on OK or cancel. The loading dialog is
     * indeterminate and, when cancelled, cancels the running fetch, forgets the item and removes
     * itself so the next show builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        ProgressDialog progressDialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // A cancel with no running task leaves the dialog object in place.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            Audio493151.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the dialog before each show. For track info, the title falls back to
     * track_has_no_title, and each of the artist, album, year, metadata and description sections,
     * with its heading and divider line, appears only when its text is non-empty. For the loading
     * dialog, the fetch for pendingTrackInfoItem starts here, so showing that dialog is what
     * starts the request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView titleText;
        View separator;
        TextView dataText;
        ScrollView scrollView;

        if (id == DIALOG_TRACK_INFO)
        {
            // The dialog is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && (trackInfoView != null))
            {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String nowPlaying = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(nowPlaying);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                separator = trackInfoView.findViewById(R.id.artist_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (dataText != null)
                    {
                        dataText.setText(trackInfoArtist);
                        dataText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }

                    if (dataText != null)
                    {
                        dataText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (dataText != null)
                    {
                        dataText.setText(trackInfoAlbum);
                        dataText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }

                    if (dataText != null)
                    {
                        dataText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (dataText != null)
                    {
                        dataText.setText(trackInfoYear);
                        dataText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }

                    if (dataText != null)
                    {
                        dataText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (dataText != null)
                    {
                        dataText.setText(trackInfoShoutcast);
                        dataText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }

                    if (dataText != null)
                    {
                        dataText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (dataText != null)
                    {
                        dataText.setText(trackInfoDescription);
                        dataText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the text has a height
                        // to scroll within.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView finalScrollView = scrollView;
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }

                    if (dataText != null)
                    {
                        dataText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Files that are not live streams are read for track info; live streams get their
                // metadata fetched from the stream address.
                if (!item.type.isLiveStream())
                {
                    pendingTrackInfoItem = item;

                    // Both non-live paths use this listener, so either fetch ends in
                    // showTrackInfo.
                    AssetResultListener resultListener = new AssetResultListener(item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask arTask = new AssetTrackInfoTask(resultListener);
                        trackInfoTask = arTask;

                        try
                        {
                            String assetName = item.uri;
                            String currentFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder "music" and URI
                            // "a.mp3" open the asset "music/a.mp3".
                            if ((currentFolder != null) && !"".equals(currentFolder))
                            {
                                assetName = currentFolder + "/" + assetName;
                            }

                            arTask.execute(getAssets().openFd(assetName));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog is still shown through a posted runnable, with empty
                            // metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoFailedRunnable(item));
                            }
                        }
                    }
                    else
                    {
                        MetadataFetchTask metadataTask = new MetadataFetchTask(resultListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
                else
                {
                    // A live stream whose address equals lastBadHtml is not fetched again; the
                    // dialog opens at once with empty metadata.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        MetadataResultListener resultListener = new MetadataResultListener(item);
                        MetadataLoadTask loadTask = new MetadataLoadTask(resultListener);
                        trackInfoTask = loadTask;
                        loadTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so removal of the loading dialog is
                // posted and runs after this show call returns.
                if (handler != null)
                {
                    handler.post(new TrackInfoNoItemRunnable());
                }
            }
        }
    }

    /**
     * SEQUENTIAL gets the plain shuffle icon in the inactive colour; SHUFFLE keeps the current
     * drawable and takes the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the control strip. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist. Pause and stop send the matching service actions. Previous
     * and next go to the service only when it plays this playlist; otherwise they just move the
     * local selection and redraw the rows. The indicators toggle shuffle and cycle repeat, each
     * with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Play always makes this activity's playlist the service's, even if
                        // another was playing.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Without playback of this list, previous only moves the highlighted row;
                    // nothing starts playing.
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // MANUAL marks the step as user-driven.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                    }
                    else
                    {
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                    switch (repeatMode)
                    {
                        case OFF:
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;
                        case ONE_TRACK:
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;
                        case ALL_TRACKS:
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Saves the fetch item, the live-stream address to skip, the dialog flag and texts, the
     * spinner and refresh flags, the expandable flag and the title; onCreate reads them back, not
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, so it is only saved while the dialog is
        // shown.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressRunning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saving on every pause keeps the list row and current track on disk even if the process is
     * later killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * On connect it takes the AudioCacheService instance from the shared ServiceBinder, marks the
     * binding, selects "audio_cache.dat" as the current cache and then asks it to load this
     * activity's own cache file. Disconnecting clears the bound flag and pendingTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current cache is chosen before the activity-specific file is loaded.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio493151_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            pendingTask = null;
        }
    };

    // Brings each track's cache state in line with the files on storage and the player state.
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio493151 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean indicateChanges = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean checkFileExists = ConnectionUtil.isStorageAvailable();
                boolean haveMobileStreaming = ConnectionUtil.canAutoDownload();

                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the item
                    // to compare each track against.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled on each step lets onStop's cancel end the loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String address = item.uri;
                            boolean targetPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isDownloaded(address))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(address);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = checkFileExists &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(address, false);
                                        indicateChanges = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean fileExists = checkFileExists &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(address, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.Status.NONE);
                                    }
                                    indicateChanges = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Only cacheable, non-live items are queued for download here.
                                if (haveMobileStreaming && (status == CacheItem.Status.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownloadSimple(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) &&
                                        (!playingPlaylist || !targetPlaying))
                                {
                                    activity.audioCacheService.setItemStatus(address, CacheItem.Status.STOPPED);
                                    indicateChanges = true;
                                }
                            }

                            // The playing track's status is set on every pass, so the count of
                            // changes includes it even if its status was unchanged.
                            if (playingPlaylist && targetPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.Status.PLAYING);
                                    }
                                    indicateChanges = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(address, CacheItem.Status.PAUSED);
                                    indicateChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String address = item.uri;
                        if (!activity.audioCacheService.isDownloaded(address))
                        {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(address);
                        if (cacheItem.cached)
                        {
                            boolean fileExists = checkFileExists &&
                                    activity.cachedFileExists(cacheItem.fileName);
                            if (fileExists)
                            {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(address, false);
                        }
                        else
                        {
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                            {
                                continue;
                            }

                            boolean fileExists = checkFileExists &&
                                    activity.cachedFileExists(cacheItem.fileName);
                            if (fileExists)
                            {
                                activity.audioCacheService.setItemFlag(address, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(address, CacheItem.Status.NONE);
                            }
                        }
                        indicateChanges = true;
                    }
                }
            }

            return indicateChanges;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The Boolean boxed from doInBackground decides whether the list is redrawn; a cancelled
         * task never redraws.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Selects the track and, when the adapter yields an item and the service exists, hands the
     * playlist to the service with start position 0 and auto-resume off, then sends the play
     * action with the index. The cached title view is dropped so updatePlayerUi rewrites the
     * title. When the service is not bound yet it is bound with the same intent and the UI update
     * is left to onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a position the adapter cannot resolve stops the call
        // after only the index change.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries only for a valid row. Track info appears only when the row has an item; the
     * ringtone entry also requires phone service, matching the check setRingtoneFromItem makes.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row position and the group id carries the action, matching the
     * menu.add calls in onItemContextMenu. An id of -1 means no row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position stored as the item id when the menu was built.
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            // Track info is handled after the switch; every other group goes through the switch,
            // and a group not listed there goes to the superclass. Cases that break without acting
            // still reach the return true below.
            if (groupId != CONTEXT_MENU_TRACK_INFO)
            {
                switch (groupId)
                {
                    case CONTEXT_MENU_SET_RINGTONE:
                        if (ringtoneMenuEnabled)
                        {
                            // With system-settings write access the storage permission step runs
                            // next; without it the settings screen is shown first and
                            // onActivityResult resumes the request.
                            if (canWriteSettings())
                            {
                                requestSetSound(REQUEST_WRITE_AUDIO, index);
                            }
                            else
                            {
                                requestWriteSettings(REQUEST_WRITE_AUDIO, index);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                        if (notificationMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestSetSound(REQUEST_WRITE_NOTIFICATION, index);
                            }
                            else
                            {
                                requestWriteSettings(REQUEST_WRITE_NOTIFICATION, index);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_SET_ALARM_SOUND:
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestSetSound(REQUEST_WRITE_ALARM, index);
                            }
                            else
                            {
                                requestWriteSettings(REQUEST_WRITE_ALARM, index);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_SHARE:
                        if (shareMenuEnabled)
                        {
                            Intent shareIntent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    // The same builder the options-menu share uses, with the
                                    // application name as fallback.
                                    String nowPlayingText = buildNowPlayingText(audioItem);
                                    if (nowPlayingText.length() == 0)
                                    {
                                        nowPlayingText = getString(R.string.listening_to,
                                                AppName.getName(this, appNameId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Downloads the track and asks for playback afterwards. A play intent carrying
                    // the index, playlist id, manager prefix, title and a pending load intent for
                    // the playlist file is wrapped in a PendingIntent and handed to the cache
                    // service with the download request, or sent in a DOWNLOAD start intent when
                    // that service is not bound.
                    case CONTEXT_MENU_CACHE_AND_PLAY:
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(index);
                            if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // because PendingIntents differing only in extras but sharing a
                                // request code would resolve to the same one.
                                int requestCode = IdGenerator.nextId();
                                Playlist targetPlaylist = playlist;
                                String title = item1.title;
                                Intent intent = new Intent("com.welbera.terbaru.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", index);
                                intent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
                                if (targetPlaylist != null)
                                {
                                    intent.putExtra("com.welbera.terbaru.extra.PLAYLIST_ID", targetPlaylist.id);
                                }

                                intent.putExtra("com.welbera.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio493151_PlaylistManager.getPreferencesPrefix());
                                if ((title != null) && (!title.isEmpty()))
                                {
                                    intent.putExtra("com.welbera.terbaru.extra.TITLE", title);
                                }

                                Intent loadPlaylistIntent = Audio493151_PlaylistManager.createLoadIntent(
                                        this, "Audio493151_playlist.json");
                                intent.putExtra("com.welbera.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                        intent, 0);
                                if (pendingIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(item1.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.welbera.terbaru.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", item1.uri);
                                        cacheIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_CACHE_TRACK:
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(index);
                            if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream())
                            {
                                // A bound cache service takes the download directly; otherwise the
                                // service is started with a DOWNLOAD action and autoplay off.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownloadSimple(item1.uri);
                                    return true;
                                }

                                Intent intent = new Intent("com.welbera.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welbera.terbaru.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.welbera.terbaru.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_CANCEL_CACHING:
                        if ((playlist != null) && (audioCacheService != null))
                        {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null)
                            {
                                audioCacheService.cancelDownload(item1.uri);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_PLAY_TRACK:
                    case CONTEXT_MENU_PLAY:
                        playTrack(index);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case CONTEXT_MENU_PAUSE:
                        // Pause and stop act only on the row that is the current track of the
                        // playlist the service is playing.
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_STOP:
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    // On the current track of the service's playlist the service seeks to 0 and
                    // any cached progress is cleared; on another row only the cached progress is
                    // cleared, which needs the cache service. The rows are then redrawn.
                    case CONTEXT_MENU_RESET_POSITION:
                        if ((audioService != null) && (playlist != null))
                        {
                            boolean refresh = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                }
                                refresh = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                refresh = true;
                            }

                            if (refresh)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_DELETE_CACHED_TRACK:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // A bound cache service deletes directly; otherwise a DELETE start
                                // intent is sent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCache(audioItem.uri);
                                    return true;
                                }

                                Intent intent = new Intent("com.welbera.terbaru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welbera.terbaru.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null)
            {
                AudioItem item1 = playlist.getItem(index);
                if (item1 != null)
                {
                    // Stores the item and shows the loading dialog; onPrepareDialog then starts
                    // the actual fetch.
                    item1.type.isLiveStream();
                    pendingTrackInfoItem = item1;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in progress is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created with the activity on the main thread and used to move fetch results onto it.
     */
    private final Handler handler = new Handler();

    /**
     * When the service connects: refresh the controls, resume the blink if paused on this list,
     * and reconcile playlists. A non-empty service playlist that is the same playlist replaces the
     * activity's, so both share one instance; an empty or missing one receives the activity's
     * playlist. Then any pending auto-play runs and the mode icons are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused))
            {
                startBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist != null) && (activePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(activePlaylist))
                    {
                        // Sharing the service's instance keeps its current index and state visible
                        // to the list.
                        playlist = activePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An index from the launching intent takes priority over the generic track-0
                // auto-play, and both flags are cleared so it runs once.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Null until onServiceConnected assigns it; onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Read from the "AutoPlayTrack" intent extra; -1 means no track was requested.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Stops the blink and leaves the elapsed time visible, since a tick may have hidden it.
     */
    void resetBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    // Toggles the elapsed time view on each tick while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows the view when blinkVisible is true and hides it otherwise, then
                // flips the flag.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick after startBlink hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Builds the screen, restores saved dialog and status state, reads any auto-play track, then
     * obtains the playlist. When the manager is not busy, an expandable playlist is loaded from
     * its saved file and a fixed one is built from the resource arrays at once. When the manager
     * is already working, only the refresh flags and spinner are set and its broadcast will
     * deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean showTrackInfo;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493151_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            // If nothing was inflated, the stub is hidden so it takes no space.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; later methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppName.getResId(this);
        }

        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored fetch item means the loading dialog was open, which counts as showing
            // track info for the load below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once instead of waiting for the service.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio493151_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493151_track_types,
                    R.array.Audio493151_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while the track info dialog is being restored a maximum
                // age of 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.key = "Audio493151/playlist_927812_647135_493151";
                // The fixed playlist is built straight from the four resource arrays, so no
                // manager round trip or broadcast is involved.
                expander = expander.withTracks(this, R.array.Audio493151_track_files,
                        R.array.Audio493151_track_titles,
                        R.array.Audio493151_track_descriptions,
                        R.array.Audio493151_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // A fresh start sets both flags from the resources; after recreation the restored
                // values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio493151_track_types, R.array.Audio493151_track_files);
            }

            // A rebuild in progress keeps the spinner going on the new instance.
            if (Audio493151_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Theme-derived colours apply until a toolbar swatch arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    private Toast toast = null;
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reads the player type, binds the audio service once, registers the three local receivers
     * unless already registered, and refreshes the controls. onStop undoes each step, so a null
     * receiver field means not registered.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Binding uses a START action with player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent audioIntent = new Intent("com.welbera.terbaru.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filterAudio = new IntentFilter("com.welbera.terbaru.broadcast.STATE_CHANGED");
            filterAudio.addAction("com.welbera.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudio.addAction("com.welbera.terbaru.broadcast.POSITION_CHANGED");
            filterAudio.addAction("com.welbera.terbaru.broadcast.TRACK_CHANGED");
            filterAudio.addAction("com.welbera.terbaru.broadcast.ERROR");
            filterAudio.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filterAudio);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welbera.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filterPlaylist = new IntentFilter(
                    "com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylist.addAction("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylist.addAction("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylist.addAction("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylist.addAction("com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.ERROR");
            filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filterPlaylist);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the service, unregisters all receivers and drops the cached title view and seek bar.
     * The spinner is hidden but progressRunning stays as the last showRefreshSpinner call left it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio493151_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * For an expandable playlist the manager's stored status decides: EXPANDED triggers a fresh
     * rebuild and returns, SAVED reloads the file with a 24-hour maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio493151_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled before the activity goes away so its callback has no running task
        // to report to.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        resetBlink();

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs when the system settings screen returns. With write access now granted and a request
     * pending, the request resumes through requestSetSound, which may still ask for storage
     * permission; without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The granted case uses the row stored in pendingTrackIndex, since the result carries only the
     * request code; a refusal or empty result does nothing. Codes outside 1 to 3 go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_AUDIO:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
