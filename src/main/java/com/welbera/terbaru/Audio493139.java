/*
 * Runs the audio playlist screen. It shows a Playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps a control bar (seek bar, times, title, play/pause, previous/next,
 * shuffle and repeat indicators) in step with that service. The playlist is either built from
 * resource arrays in onCreate or produced by Audio493139_PlaylistManager, which is started with
 * LOAD, EXPAND or SAVE intents and answers through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the service and registers the receivers, and onStop undoes both, so
 * service-driven UI updates arrive only between those calls. Context-menu actions set a track as a
 * ringtone, notification or alarm sound after a write-settings check and a storage permission
 * request, share text, or fetch track info, where a progress dialog starts a metadata task and
 * showTrackInfo replaces that dialog with the info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * This is the main Activity class for the Audio app that displays a list of items (an audio playlist)
 * in a RecyclerView widget and lets the player play any of them. It implements event handlers for
 * the 'click' method of its views and for the 'onItemClick' method defined in a custom interface.
 */
public class Audio493139
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Holds the playlist rows. Its adapter is a PlaylistAdapter created lazily by
	 * loadPlaylistView, and several methods cast getAdapter() to PlaylistAdapter, so no other
	 * adapter type may be set on it.
	 */
	protected RecyclerView recycler;
	/**
	 * Used to save the first fully visible row under "listIndex" in savePlaybackState and to
	 * scroll back to it in loadPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * The list this screen shows. It stays null until onCreate builds it from resources or a
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it, so most readers null-check it;
	 * onServiceConnected may swap it for the service's own object when both describe the same
	 * playlist.
	 */
	private Playlist playlist;
	private AudioCacheControl serviceCallback;
	/**
	 * Set from the binder's serviceRef in onServiceConnected and dropped in onDestroy; it is null
	 * before the first connection, so every use checks it first.
	 */
	private AudioService audioService;

	/**
	 * The text last passed to setTrackTitle, kept even when the title view is missing. Comparing
	 * it with R.string.no_track decides whether the placeholder may be overwritten, and it is
	 * saved as "StatusText" across recreation.
	 */
	private String statusText;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True when the resource arrays describe tracks that must be expanded by the playlist manager.
	 * It selects loading from the saved JSON file instead of building directly, and gates saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainedForConfigChange;

	/**
	 * Cancelled and cleared in onStop so a running sync stops at its next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	/**
	 * Set when cacheConnection connects. isCachedFile and the context-menu cache actions use it
	 * directly when present and fall back to intents sent to AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * The binder is a ServiceBinder holding a reference to the service. After connecting, the
	 * shared cache file is loaded first and the per-activity file second, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Initialize the cache service with the shared cache file.
			cacheService.loadCache("audio_cache.dat");

			// Set the name of the persisted audio cache file.
			cacheService.loadIfNotMissing("Audio493139_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag and serviceCallback are cleared here; the cacheService reference
			// is kept.
			cacheServiceBound = false;
			serviceCallback = null;
		}
	};

	/**
	 * The toolbar refresh item. It is non-null only while the menu exists and needRefresh is true,
	 * so the animation helpers check it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was requested before the menu existed; onCreateOptionsMenu
	 * starts it once refreshItem is available. Saved as "StartProgressWhenActionReady".
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely. It is set for expandable
	 * playlists and saved as "NeedRefreshAction".
	 */
	private boolean needRefresh;

	/**
	 * True while dialog 2 (track info) is on screen. onPrepareDialog fills that dialog only when
	 * this is set, and it is saved so the dialog is refilled after rotation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
	 * in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text of the info dialog's sections. Each section is hidden
	 * when its string is null or empty, and all of them are saved and restored by name.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching. onPrepareDialog reads it to choose the fetch task,
	 * showTrackInfo clears it, and it is saved as the "GettingTrackInfo" parcelable so a fetch in
	 * progress survives recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	PlaylistExpandTask trackInfoTask;
	/**
	 * Volatile because it may be written off the main thread. hasDifferentHtml compares each
	 * live-stream uri with it, and a match skips the network fetch in favour of empty metadata. It
	 * is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * RGB colour from the toolbar swatch, used as the background of the music_controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet chosen; onCreate fills it from AppName.getResId, and the share actions pass
	 * it to AppName.getName for fallback text.
	 */
	int accentColor = -1;
	/**
	 * Together with pendingTrackIndex, this carries a ringtone request across the permission
	 * dialog, the write-settings screen and their callbacks. -1 means nothing is pending, and
	 * every outcome resets both fields to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. loadPlaylistView or
	 * onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; it is
	 * cleared after that attempt.
	 */
	private boolean autoPlayFirst;
	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast so that a new message replaces the text of the previous
	 * one.
	 */
	private Toast toast = null;

	/**
	 * Colours for the controls. applyThemeColors overwrites them; the inactive colour marks
	 * shuffle and repeat as off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true when the connection arrives. serviceStarting is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is pending, and
	 * onStop unbinds in either state.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	// Context menu and share options.
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blinkTimer tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkState = false;

	/**
	 * Created on the main thread, so runnables posted to it from task callbacks run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Control-bar views looked up lazily with findViewById. onStop nulls seekBar and
	 * trackTitleView so they are looked up again after restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Builds the text shared for a track as "title (artist, album, year)", leaving out missing
	 * parts. For example, title "Song", empty artist, album "A" and year "2001" give "Song (A,
	 * 2001)". The result is always wrapped in the R.string.listening_to format.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlaying = item.title;
				// Parentheses are added only when at least one of artist, album and year is
				// present, so a title alone stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = nowPlaying + " (";
					if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", " + album;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}
					nowPlaying = nowPlaying + ")";
				}
				// Web-link items also get their uri appended after a space.
				if (item.isWebLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		// A null item, or one with neither title nor uri, formats with an empty argument.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. The code and index are stored in
	 * fields first because the dialog click or the permission result arrives later and reads them
	 * from there.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the user has already declined once, the reason is shown first and the system
			// request is made only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// Reads the field rather than the parameter, since this
									// listener runs after the method has returned.
									ActivityCompat.requestPermissions(Audio493139.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;
								}
								// Cancel or any other button drops the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {
				// The outcome arrives in onRequestPermissionsResult, which acts on
				// pendingTrackIndex.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Permission is already granted, so the ringtone is set at once; code 3 becomes type
			// 4, which getRingtoneTypeName names as the alarm sound.
			switch (requestCode) {
				case 1:
					setAsRingtoneOfType(trackIndex, 1);
					break;
				case 2:
					setAsRingtoneOfType(trackIndex, 2);
					break;
				case 3:
					setAsRingtoneOfType(trackIndex, 4);
					break;
				default:
					break;
			}
			// Cleared so that no later callback acts on this request again.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist. maxAgeMillisecs is passed
	 * through as an extra: onCreate passes 0 when track info is involved and 86400000 (24 hours in
	 * ms) otherwise. The reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * triggers expandPlaylist.
	 */
	private void loadPlaylistFromFile(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.welbera.terbaru.Audio493139.PlaylistManager.action.LOAD", // action
			null,
			this,
			Audio493139_PlaylistManager.class);
		intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493139_playlist.json");
		intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than inside the
	 * intent, so it must be set before startService is called.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.welbera.terbaru.Audio493139.PlaylistManager.action.SAVE", // action
			null,
			this,
			Audio493139_PlaylistManager.class);
		intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493139_playlist.json");
		Audio493139_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Fills the fields shown by dialog 2. metadata is compared by reference with
	 * TrackMetadata.empty(), so only that shared instance counts as "no metadata". Artist, album and
	 * year are always cleared here, which keeps their sections hidden.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata)
	{
		// This local shadows the statusText field, so the toolbar title is not changed here.
		String statusText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// The song title follows two line separators, e.g. "Radio X" plus "Tune" gives "Radio
			// X", a blank line, then "Tune".
			String separator = System.getProperty("line.separator");
			this.trackInfoTitle = audioItem.title;
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle += (separator + separator + metadata.getSongTitle());
			}
			// A nonzero status reads as online. The listener counts, peak, maximum and bitrate
			// each go on their own line.
			statusText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
				separator +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
				separator +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
				separator +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) +
				separator +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			this.trackInfoTitle = audioItem.title;
			statusText = "";
		}
		this.trackInfoShoutcast = statusText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task and pending item before posting, so a late cancel of dialog 3 finds no task
	 * to cancel. The work is posted to uiHandler because callers may run off the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog opens.
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					// Must be set before showDialog(2), because onPrepareDialog fills the dialog
					// only while this flag is true.
					showingTrackInfo = true;
					showDialog(2);
					hasDifferentHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri different from lastBadHtml. A null uri returns false, which sends
	 * onPrepareDialog to the empty-metadata path.
	 */
	private boolean hasDifferentHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Reconciles newPlaylist with what the service already holds before handing it over. If the
	 * service has no playlist, the new one is simply assigned. If the service list differs from
	 * this screen's list but is the same playlist as newPlaylist, the playing track's index is
	 * carried over; if it is a different playlist, the method returns and leaves the service
	 * alone.
	 */
	private void applyPlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.validateState();
				if (!existingPlaylist.matches(playlist)) {
					if (existingPlaylist.isSamePlaylist(newPlaylist)) {
						// The service's index is trusted unless it is -1 or points at an item
						// other than the service's current item. In that case the current item is
						// looked up in newPlaylist, first as an object and then by uri.
						int currentIndex = existingPlaylist.getCurrentIndex();
						if (currentIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = newPlaylist.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = newPlaylist.indexOf(currentItem.uri);
								}
							}
							else {
								currentIndex = -1;
							}
						}
						// An index not found (-1) or out of range leaves newPlaylist's own index
						// unchanged.
						if (newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}
					else {
						return;
					}
				}
				// The player state is copied so that savePlaybackState records the service's real
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Resetting the start position makes the next play start from the beginning.
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the cache service is bound and maps the non-empty path to a file that exists
	 * on disk.
	 */
	private boolean isCachedFile(String path)
	{
		return cacheService != null && path != null && path.length() > 0 &&
			new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * A missing TelephonyManager is treated as having telephony, so the ringtone option is not
	 * hidden on that basis.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before API 23 (Marshmallow) write-settings access is granted at install time, so only newer
	 * devices are asked.
	 */
	private boolean canWriteSettings()
	{
		boolean writeAllowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeAllowed = Settings.System.canWrite(this);
		}
		return writeAllowed;
	}

	/**
	 * Means the service holds this same playlist, whether or not it is playing right now.
	 * Broadcast handling and the control bar rely on this to ignore a service that is busy with
	 * another list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Sends the user to the system write-settings screen with request code 50. onActivityResult
	 * checks the setting again and continues to requestRingtonePermission using the fields stored
	 * here.
	 */
	private void requestWriteSettingsThen(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens this app's own entry on that screen.
							intent.setData(Uri.parse("package:com.welbera.terbaru"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Empty or null text shows nothing. Otherwise the shared Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Reads the persisted "PLAYLIST_MODE", defaulting to SEQUENTIAL. valueOf throws if the stored
	 * string is not a ShuffleMode name. The fallbacks to the playlist, then the service, then
	 * SEQUENTIAL apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL and any other mode
	 * reset the icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		int color;
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both this screen's playlist and the service's playlist. The service copy
	 * is shuffled only when its order differs from the freshly shuffled local list, which skips a
	 * second shuffle when both refer to the same object.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		Playlist playlist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (this.playlist != null) {
					shuffle = !playlist.hasSameOrder(this.playlist);
				}
				if (shuffle) {
					playlist.shuffle();
				}
			}
		}
		// recycler is set in onCreate before any click can reach this point.
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so getShuffleMode sees the new value right away.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Same lookup as getShuffleMode, but with the "REPEAT_MODE" key and OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, and OFF and ALL_TRACKS use the plain repeat icon. The
	 * filter applied last is activeColor for ONE_TRACK and ALL_TRACKS and inactiveColor otherwise.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		int color;
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service receives the mode through its setter, while the local playlist's field is set
	 * directly. The mode is then persisted and the indicator redrawn.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A named preferences file that does not depend on the activity class, unlike getPreferences
	 * in savePlaybackState, which is specific to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.welbera.terbaru.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Hands the manager an empty playlist shell carrying the key and the current modes, plus the
	 * resource-array ids it should fill the shell from. Because SAVE_AFTER_EXPANDING is set, the
	 * result is also written to the JSON file. The reply is PLAYLIST_EXPANDED, or ERROR with
	 * ERROR_EXPANDING, and both stop the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.welbera.terbaru.Audio493139.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio493139_PlaylistManager.class);

		Playlist.Expander playlistBuilder = new Playlist.Expander(this);
		playlistBuilder.key = "Audio493139/playlist_927812_647135_493139";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio493139_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493139_track_files);
		intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493139_track_titles);
		intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493139_track_descriptions);
		intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493139_track_types);
		intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.FILENAME", "Audio493139_playlist.json");
		intent.putExtra("com.welbera.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean notForLater = true;
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			notForLater = false;
		}
		progressWhenReady = notForLater;
	}

	/**
	 * Also clears the pending request, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is) in this activity's own preferences. The
	 * player state and current track are added only when a playlist is loaded.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						AudioService.PlayerState state = playlist.playerState;
						editor.putString("playerState", state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call, with this activity as all three listeners, and swaps
	 * in the current playlist on later calls. It then restores the saved scroll position and
	 * handles any pending auto-play.
	 */
	private void loadPlaylistView()
	{
		if (recycler != null) {
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio493139);
				recycler.setAdapter(adapter);
			}
			else {
				PlaylistAdapter vh = (PlaylistAdapter) adapter;
				vh.setPlaylist(playlist);
			}

			// Restore RecyclerView state, the list index/top visible item first.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int firstVisible = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisible);
				}
			}

			// Optionally auto-play a just-selected or known track.
			if (playlist != null && audioService != null) {
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so a track paused on this list is not restarted. Example:
				// autoPlayTrack 3 with the service paused on this list plays nothing, and the
				// request is still cleared.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayFirst) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
				}
				else {
					// Returning here leaves autoPlayFirst unchanged; it is already false on this
					// path.
					return;
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call. When the service is on this playlist with a track
	 * loaded, it sets the range, position, times and, if needed, the title, and starts
	 * progressUpdater while playing. Otherwise it resets the bar to an idle "no track" state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no title view is cached, no status is
					// recorded, or the status is still the no-track placeholder.
					if ((trackTitleView == null) ||
						(statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means unknown and is shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String formatted = TimeFormatter.format(currentPosition);
						setCurrentTimeText(formatted);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					String formatted = totalTime != -1 ?
						TimeFormatter.format(totalTime) : "0:00";
					setTotalTimeText(formatted);
					if (audioService.isPlaying()) {
						// progressUpdater reschedules itself every second for as long as the
						// service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						// Only drags by the user seek, so the programmatic setProgress calls do
						// not loop back into the service; a seek is sent only while the service is
						// on this playlist.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String formatted = TimeFormatter.format(progress);
								setCurrentTimeText(formatted);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Redraws the rows so no row stays marked as playing.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Resets only the position and current time; the range and total time are left as they are.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Maps types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	/**
	 * The same click listener serves both buttons, telling them apart by the which argument.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener clickHandler,
								   final DialogInterface.OnCancelListener cancelHandler)
	{
		int positiveButton = android.R.string.ok;
		int negativeButton = android.R.string.cancel;
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(positiveButton, clickHandler)
			.setNegativeButton(negativeButton, clickHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist is loaded, that the
	 * index is valid, that the item is not a live stream, and, for type 1, that the device has
	 * telephony. Each failure shows a toast; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtoneOfType(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						int duration = Toast.LENGTH_LONG;
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, msg, duration).show();
					}
					else {
						if (!hasTelephony() && type == 1) {
							int duration = Toast.LENGTH_LONG;
							String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, msg, duration).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.welbera.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.welbera.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.welbera.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					int duration = Toast.LENGTH_LONG;
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, duration).show();
				}
			}
			else {
				int duration = Toast.LENGTH_LONG;
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, duration).show();
			}
		}
		else {
			int duration = Toast.LENGTH_LONG;
			String msg = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type));
			Toast.makeText(this, msg, duration).show();
		}
	}

	/**
	 * Moves this playlist's cursor to index and takes the item from the adapter, doing nothing if
	 * there is no adapter or item. It then sends the service a play intent for that index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter vh = (PlaylistAdapter) recycler.getAdapter();
		AudioItem selectedItem = (vh != null ? vh.getItem(index) : null);
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				final Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", index);

				// Start the Service, then bind to it if it isn't bound yet.
				startService(intent);
				// Clearing the cached title view makes refreshPlaybackUi overwrite the title with
				// the new track's text.
				trackTitleView = null;
				// If the connection has dropped, binds again with the same intent;
				// onServiceConnected then refreshes the UI.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Restores the time view to visible, so a stop during the invisible phase does not leave it
	 * hidden. The timer is stopped only when the view has been found.
	 */
	void stopBlinking()
	{
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A playing state is downgraded when the service is on another playlist, so this screen shows
	 * Play. Exactly one of the Play and Pause buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying) {
			isPlaying = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A color of -1 means the active colour is derived from the toolbar theme's primary text
	 * colour. The inactive colour is then derived from the active one, and it stays equal to it
	 * when no toolbar theme is set. Transport controls and times get the active colour, while
	 * shuffle and repeat start inactive until updateModeIndicators recolours them.
	 */
	private void applyThemeColors(int color)
	{
		if (color != -1) {
			activeColor = color;
		}
		else {
			final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		inactiveColor = activeColor;
		final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * An rgbValue of -1 leaves the bar background unchanged. hslValue goes on to applyThemeColors,
	 * where -1 falls back to the theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgbValue, int hslValue)
	{
		LinearLayout layout;
		if (rgbValue != -1) {
			toolbarColor = rgbValue;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(hslValue);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Returns the class names from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio493139_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the control bar, wires the click listeners, sets up the list and restores saved
	 * state. It then either builds the playlist from resources, asks the manager to load it, or,
	 * if the manager is already busy, waits for its broadcast. That broadcast can only be received
	 * after onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio493139_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 (View.NO_ID) the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			View layout = stub.inflate();
			if (layout == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppName.getResId(this);
		}
		// These locals shadow the field of the same name and are used only to choose the load age
		// below.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState exactly.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = this.pendingItem != null;

			// Restore track info to show if the dialog was onscreen at ORIENTATION_CHANGED.
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Shows the restored status at once instead of waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Audio493139_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio493139_track_types,
				R.array.Audio493139_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 0 is used when the info dialog was showing or being fetched; otherwise 86400000,
				// which is 24 hours in ms.
				long when = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
				loadPlaylistFromFile(when);
			}
			else {
				Playlist.Expander playlistBuilder = new Playlist.Expander(this);
				playlistBuilder.key = "Audio493139/playlist_927812_647135_493139";
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, without involving the manager.
				Playlist.Expander resourceBuilder = playlistBuilder
					.withTracks(this,
						R.array.Audio493139_track_files,
						R.array.Audio493139_track_titles,
						R.array.Audio493139_track_descriptions,
						R.array.Audio493139_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				loadPlaylistView();
			}
		}
		else {
			// On recreation the flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			boolean isConfigChange = savedInstanceState != null;
			if (!isConfigChange) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio493139_track_types,
					R.array.Audio493139_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expansion restarts the refresh animation, or defers it until the menu
			// exists.
			boolean refreshing = Audio493139_PlaylistManager.isExpanding(this);
			if (refreshing) {
				startRefreshAnimation();
			}
		}

		// Let the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Theme-derived colours apply until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop are sent to the service as intents. Previous and next go through the
	 * service when it is on this playlist, and otherwise just move this list's cursor and redraw.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// This playlist is handed to the service first, so Play switches the service
					// to this list even if it was playing another.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					// Without a playlist, play starts at index 0.
					intent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Without a service on this list, only the highlighted row changes; nothing
					// plays.
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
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
	}

	/**
	 * Binds the audio service with a START intent unless a binding exists or is pending, and
	 * registers the three local receivers unless they are already registered. onStop unbinds and
	 * unregisters them, which keeps each registration paired with one unregistration.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			final Intent intent = new Intent("com.welbera.terbaru.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welbera.terbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the held service's state right away, or the idle state if the service is unknown
		// or on another list.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist only when the manager is idle, so a load or expansion in
	 * progress is not overwritten.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio493139_PlaylistManager.isBusy(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still connecting is unbound too; unbindService throws IllegalArgumentException
		// only for a connection never bound. Clearing serviceStarting lets the next onStart bind
		// again.
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulled so that setTrackTitle and refreshPlaybackUi look the views up again after
		// restart.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * After the activity returns from being stopped, an expandable playlist is refreshed according
	 * to the manager's last status. EXPANDED triggers a new expansion, SAVED reloads the file with
	 * a 24-hour age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio493139_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the current scroll position in the list.
		savePlaybackState();
		this.retainedForConfigChange = false;
	}

	/**
	 * Cancels any metadata task and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		stopBlinking();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Sets the flag that onPause clears again.
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is written only when set, so a fresh restore reads null for it. The scroll
	 * offset is taken from the live dialog view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// Save the track info text in case it's onscreen at ORIENTATION_CHANGED.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);

		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Codes 1, 2 and 3 come from requestRingtonePermission and map to types 1, 2 and 4. A denied
	 * or empty result does nothing, and the pending fields are cleared for every code, including
	 * those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOfType(pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOfType(pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOfType(pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 comes from requestWriteSettingsThen. If access is now granted, the stored request
	 * continues to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The share item, when kept, is always shown in the toolbar with its icon. The refresh item is
	 * kept only when needRefresh is set, and a deferred refresh animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu item for the current shuffle mode and repeat mode, so the menu reflects
	 * the saved preferences each time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleSubmenu.findItem(id);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkItem = repeatSubmenu.findItem(id);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll position first, because the expanded playlist reaches
	 * loadPlaylistView, which restores from "listIndex". The shuffle items set handled to false
	 * after acting, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.share: {
				// Prefers the service's now-playing text when a track is loaded, followed by the
				// uri for web links. Otherwise it formats this list's current item, and if the
				// text is still empty it falls back to the app name.
				String nowPlaying = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null &&
						trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlaying = formatNowPlaying(audioItem);
					}
				}
				// With nothing else to share, the text uses the label AppName gives for
				// accentColor.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppName.getName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat items act only when a playlist is loaded; otherwise the base class
				// handles them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// This item only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the row position as its item id and the group id to pick the action: 6 for
	 * track info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share. The ringtone
	 * entry is offered only on devices with telephony.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// A menu item without an id of its own reports -1 and goes to the base class.
		int trackIndex = item.getItemId();
		// trackIndex is the position that onItemContextMenu stored as the item id.
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				AudioItem trackItem;
				switch (groupId) {
					case 1: {
						// Ringtone
						if (ringtoneEnabled) {
							// Write-settings access is checked first; the storage permission step
							// follows on either path.
							if (canWriteSettings()) {
								requestRingtonePermission(1, trackIndex);
							}
							else {
								requestWriteSettingsThen(1, trackIndex);
							}
						}
						break;
					}
					case 2: {
						// Notification sound
						if (notificationSoundEnabled) {
							if (canWriteSettings()) {
								requestRingtonePermission(2, trackIndex);
							}
							else {
								requestWriteSettingsThen(2, trackIndex);
							}
						}
						break;
					}
					case 3: {
						// Alarm sound
						if (alarmSoundEnabled) {
							if (canWriteSettings()) {
								requestRingtonePermission(3, trackIndex);
							}
							else {
								requestWriteSettingsThen(3, trackIndex);
							}
						}
						break;
					}
					case 4: {
						// Share
						if (shareEnabled) {
							// A share starts an activity only when the item exists; a missing item
							// or playlist shows an error toast instead.
							Intent intent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null) {
									String shareText = formatNowPlaying(audioItem);
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to,
											AppName.getName(this, accentColor));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					}
					// Downloads a cacheable, non-live track into the cache with a PendingIntent
					// that plays it afterwards. The play intent carries the index, the playlist
					// id, the manager prefix, the title and a nested load intent for the playlist
					// file.
					case 11: {
						if (this.playlist != null) {
							trackItem = this.playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
								// Play the track once it has been downloaded to the cache.
								int requestCode = IdGenerator.nextId();
								Playlist playlist = this.playlist;
								String trackTitle = trackItem.title;
								Intent playIntent = new Intent("com.welbera.terbaru.audio.action.PLAY",
									null,
									this,
									AudioService.class);
								playIntent.putExtra("com.welbera.terbaru.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.welbera.terbaru.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.welbera.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
									Audio493139_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playIntent.putExtra("com.welbera.terbaru.extra.TITLE", trackTitle);
								}
								String filename = "Audio493139_playlist.json";
								final Intent intent = Audio493139_PlaylistManager.createLoadIntent(this, filename);
								PendingIntent loadIntent = PendingIntent.getService(this,
									IdGenerator.nextId(), intent, 0);
								playIntent.putExtra("com.welbera.terbaru.extra.PLAYLIST_LOAD_INTENT", loadIntent);

								PendingIntent playPendingIntent = PendingIntent.getService(this,
									requestCode,
									playIntent,
									0);
								if (playPendingIntent != null) {
									// The bound cache service is called directly; without it, the
									// same download goes to AudioCacheService as an intent with
									// the autoplay extras.
									if (cacheService != null) {
										cacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
									}
									else {
										Intent cacheIntent = new Intent("com.welbera.terbaru.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
										cacheIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", trackItem.uri);
										cacheIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(cacheIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					// Downloads a cacheable, non-live track without playing it afterwards.
					case 12: {
						if (this.playlist != null) {
							trackItem = this.playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownloadSimple(trackItem.uri);
								}
								else {
									Intent cacheIntent = new Intent("com.welbera.terbaru.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									cacheIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", trackItem.uri);
									cacheIntent.putExtra("com.welbera.terbaru.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
						break;
					}
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					case 13: {
						if (this.playlist != null && cacheService != null) {
							AudioItem audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}
					// Both groups simply play the track at the menu item's position.
					case 14:
					case 15: {
						playTrackAt(trackIndex);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					}
					// Pauses only when this track is the service's current track on this same
					// playlist.
					case 16: {
						if (this.audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							final Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
							startService(intent);
						}
						break;
					}
					// Stops only when this track is the service's current track on this same
					// playlist.
					case 17: {
						if (this.audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							final Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
							startService(intent);
						}
						break;
					}
					// Restarts from zero. The current track also seeks the player to 0, while any
					// other track only has its saved cache progress reset, which requires the
					// cache service. The list is redrawn whenever something changed.
					case 18: {
						if (this.audioService != null && playlist != null) {
							boolean playlistChanged = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
								}
								playlistChanged = true;
							}
							else if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
								playlistChanged = true;
							}
							if (playlistChanged) {
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}
					// Deletes the track's cached file, through the bound service or through a
					// DELETE intent.
					case 19: {
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.deleteCache(audioItem.uri);
								}
								else {
									Intent cacheIntent = new Intent("com.welbera.terbaru.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									cacheIntent.putExtra("com.welbera.terbaru.extra.FROM_URI", audioItem.uri);
									startService(cacheIntent);
								}
							}
						}
						break;
					}
					default: {
						return super.onContextItemSelected(item);
					}
				}
			}
			else if (playlist != null) {
				// Track info
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Must be set before showDialog(3), because onPrepareDialog reads it to choose
					// the fetch.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			// Any id other than -1 counts as handled here, including group 6 with no playlist.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Dialog 2 inflates trackInfoView once and keeps it, and onPrepareDialog refills it on each
	 * show. Closing it clears showingTrackInfo, so it is not reopened after rotation. Dialog 3 is
	 * an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case 3: {
				final ProgressDialog waitingDialog = new ProgressDialog(this);
				waitingDialog.setMessage(getString(R.string.getting_track_info));
				waitingDialog.setIndeterminate(true);
				waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Removing the dialog discards it, so the next showDialog(3) creates a
						// fresh one, which starts a new fetch in onPrepareDialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = waitingDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * For dialog 2, fills the title and five sections, showing each section's heading, line and
	 * text only when its string is non-empty. For dialog 3, starts the metadata fetch that suits
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title shows the track_has_no_title placeholder.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the newly filled text has
								// been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				if (pendingItem != null) {
					// Live streams fetch stream metadata unless their uri matches lastBadHtml, in
					// which case the info dialog opens with the shared empty metadata.
					if (pendingItem.type.isLiveStream()) {
						if (hasDifferentHtml(pendingItem.uri)) {
							Audio493139_MetadataListener resultListener =
								new Audio493139_MetadataListener(this, pendingItem);
							MetadataLoadTask resolveTask = new MetadataLoadTask(resultListener);
							trackInfoTask = resolveTask;
							resolveTask.execute(pendingItem.uri);
						}
						else {
							showTrackInfo(pendingItem, TrackMetadata.empty());
						}
					}
					else {
						final AudioItem item = pendingItem;
						Audio493139_TrackInfoCallback resultListener =
							new Audio493139_TrackInfoCallback(this, pendingItem);
						// Assets are read from the app package, under the playlist folder when one
						// is set. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
						if (item.isAsset()) {
							AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(resultListener);
							trackInfoTask = metadataTask;
							try {
								String uri = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									uri = audioFolder + "/" + uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(uri);
								metadataTask.execute(afd);
							}
							catch (IOException e) {
								// If the asset cannot be opened, the task is dropped and the info
								// dialog is shown without file details.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(
										new Audio493139_TrackInfoWithoutDetails(this, item)
									);
								}
							}
						}
						else {
							// Any other track is fetched by uri.
							MetadataFetchTask metadataTask = new MetadataFetchTask(resultListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						}
					}
				}
				else {
					// Without a pending item, for example when the dialog reappears after the item
					// was cleared, the failure runnable is posted.
					if (uiHandler != null) {
						uiHandler.post(new Audio493139_TrackInfoFailure(this));
					}
				}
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
	 * Brings the cache service's records for each track of owner's playlist into line with the
	 * files on disk, the connection state and the player's state. It returns true if any record
	 * changed. The loops check isCancelled on each track so that cancel(true) in onStop stops them
	 * early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio493139 owner;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			Playlist playlist = owner.playlist;
			if (playlist != null && owner.cacheService != null) {
				boolean onLineMode = ConnectionUtil.isConnected();
				boolean onWifiMode = ConnectionUtil.canAutoDownload();
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem =
						samePlaylist ? owner.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);
							if (owner.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// Items marked cached lose the flag when the device is offline
									// or the file is gone; the same rule is written as !(online &&
									// file) in the branch without a service.
									if (!onLineMode || !owner.isCachedFile(cacheItem.fileName)) {
										owner.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (onLineMode && owner.isCachedFile(cacheItem.fileName)) {
										owner.cacheService.setItemFlag(uri, true);
									}
									else {
										owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								// The state is read from the cacheItem fetched earlier in this
								// iteration.
								CacheItem.Status state = cacheItem.status;
								// Queued cacheable, non-live items start downloading only when
								// ConnectionUtil allows automatic downloads.
								if (onWifiMode && state == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.startDownloadSimple(item.uri);
									}
								}
								else if ((state == CacheItem.Status.PLAYING ||
									state == CacheItem.Status.STREAMING) &&
									(!samePlaylist || !itemIsCurrent)) {
									owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track of this playlist gets STREAMING or PLAYING while
							// the service plays, and PAUSED while it is paused.
							if (samePlaylist && itemIsCurrent) {
								if (owner.audioService.isPlaying()) {
									CacheItem.Status playState =
										owner.audioService.isStreaming() ?
											CacheItem.Status.STREAMING :
											CacheItem.Status.PLAYING;
									owner.cacheService.setItemStatus(uri, playState);
									changed = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(onLineMode && owner.isCachedFile(cacheItem.fileName))) {
										owner.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (onLineMode && owner.isCachedFile(cacheItem.fileName)) {
										owner.cacheService.setItemFlag(uri, true);
									}
									else {
										owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when the task finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && owner.recycler != null) {
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies service broadcasts to the control bar. Every broadcast is ignored while the service
	 * is on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			String text;
			// POSITION_CHANGED moves the seek bar and time; a missing position extra reads as 0.
			if ("com.welbera.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.welbera.terbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					text = TimeFormatter.format(progress);
					setCurrentTimeText(text);
				}
			}
			else if ("com.welbera.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.welbera.terbaru.extra.STATE");
				intent.getIntExtra("com.welbera.terbaru.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// On stop the position is reset and the title is cleared, unless the title is
					// already the no-track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows Play and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing: {
						// Refreshing here also restarts progressUpdater, which stopped
						// rescheduling itself when playback paused.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Preparing shows the new track's text and the Pause button at position 0
					// before any progress arrives.
					case Preparing:
						if (audioService != null) {
							text = audioService.getNowPlayingText();
							setTrackTitle(text);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws the rows so the highlighted track follows the player.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.welbera.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.welbera.terbaru.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. While the service is stopped,
				// non-empty text is replaced by an empty title unless the title is already the
				// placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.welbera.terbaru.broadcast.TRACK_CHANGED".equals(action) &&
				"com.welbera.terbaru.broadcast.ERROR".equals(action)) {
				// The error message, when present, replaces the title.
				text = intent.getStringExtra("com.welbera.terbaru.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.welbera.terbaru.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Takes the results of the playlist manager's load, expand and save requests and makes the
	 * delivered playlist current on this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the service unless it is playing a different one.
				boolean reassignToService = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio493139_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The saved modes from preferences override whatever the loaded file held.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					loadPlaylistView();
					updateModeIndicators();
					// Writes the list back so the file reflects the modes and service state
					// applied above.
					savePlaylistToFile();
					if (reassignToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused) {
						// A paused player on this list restarts the blinking time after reload.
						startBlinking();
					}
				}
			}
			else if ("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that there is no save here, since expandPlaylist
				// asks the manager to save after expanding.
				boolean reassignToService = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio493139_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					loadPlaylistView();
					updateModeIndicators();
					if (reassignToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.welbera.terbaru.Audio493139.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.welbera.terbaru.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status string is not a PlaylistStatus name; only an
					// expansion error stops the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the seek bar and current time from the service, then reschedules itself one second
	 * later while playing. Once playback stops or pauses the chain ends, and refreshPlaybackUi
	 * restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					String position;
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						position = TimeFormatter.format(currentPosition);
						setCurrentTimeText(position);
					}
					else {
						// -1 is passed to the seek bar as is, but the label reads 0:00.
						seekBar.setProgress(currentPosition);
						position = "0:00";
						setCurrentTimeText(position);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Stores the bound service and refreshes the bar, resuming the blink when the service is
	 * paused on this list. It then shares one playlist object with the service and runs any
	 * pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null &&
				isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// When the service already holds this same non-empty playlist, its object replaces
				// the local one, so both see the same index and order. A non-empty different
				// playlist stays with the service untouched.
				if (playlist != null && playlist.size() != 0) {
					if (Audio493139.this.playlist.isSamePlaylist(playlist)) {
						Audio493139.this.playlist = playlist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					// An empty or missing service playlist is replaced by this screen's playlist.
					audioService.setPlaylist(Audio493139.this.playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
}
