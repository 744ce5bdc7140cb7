/*
 * Keeps the in-memory cache map of downloaded audio for the current cache file. Downloads, saves
 * and loads of that map are handed to separate services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater), and their local broadcasts are handled by four inner
 * receivers that update the map, the counters and the notification. Requests arrive as start
 * intents in onStartCommand or as direct calls through the binder, and results go out again as
 * local broadcasts. Maps are published by file name in a static table, which startSaving fills
 * before starting the saver. The service stays in the foreground while downloads are counted
 * active; when the count reaches zero it saves any unsaved changes and leaves the foreground.
 */
package com.welbera.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Static, so it outlives any one service instance and is reachable through getCacheMap by file
	 * name; created lazily by putCacheMap, so it stays null until the first non-empty name is put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Stamped on every item status change and after each load. saveIfChanged compares it with
	 * lastSaveTime, which is set only when the saver reports SAVED for the name being saved, to
	 * the time that save started.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * An empty string means no cache file has been chosen yet, and setCurrentCache takes its
	 * first-selection path in that case.
	 */
	private String currentFilename = ""; // 현재 사용중인 파일 이름
	/**
	 * Stays null until onCreate sets it to "". startSaving sets it, and a second startSaving for
	 * the same name returns early until a matching SAVED, CANCELLED or ERROR result clears it.
	 */
	private String savingFilename; // 저장중인 파일 이름
	/**
	 * Set by loadCache and used the same way to skip a second load of a name already loading. It
	 * is cleared only by loader results whose name matches it, or for LOADED only when the name is
	 * currentFilename.
	 */
	private String loadingFilename; // 로딩중인 파일 이름
	private String pendingLoadFilename = ""; // 저장이 완료되면 로딩하려 할 때 파일 이름 저장
	/**
	 * Incremented once per download started by startDownload and decremented by the terminal
	 * downloader and updater events for pending keys; it is clamped at zero, and reaching zero
	 * triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads; //활성화 다운로드 CNT
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so startForeground and progress updates all rewrite the same
	 * notification under the same id.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys whose download this service has started or seen start. Emptied sets are replaced by
	 * null, so membership must go through isPendingDownload.
	 */
	private Set<String> pendingDownloads; //다운로드 준비
	private FileDownloaderReceiver downloaderReceiver; //다운로드하다
	private AudioCacheSaverReceiver saverReceiver; //캐시 파일을 만들어 주는 것
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * When set, it is called after the STATUS_CHANGE broadcast for each item status change.
	 */
	private AudioCacheControl.StatusListener listener;
	
	/**
	 * In-process broadcasts only; assigned in onCreate, so every broadcast helper depends on
	 * onCreate having run.
	 */
	LocalBroadcastManager broadcaster;
	
	/**
	 * The map reports file deletions here: success becomes a DELETED broadcast, failure an ERROR
	 * broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteCallback cacheMapListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDelete( String key, String path, boolean success )
		{
			if( success )
			{
				AudioCacheService.this.broadcastDeleted( key, path );
			}
			else
			{
				AudioCacheService.this.broadcastErrorFor( key, 
					AudioCacheService.this.getString( R.string.unable_to_delete_file, path ) );
			}
		}
	};
	
	/**
	 * Created at construction without a status listener; onCreate attaches itemListener to
	 * whichever map is current.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap( cacheMapListener );
	
	/**
	 * Null or empty names are ignored; a null map removes the entry for that name instead of
	 * storing null.
	 */
	public static void putCacheMap( String filename, AudioCacheMap map )
	{
		if( filename == null || filename.length() <= 0 )
		{
			return;
		}
		if( cacheMaps == null )
		{
			cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
		}
		if( cacheMaps != null )
		{
			if( map != null )
			{
				cacheMaps.put( filename, map );
			}
			else
			{
				cacheMaps.remove( filename );
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any map was put, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap( String filename )
	{
		if( filename == null || filename.length() <= 0 || cacheMaps == null )
			return null;
		return cacheMaps.get( filename );
	}
	
	/**
	 * Saves the current map under currentFilename only when a change was stamped after the last
	 * confirmed save start. Example: change at 1000 and last save start at 900, so 1000 > 900 and
	 * it saves; once SAVED reports a start time of 1200, the same change no longer counts.
	 */
	private void saveIfChanged()
	{
		if( !hasPendingChanges() )
			return;
		System.currentTimeMillis();
		startSaving( currentFilename, cacheMap );
	}
	
	/**
	 * Records a flag keyed "notfound_" plus the name in the private "AudioCacheService"
	 * preferences; loadIfNotMissing reads this flag and never requests that file again. apply
	 * writes asynchronously.
	 */
	private static void markNotFound( Context context, String filename )
	{
		if( filename != null && filename.length() > 0 )
		{
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor ed = prefs.edit();
				if( ed != null )
				{
					ed.putBoolean( "notfound_" + filename, true );
					ed.apply();
				}
			}
		}
	}
	
	/**
	 * Does nothing for an empty name, a null map, or a name already being saved. The timestamp
	 * taken here is what the saver sends back with SAVED and becomes lastSaveTime, so changes made
	 * after this moment still count as unsaved.
	 */
	private void startSaving( String filename, AudioCacheMap map )
	{
		if( filename == null || filename.length() <= 0 || map == null )
			return;
		if( filename.equals( savingFilename ) )
			return;
		
		Intent intent = new Intent( this, AudioCacheSaver.class );
		// The map is published under the name before the saver starts, because only the name and a
		// timestamp travel in the intent.
		putCacheMap( filename, map );
		intent.putExtra( "com.welbera.terbaru.extra.FILENAME", filename );
		intent.putExtra( "com.welbera.terbaru.extra.TIMESTAMP", System.currentTimeMillis() );
		// Set before the service starts, so a repeated call for the same name is skipped until a
		// result clears it.
		savingFilename = filename;
		// On Android O and later this uses startForegroundService; earlier versions get a plain
		// startService.
		ContextCompat.startForegroundService( this, intent );
	}
	
	/**
	 * With no map registered under the name, a fresh empty map becomes current, is registered, and
	 * a load is started to fill it; the previous map is simply replaced in this field. Otherwise
	 * the registered map is rewired to this service's callbacks, optionally absorbs the current
	 * map's entries through merge, and becomes current.
	 */
	private void setCurrentFile( String filename, boolean loadExisting )
	{
		AudioCacheMap map = getCacheMap( filename );
		if( map == null )
		{
			cacheMap = new AudioCacheMap( cacheMapListener );
			cacheMap.statusListener = itemListener;
			putCacheMap( filename, cacheMap );
			// The load is asynchronous. Its LOADED result reaches AudioCacheLoaderReceiver, which
			// calls this method again with loadExisting true, once currentFilename has been set
			// below.
			loadCache( filename );
		}
		else
		{
			map.deleteCallback = cacheMapListener;
			map.statusListener = itemListener;
			if( loadExisting )
			{
				if( cacheMap != null && map != cacheMap )
					map.merge( cacheMap );
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}
	
	/**
	 * Strictly greater, so a change stamped at the same millisecond as the save start counts as
	 * saved.
	 */
	private boolean hasPendingChanges()
	{
		return ( lastChangeTime > lastSaveTime );
	}
	
	/**
	 * Every item status change stamps lastChangeTime, which is what makes saveIfChanged and
	 * ONLY_IF_CHANGED saves act. The change is then broadcast with the status enum name and the
	 * item path.
	 */
	private AudioCacheControl.StatusListener itemListener = new AudioCacheControl.StatusListener() {
		@Override
		public final void onStatusChanged( String path, CacheItem.Status status )
		{
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction( "com.welbera.terbaru.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.welbera.terbaru.extra.STATUS", status.name() );
			intent.putExtra( "com.welbera.terbaru.extra.FILE", path );
			AudioCacheService.this.broadcaster.sendBroadcast( intent );
			if( AudioCacheService.this.listener != null )
			{
				AudioCacheService.this.listener.onStatusChanged( path, status );
			}
		}
	};
	
	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
	 * notification is ongoing and alerts only once, so later progress updates do not alert again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if( notificationBuilder == null )
		{
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
				.setContentTitle( getString( R.string.status_downloading ) ).setCategory( NotificationCompat.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download ).setTicker( "" ).setOnlyAlertOnce( true )
				.setOngoing( true ).setShowWhen( false );
		}
		return notificationBuilder;
	}
	
	/**
	 * Always saves the current map, whatever name is given, so SAVE_CACHE with another name writes
	 * the current entries under that name.
	 */
	private void saveCache( String filename )
	{
		startSaving( filename, cacheMap );
	}
	
	/**
	 * The ArraySet is created on first use; adding a key that is already present changes nothing.
	 */
	private void addPendingDownload( String key )
	{
		if( pendingDownloads == null )
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add( key );
	}
	
	/**
	 * Sends a generic ERROR with an empty FILE extra and no message, unlike broadcastErrorFor.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction( "com.welbera.terbaru.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.welbera.terbaru.extra.FILE", "" );
		broadcaster.sendBroadcast( intent );
	}
	/**
	 * Null or empty names are ignored, and a name already loading is not requested twice. A
	 * pending load of the same name is considered served once the loader has been started.
	 */
	final void loadCache( String filename )
	{
		if( filename != null && filename.length() > 0 )
		{
			if( filename.equals( loadingFilename ) )
			{
				return;
			}
			Intent intent = new Intent( this, AudioCacheLoader.class );
			intent.putExtra( "com.welbera.terbaru.extra.FILENAME", filename );
			loadingFilename = filename;
			startService( intent );
			if( filename.equals( pendingLoadFilename ) )
			{
				pendingLoadFilename = "";
			}
		}
	}
	/**
	 * This and the other item setters delegate to the current map and do nothing once onDestroy
	 * has cleared it.
	 */
	public final void setItemProgress(String path, int p)
	{
		if( cacheMap != null )
			cacheMap.setProgress( path, p );
	}
	
	public final void setItemStatus( String path, CacheItem.Status status )
	{
		if( cacheMap != null )
			cacheMap.setStatus( path, status );
	}
	final void broadcastDownloaded( String key, String path )
	{
		Intent intent = new Intent();
		intent.setAction( "com.welbera.terbaru.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.welbera.terbaru.extra.FROM_URI", key );
		intent.putExtra( "com.welbera.terbaru.extra.TO_PATH", path );
		broadcaster.sendBroadcast( intent );
	}
	public final void setItemFlag( String path, boolean hasLocalCopy )
	{
		if( cacheMap != null )
			cacheMap.setFlag( path, hasLocalCopy );
	}
	
	/**
	 * Returns true when the key is already pending, already cached with its file on disk (no
	 * download), or a download was started. It returns false for a null or empty key, no current
	 * map, or no connection. A true autostart (onStartCommand fills it from OVERWRITE) skips the
	 * cache check and forces a new download; a cached entry whose file is missing also falls
	 * through to a download.
	 */
	public final boolean startDownload( String key, boolean autostart, boolean autoplay, PendingIntent intent )
	{
		if( isPendingDownload( key ) )
		{
			return true;
		}
		if( cacheMap != null )
		{
			if( key != null && key.length() > 0 )
			{
				if( !autostart && cacheMap.isInCache( key ) )
				{
					String path = cacheMap.getPath( key );
					File file = new File( path );
					if( file.exists() )
					{
						// Resetting the status to READY also stamps lastChangeTime through
						// itemListener.
						cacheMap.setStatus( key, CacheItem.Status.READY );
						
						Intent broadcast = new Intent();
						broadcast.setAction( "com.welbera.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						broadcast.putExtra( "com.welbera.terbaru.extra.FROM_URI", key );
						broadcast.putExtra( "com.welbera.terbaru.extra.TO_PATH", path );
						broadcaster.sendBroadcast( broadcast );
						return true;
					}
				}
				// Without a connection the item keeps its status and false is returned.
				if( ConnectionUtil.isConnected() )
				{
					cacheMap.setStatus( key, CacheItem.Status.QUEUED );
					File cacheDir = new File( cacheMap.getDirectory() );
					cacheDir.mkdirs();
					// A fresh path is assigned to the key before the downloader starts, and the
					// downloader is told that path.
					String path = cacheMap.getNewPath( key );
					cacheMap.setPath( key, path );
					Intent downloadIntent = new Intent( this, FileDownloader.class );
					downloadIntent.putExtra( "com.welbera.terbaru.extra.FROM_URI", key );
					downloadIntent.putExtra( "com.welbera.terbaru.extra.TO_PATH", cacheMap.getPath( key ) );
					downloadIntent.putExtra( "com.welbera.terbaru.extra.ACCEPT_HEADER", AudioCacheService.AUDIO_FILE_ACCEPT_HEADER );
					downloadIntent.putExtra( "com.welbera.terbaru.extra.AUTOPLAY", autoplay );
					// Tags the download with the cache file current now; when results come back,
					// FileDownloaderReceiver compares this tag with currentFilename to decide
					// which map they belong to.
					downloadIntent.putExtra( "com.welbera.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename );
					downloadIntent.putExtra( "com.welbera.terbaru.extra.TIMESTAMP", System.currentTimeMillis() );
					if( intent != null )
					{
						downloadIntent.putExtra( "com.welbera.terbaru.extra.AUTOPLAY_INTENT", intent );
					}
					downloadIntent.putExtra( "com.welbera.terbaru.extra.OVERWRITE", false );
					// text/html is the only MIME type passed to the downloader as unacceptable.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					final String textHtmlMimeType = "text/html";
					unacceptableMimeTypes.add( textHtmlMimeType );
					downloadIntent.putStringArrayListExtra( "com.welbera.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
					NotificationCompat.Builder builder = getNotificationBuilder();
					Notification notification = builder.setContentText( "" ).build();
					// Counted before entering the foreground; each terminal event for a pending
					// key takes one off again.
					activeDownloads++;
					// Calling this again for every download reuses the same notification id, so
					// one notification covers all of them.
					startForeground( R.id.audio_download_notification, notification );
					startService( downloadIntent );
					addPendingDownload( key );
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public IBinder onBind( Intent intent )
	{
		// Binding clients get a ServiceBinder around this instance and call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>( this );
	}
	
	/**
	 * The broadcaster is set first, because the broadcast helpers and receiver registration use
	 * it. Each receiver is created and registered only when its field is null, and the saving and
	 * loading names start as "".
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance( this );
		notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationChannel channel = new NotificationChannel( "audio_cache", getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}
		
		// The shared EMPTY instance is swapped for a fresh map, so the listener assigned next is
		// never attached to it.
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
		{
			cacheMap = new AudioCacheMap( cacheMapListener );
		}
		cacheMap.statusListener = itemListener;
		
		if( downloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.welbera.terbaru.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.welbera.terbaru.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.welbera.terbaru.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.welbera.terbaru.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.welbera.terbaru.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null )
			{
				broadcaster.registerReceiver( downloaderReceiver, filter );
			}
		}
		
		if( saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.welbera.terbaru.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.welbera.terbaru.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.welbera.terbaru.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null )
			{
				broadcaster.registerReceiver( saverReceiver, filter );
				savingFilename = "";
			}
		}
		
		if( loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.welbera.terbaru.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.welbera.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.welbera.terbaru.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.welbera.terbaru.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null )
			{
				broadcaster.registerReceiver( loaderReceiver, filter );
				loadingFilename = "";
			}
		}
		
		if( updaterReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.welbera.terbaru.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.welbera.terbaru.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.welbera.terbaru.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null )
			{
				broadcaster.registerReceiver( updaterReceiver, filter );
			}
		}
	}
	
	/**
	 * Receivers are unregistered first, so results arriving later are not handled. The final save
	 * therefore starts the saver, but its SAVED result is not received. Callbacks are then
	 * detached from the map, which may stay registered in the static table.
	 */
	@Override
	public void onDestroy()
	{
		if( downloaderReceiver != null )
		{
			broadcaster.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if( saverReceiver != null )
		{
			broadcaster.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			// With savingFilename reset here, the saveIfChanged call below is not skipped as a
			// duplicate.
			savingFilename = "";
		}
		if( loaderReceiver != null )
		{
			broadcaster.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFilename = "";
		}
		if( updaterReceiver != null )
		{
			broadcaster.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}
		
		saveIfChanged();
		if( cacheMap != null )
		{
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY means the
	 * system does not recreate the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		String action = intent.getAction();
		
		if( action.equals( "com.welbera.terbaru.AudioCache.action.START" ) )
		{
			
		}
		else if( action.equals( "com.welbera.terbaru.AudioCache.action.SAVE_CACHE" ) )
		{
			String filename = intent.getStringExtra( "com.welbera.terbaru.extra.FILENAME" );
			// An empty requested name falls back to the current file; with no current file either,
			// saveCache receives the empty name and nothing is saved.
			if( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 )
			{
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED true, the save runs only when there are unsaved changes;
			// otherwise it always runs.
			boolean ifModifiedOnly = intent.getBooleanExtra( "com.welbera.terbaru.extra.ONLY_IF_CHANGED", false );
			if( !ifModifiedOnly || hasPendingChanges() )
			{
				saveCache( filename );
			}
		}
		else if( action.equals( "com.welbera.terbaru.AudioCache.action.LOAD_CACHE" ) )
		{
			String filename = intent.getStringExtra( "com.welbera.terbaru.extra.FILENAME" );
			if( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 )
			{
				filename = currentFilename;
			}
			loadCache( filename );
		}
		else if( action.equals( "com.welbera.terbaru.AudioCache.action.SET_ITEM" ) )
		{
			
		}
		else if( action.equals( "com.welbera.terbaru.AudioCache.action.DOWNLOAD" ) )
		{
			// The OVERWRITE extra is passed as autostart, so true forces a download even when the
			// item is cached.
			startDownload( intent.getStringExtra( "com.welbera.terbaru.extra.FROM_URI" ), 
				intent.getBooleanExtra( "com.welbera.terbaru.extra.OVERWRITE", false ),
				intent.getBooleanExtra( "com.welbera.terbaru.extra.AUTOPLAY", false ),
				(PendingIntent) intent.getParcelableExtra( "com.welbera.terbaru.extra.AUTOPLAY_INTENT" ) );
		}
		else if( action.equals( "com.welbera.terbaru.AudioCache.action.DELETE" ) )
		{
			deleteCache( intent.getStringExtra( "com.welbera.terbaru.extra.FROM_URI" ) );
		}
		return START_NOT_STICKY;
	}
	
	final boolean isPendingDownload( String key )
	{
		return ( pendingDownloads != null && key != null && pendingDownloads.contains( key ) );
	}
	
	public final boolean startDownloadSimple( String key )
	{
		return startDownload( key, false, false, null );
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. This method sends CANCEL to FileDownloader,
	 * and the item status and counters change later when the CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String key)
	{
		if( cacheMap != null )
		{
			if( key != null && key.length() > 0 )
			{
				CacheItem.Status status = cacheMap.getStatus( key );
				if( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
				{
					Intent intent = new Intent( "com.welbera.terbaru.FileDownloader.action.CANCEL", null, 
						getApplicationContext(), FileDownloader.class );
					intent.putExtra( "com.welbera.terbaru.extra.FROM_URI", key );
					intent.putExtra( "com.welbera.terbaru.extra.TIMESTAMP", System.currentTimeMillis() );
					intent.putExtra( "com.welbera.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename );
					startService( intent );
				}
			}
		}
	}
	
	/**
	 * Needs a connection and a cached key. The returned true means the entry was handled: a file
	 * on disk is deleted asynchronously, and the callback clears the flag, sets READY and
	 * broadcasts DELETED, or broadcasts an error. A file already gone is reset at once without a
	 * broadcast. A cached key with an empty path also returns true.
	 */
	public final boolean deleteCache( String key )
	{
		if( cacheMap != null )
		{
			if( key != null && key.length() > 0 )
			{
				if( ConnectionUtil.isConnected() )
				{
					if( cacheMap.isInCache( key ) )
					{
						final String path = cacheMap.getPath( key );
						if( path != null && path.length() > 0 )
						{
							File file = new File( path );
							if( file.exists() )
							{
								FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.ResultCallback() {
									@Override
									public final void onResult( boolean success )
									{
										if( success )
										{
											cacheMap.setFlag( key, false );
											cacheMap.setStatus( key, CacheItem.Status.READY );
											AudioCacheService.this.broadcastDeleted( key, path );
										}
										else
										{
											AudioCacheService.this.broadcastErrorFor( key, 
												AudioCacheService.this.getString( R.string.unable_to_delete_file, path ) );
										}
									}
								} );
								task.execute( path );
								return true;
							}
							else
							{
								cacheMap.setFlag( key, false );
								cacheMap.setStatus( key, CacheItem.Status.READY );
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Falls back to CacheItem.empty() once onDestroy has cleared the map.
	 */
	public final CacheItem getCacheItem( String key )
	{
		if( cacheMap != null )
		{
			return cacheMap.getItem( key );
		}
		return CacheItem.empty();
	}
	
	public final boolean isDownloaded( String key )
	{
		if( cacheMap != null )
		{
			return cacheMap.isDownloaded( key );
		}
		return false;
	}
	
	public final boolean isInCache( String key )
	{
		if( cacheMap != null )
		{
			return cacheMap.isInCache( key );
		}
		return false;
	}
	
	/**
	 * Returns "" instead of null when there is no map.
	 */
	public final String getCachePath( String key )
	{
		if( cacheMap != null )
		{
			return cacheMap.getPath( key );
		}
		return "";
	}
	
	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}
	
	/**
	 * Returning true makes the system call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind( Intent intent )
	{
		return true;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	final void broadcastCancelled( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( "com.welbera.terbaru.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.welbera.terbaru.extra.FILENAME", filename );
		broadcaster.sendBroadcast( intent );
	}
	
	final void broadcastLoaded( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( "com.welbera.terbaru.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.welbera.terbaru.extra.FILENAME", filename );
		broadcaster.sendBroadcast( intent );
	}
	
	final void broadcastDeleted( String key, String path )
	{
		Intent intent = new Intent();
		intent.setAction( "com.welbera.terbaru.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.welbera.terbaru.extra.FROM_URI", key );
		intent.putExtra( "com.welbera.terbaru.extra.TO_PATH", path );
		broadcaster.sendBroadcast( intent );
	}
	
	/**
	 * The key goes in the FILE extra and the human-readable text in ERROR_MESSAGE.
	 */
	final void broadcastErrorFor( String key, String message )
	{
		Intent intent = new Intent();
		intent.setAction( "com.welbera.terbaru.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.welbera.terbaru.extra.ERROR_MESSAGE", message );
		intent.putExtra( "com.welbera.terbaru.extra.FILE", key );
		broadcaster.sendBroadcast( intent );
	}
	
	/**
	 * Handles FileDownloader events. An event is applied to the current map only when it is tagged
	 * with currentFilename, or when the key is already downloaded in the current map; anything
	 * else is dropped. The exception is DOWNLOADED, which also forwards downloads tagged for
	 * another cache file to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			String intentFilename = intent.getStringExtra( "com.welbera.terbaru.extra.AUDIO_CACHE_FILENAME" );
			// A missing tag counts as not current.
			boolean sameAsCurrent = ( intentFilename != null && intentFilename.equals( AudioCacheService.this.currentFilename ) );
			
			if( "com.welbera.terbaru.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				String key = intent.getStringExtra( "com.welbera.terbaru.extra.FROM_URI" );
				if( key == null || key.length() <= 0 )
				{
					return;
				}
				if( !sameAsCurrent && !cacheMap.isDownloaded( key ) )
				{
					return;
				}
				
				final String path = intent.getStringExtra( "com.welbera.terbaru.extra.TO_PATH" );
				
				cacheMap.setStatus( key, CacheItem.Status.DOWNLOADING );
				
				// Marking the key pending here lets its later terminal event be counted even if
				// startDownload did not add it.
				AudioCacheService.this.addPendingDownload( key );
				
				Intent broadcast = new Intent();
				broadcast.setAction( "com.welbera.terbaru.AudioCache.broadcast.DOWNLOADING" );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( "com.welbera.terbaru.extra.FROM_URI", key );
				broadcast.putExtra( "com.welbera.terbaru.extra.TO_PATH", path );
				broadcaster.sendBroadcast( broadcast );
			}
			
			if( "com.welbera.terbaru.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.welbera.terbaru.extra.FROM_URI" );
				if( key == null || key.length() <= 0 )
				{
					return;
				}
				
				// The local copy flag is set before the status, so anything reacting to DOWNLOADED
				// already sees the copy recorded.
				if( sameAsCurrent || cacheMap.isDownloaded( key ) )
				{
					final String path = intent.getStringExtra( "com.welbera.terbaru.extra.TO_PATH" );
					
					cacheMap.setFlag( key, true );
					cacheMap.setStatus( key, CacheItem.Status.DOWNLOADED );
					
					boolean autoplay = intent.getBooleanExtra( "com.welbera.terbaru.extra.AUTOPLAY", false );
					if( autoplay )
					{
						PendingIntent piAutoplay = intent.getParcelableExtra( "com.welbera.terbaru.extra.AUTOPLAY_INTENT" );
						if( piAutoplay != null )
						{
							try
							{
								// A cancelled PendingIntent is ignored; the download still counts
								// as finished.
								piAutoplay.send();
							}
							catch( PendingIntent.CanceledException e )
							{}
						}
					}
					
					// Read before the key is removed below, because after removal
					// isPendingDownload would report false.
					boolean fromPending = sameAsCurrent || AudioCacheService.this.isPendingDownload( key );
					
					if( AudioCacheService.this.pendingDownloads != null )
					{
						AudioCacheService.this.pendingDownloads.remove( key );
						if( AudioCacheService.this.pendingDownloads.isEmpty() )
						{
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					
					AudioCacheService.this.broadcastDownloaded( key, path );
					
					// Only this service's own downloads move the counter. Example: with two active
					// downloads, the first DOWNLOADED leaves 1 and the notification stays; the
					// second reaches 0, saves the changes and stopForeground(true) removes the
					// notification.
					if( fromPending )
					{
						AudioCacheService.this.activeDownloads--;
						if( AudioCacheService.this.activeDownloads <= 0 )
						{
							AudioCacheService.this.activeDownloads = 0;
							
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground( true );
						}
					}
				}
				
				// a download made for another cache file is recorded in that file by the updater
				if( !sameAsCurrent )
				{
					// Nothing is forwarded without a tag, a key and a path.
					final String path = intent.getStringExtra( "com.welbera.terbaru.extra.TO_PATH" );
					if( intentFilename == null || intentFilename.length() <= 0 )
						return;
					if( key == null || key.length() <= 0 )
						return;
					if( path == null || path.length() <= 0 )
						return;
					
					Intent updateIntent = new Intent( "com.welbera.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, 
						AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class );
					if( intent != null )
					{
						// Copying all downloader extras carries AUTOPLAY and AUTOPLAY_INTENT
						// along; the explicit extras below are set afterwards.
						updateIntent.putExtras( intent.getExtras() );
					}
					updateIntent.putExtra( "com.welbera.terbaru.extra.AUDIO_CACHE_FILENAME", intentFilename );
					updateIntent.putExtra( "com.welbera.terbaru.extra.KEY", key );
					updateIntent.putExtra( "com.welbera.terbaru.extra.PATH", path );
					ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
				}
				// Returning here skips the remaining action checks, which cannot match anyway.
				return;
			}
			
			if( "com.welbera.terbaru.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String key = intent.getStringExtra( "com.welbera.terbaru.extra.FROM_URI" );
				if( key == null || key.length() <= 0 )
				{
					return;
				}
				if( !sameAsCurrent && !cacheMap.isDownloaded( key ) )
				{
					return;
				}
				
				// Missing extras read as 0. With total 0 and progress 0, setProgress(0, 0, false)
				// shows no progress bar.
				long progress = intent.getLongExtra( "com.welbera.terbaru.extra.PROGRESS_BYTES", 0 );
				long total = intent.getLongExtra( "com.welbera.terbaru.extra.TOTAL_BYTES", 0 );
				
				String filename = "";
				String path = intent.getStringExtra( "com.welbera.terbaru.extra.TO_PATH" );
				if( path != null )
				{
					filename = path;
					// Keeps only the last path segment, e.g. "/data/cache/a.mp3" becomes "a.mp3".
					// A backslash is tried when there is no slash, and a path with neither is
					// shown whole.
					int n = path.lastIndexOf( '/' );
					if( n < 0 )
					{
						n = path.lastIndexOf( '\\' );
					}
					if( n >= 0 )
					{
						filename = path.substring( n + 1 );
					}
				}
				Notification notification = AudioCacheService.this.getNotificationBuilder()
					.setContentText( filename )
					.setProgress( (int) total, (int) progress, false ).build();
				// Same id as startForeground, so the foreground notification itself is updated.
				AudioCacheService.this.notificationManager.notify( R.id.audio_download_notification, notification );
			}
			
			if( "com.welbera.terbaru.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.welbera.terbaru.extra.FROM_URI" );
				if( key == null || key.length() <= 0 )
				{
					return;
				}
				if( !sameAsCurrent && !cacheMap.isDownloaded( key ) )
				{
					return;
				}
				
				// The status is set even for keys that are not pending; only pending keys change
				// the counter.
				cacheMap.setStatus( key, CacheItem.Status.CANCELLED );
				
				boolean fromPending = sameAsCurrent || AudioCacheService.this.isPendingDownload( key );
				if( !fromPending )
				{
					return;
				}

				if( AudioCacheService.this.pendingDownloads != null )
				{
					AudioCacheService.this.pendingDownloads.remove( key );
					if( AudioCacheService.this.pendingDownloads.isEmpty() )
					{
						AudioCacheService.this.pendingDownloads = null;
					}
				}
				
				AudioCacheService.this.activeDownloads--;
				if( AudioCacheService.this.activeDownloads <= 0 )
				{
					AudioCacheService.this.activeDownloads = 0;
					
					AudioCacheService.this.saveIfChanged();
					AudioCacheService.this.stopForeground( true );
				}
			}
			
			if( "com.welbera.terbaru.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String key = intent.getStringExtra( "com.welbera.terbaru.extra.FROM_URI" );
				if( key == null || key.length() <= 0 )
				{
					return;
				}
				if( !sameAsCurrent && !cacheMap.isDownloaded( key ) )
				{
					return;
				}
				
				cacheMap.setStatus( key, CacheItem.Status.ERROR );

				String error_message = intent.getStringExtra( "com.welbera.terbaru.extra.ERROR_MESSAGE" );
				if( error_message != null && error_message.length() > 0 )
				{
					Intent broadcast = new Intent();
					broadcast.setAction( "com.welbera.terbaru.AudioCache.broadcast.ERROR" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					// A non-empty downloader message is sent in the FILE extra; without one the
					// generic error broadcast is used.
					broadcast.putExtra( "com.welbera.terbaru.extra.FILE", error_message );
					broadcaster.sendBroadcast( broadcast );
				}
				else
				{
					AudioCacheService.this.broadcastError();
				}
				
				boolean fromPending = sameAsCurrent || AudioCacheService.this.isPendingDownload( key );
				if( !fromPending )
				{
					return;
				}

				if( AudioCacheService.this.pendingDownloads != null )
				{
					AudioCacheService.this.pendingDownloads.remove( key );
					if( AudioCacheService.this.pendingDownloads.isEmpty() )
					{
						AudioCacheService.this.pendingDownloads = null;
					}
				}
				
				AudioCacheService.this.activeDownloads--;
				if( AudioCacheService.this.activeDownloads <= 0 )
				{
					AudioCacheService.this.activeDownloads = 0;
					
					AudioCacheService.this.saveIfChanged();
					AudioCacheService.this.stopForeground( true );
				}
			}
		}
	}
	
	/**
	 * Handles results from AudioCacheUpdater, which records downloads made for another cache file.
	 * SAVED always broadcasts DOWNLOADED and fires autoplay when requested. SAVED, CANCELLED and
	 * ERROR all change the counter only for keys still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if( "com.welbera.terbaru.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.welbera.terbaru.extra.KEY" );
				if( key == null || key.length() <= 0 )
				{
					return;
				}
				
				final String path = intent.getStringExtra( "com.welbera.terbaru.extra.PATH" );
				
				boolean autoplay = intent.getBooleanExtra( "com.welbera.terbaru.extra.AUTOPLAY", false );
				if( autoplay )
				{
					PendingIntent piAutoplay = intent.getParcelableExtra( "com.welbera.terbaru.extra.AUTOPLAY_INTENT" );
					if( piAutoplay != null )
					{
						try
						{
							piAutoplay.send();
						}
						catch( PendingIntent.CanceledException e )
						{}
					}
				}
				
				boolean fromPending = AudioCacheService.this.isPendingDownload( key );
				if( fromPending )
				{
					// isPendingDownload returned true, so the set is non-null at this point.
					AudioCacheService.this.pendingDownloads.remove( key );
					if( AudioCacheService.this.pendingDownloads != null && AudioCacheService.this.pendingDownloads.isEmpty() )
					{
						AudioCacheService.this.pendingDownloads = null;
					}
					
					AudioCacheService.this.broadcastDownloaded( key, path );
					
					AudioCacheService.this.activeDownloads--;
					if( AudioCacheService.this.activeDownloads <= 0 )
					{
						AudioCacheService.this.activeDownloads = 0;
						
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground( true );
					}
				}
				else
				{
					AudioCacheService.this.broadcastDownloaded( key, path );
				}
			}
			
			if( "com.welbera.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.welbera.terbaru.extra.KEY" );
				if( key == null || key.length() <= 0 )
				{
					return;
				}
				
				if( !AudioCacheService.this.isPendingDownload( key ) )
				{
					return;
				}

				AudioCacheService.this.pendingDownloads.remove( key );
				if( AudioCacheService.this.pendingDownloads != null && AudioCacheService.this.pendingDownloads.isEmpty() )
				{
					AudioCacheService.this.pendingDownloads = null;
				}
				
				AudioCacheService.this.activeDownloads--;
				if( AudioCacheService.this.activeDownloads <= 0 )
				{
					AudioCacheService.this.activeDownloads = 0;
					
					AudioCacheService.this.saveIfChanged();
					AudioCacheService.this.stopForeground( true );
				}
			}
			
			if( "com.welbera.terbaru.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
			{
				String key = intent.getStringExtra( "com.welbera.terbaru.extra.KEY" );
				if( key == null || key.length() <= 0 )
				{
					return;
				}
				
				if( !AudioCacheService.this.isPendingDownload( key ) )
				{
					return;
				}

				AudioCacheService.this.pendingDownloads.remove( key );
				if( AudioCacheService.this.pendingDownloads != null && AudioCacheService.this.pendingDownloads.isEmpty() )
				{
					AudioCacheService.this.pendingDownloads = null;
				}
				
				AudioCacheService.this.activeDownloads--;
				if( AudioCacheService.this.activeDownloads <= 0 )
				{
					AudioCacheService.this.activeDownloads = 0;
					
					AudioCacheService.this.saveIfChanged();
					AudioCacheService.this.stopForeground( true );
				}
			}
		}
	}
	
	/**
	 * Handles saver results, ignoring any whose name is not the one being saved. Each handled
	 * outcome clears savingFilename and then starts any pending load, so a load waits until the
	 * save has finished.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if( "com.welbera.terbaru.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				String receivedFilename = intent.getStringExtra( "com.welbera.terbaru.extra.FILENAME" );
				if( receivedFilename == null || !receivedFilename.equals( AudioCacheService.this.savingFilename ) )
					return;
				// The time the save started, so a change made while it ran still counts as unsaved.
				AudioCacheService.this.lastSaveTime = intent.getLongExtra( "com.welbera.terbaru.extra.TIMESTAMP", 0L );
				Intent broadcast = new Intent();
				broadcast.setAction( "com.welbera.terbaru.AudioCache.broadcast.SAVED" );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( "com.welbera.terbaru.extra.FILENAME", receivedFilename );
				broadcaster.sendBroadcast( broadcast );
				AudioCacheService.this.savingFilename = "";
				
				if( AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0 )
				{
					AudioCacheService.this.loadCache( AudioCacheService.this.pendingLoadFilename );
					AudioCacheService.this.pendingLoadFilename = "";
				}
			}
			if( "com.welbera.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
			{
				String receivedFilename = intent.getStringExtra( "com.welbera.terbaru.extra.FILENAME" );
				if( receivedFilename != null && receivedFilename.equals( AudioCacheService.this.savingFilename ) )
				{
					AudioCacheService.this.broadcastCancelled( receivedFilename );
					
					AudioCacheService.this.savingFilename = "";
					if( AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0 )
					{
						AudioCacheService.this.loadCache( AudioCacheService.this.pendingLoadFilename );
						AudioCacheService.this.pendingLoadFilename = "";
					}
				}
			}
			if( "com.welbera.terbaru.AudioCacheSaver.broadcast.ERROR".equals( action ) )
			{
				String receivedFilename = intent.getStringExtra( "com.welbera.terbaru.extra.FILENAME" );
				if( receivedFilename != null && receivedFilename.equals( AudioCacheService.this.savingFilename ) )
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if( AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0 )
					{
						AudioCacheService.this.loadCache( AudioCacheService.this.pendingLoadFilename );
						AudioCacheService.this.pendingLoadFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles two loader flows. A normal load of the current file is adopted as the current map. A
	 * MERGE_AND_DELETE load of another file, started by loadIfNotMissing, is merged with the
	 * current map, after which its stored file is deleted and marked as not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if( "com.welbera.terbaru.AudioCacheLoader.broadcast.LOADED".equals( action ) )
			{
				String receivedFilename = intent.getStringExtra( "com.welbera.terbaru.extra.FILENAME" );
				if( receivedFilename == null || receivedFilename.length() <= 0 )
				{
					return;
				}
				boolean deleteAfterMerge = intent.getBooleanExtra( "com.welbera.terbaru.extra.MERGE_AND_DELETE", false );
				if( deleteAfterMerge )
				{
					// A merge load of the current file itself is ignored.
					if( receivedFilename.equals( AudioCacheService.this.currentFilename ) )
					{
						return;
					}
					
					// Nothing happens when no map is registered under the loaded name.
					AudioCacheMap other = getCacheMap( receivedFilename );
					if( other != null )
					{
						other.deleteCallback = cacheMapListener;
						other.statusListener = itemListener;
						
						if( other != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null )
						{
							// The other map absorbs the current entries and then takes over as the
							// current map under the current name, so both sets of entries survive.
							other.merge( AudioCacheService.this.cacheMap );
						}
						
						// put the merged cache in place of the current cache
						AudioCacheService.this.cacheMap = other;
						putCacheMap( currentFilename, cacheMap );
						
						// The source is resolved in the app's private files directory and deleted
						// asynchronously; the delete result is ignored.
						File fileFrom = AudioCacheService.this.getFileStreamPath( receivedFilename );
						final String path = fileFrom.getAbsolutePath();
						if( fileFrom.exists() )
						{
							FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.ResultCallback() {
								@Override
								public final void onResult( boolean success )
								{}
							} );
							task.execute( path );
						}
						
						// Marked and unregistered so the merged file is never loaded or merged
						// again.
						markNotFound( AudioCacheService.this, receivedFilename );
						if( receivedFilename.length() > 0 && cacheMaps != null )
						{
							cacheMaps.remove( receivedFilename );
						}
						
						// Stamping a change makes the next saveIfChanged write the merged map
						// under the current name.
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded( receivedFilename );
					}
				}
				else
				{
					// Ordinary loads count only for the current file; results for any other name
					// are dropped.
					if( receivedFilename.equals( AudioCacheService.this.currentFilename ) )
					{
						// The loaded map registered under this name is rewired to this service and
						// absorbs the entries of the map that was current, unless both are the
						// same object.
						setCurrentFile( receivedFilename, true );
						if( receivedFilename.equals( AudioCacheService.this.pendingLoadFilename ) )
						{
							AudioCacheService.this.pendingLoadFilename = "";
						}
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded( receivedFilename );
						
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			if( "com.welbera.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
			{
				String receivedFilename = intent.getStringExtra( "com.welbera.terbaru.extra.FILENAME" );
				if( receivedFilename != null && receivedFilename.equals( AudioCacheService.this.loadingFilename ) )
				{
					AudioCacheService.this.broadcastCancelled( receivedFilename );
					
					AudioCacheService.this.loadingFilename = "";
				}
			}
			if( "com.welbera.terbaru.AudioCacheLoader.broadcast.ERROR".equals( action ) )
			{
				String receivedFilename = intent.getStringExtra( "com.welbera.terbaru.extra.FILENAME" );
				boolean deleteAfterMerge = intent.getBooleanExtra( "com.welbera.terbaru.extra.MERGE_AND_DELETE", false );
				// Errors in a merge load are ignored.
				if( deleteAfterMerge )
				{
					
				}
				else
				{
					if( receivedFilename != null && receivedFilename.equals( AudioCacheService.this.loadingFilename ) )
					{
						AudioCacheService.this.broadcastError();
						
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			if( "com.welbera.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
			{
				String receivedFilename = intent.getStringExtra( "com.welbera.terbaru.extra.FILENAME" );
				boolean deleteAfterMerge = intent.getBooleanExtra( "com.welbera.terbaru.extra.MERGE_AND_DELETE", false );
				// A missing merge source is marked, so loadIfNotMissing does not request it again.
				if( deleteAfterMerge )
				{
					markNotFound( AudioCacheService.this, receivedFilename );
				}
				else
				{
					if( receivedFilename != null && receivedFilename.equals( AudioCacheService.this.loadingFilename ) )
					{
						AudioCacheService.this.broadcastError();
						
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Expects a non-null name. Skips names already marked not found and the current file, then
	 * starts a merge-and-delete load. loadingFilename is not set here, so repeated calls each
	 * start the loader.
	 */
	public final void loadIfNotMissing( String filename )
	{
		if( filename.length() <= 0 )
			return;
		// files already reported missing are not loaded again
		boolean notFound = false;
		SharedPreferences prefs = getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
		if( prefs != null )
		{
			notFound = prefs.getBoolean( "notfound_" + filename, false );
		}
		if( notFound || filename.equals( currentFilename ) )
			return;
		Intent intent = new Intent( this, AudioCacheLoader.class );
		intent.putExtra( "com.welbera.terbaru.extra.FILENAME", filename );
		intent.putExtra( "com.welbera.terbaru.extra.MERGE_AND_DELETE", true );
		startService( intent );
	}
	
	/**
	 * The same name does nothing. When a map exists but no file was chosen yet, the map is merged
	 * into any map registered under the new name, or registered under it. Otherwise the current
	 * map is saved under its old name and the new file is taken up with loadExisting false, so its
	 * own registered map or a fresh load replaces the current entries.
	 */
	public final void setCurrentCache( String filename )
	{
		if( filename.length() <= 0 )
			return;
		
		if( cacheMap != null )
		{
			if( filename.equals( currentFilename ) )
				return;
			if( currentFilename != null && currentFilename.length() > 0 )
			{
				putCacheMap( currentFilename, cacheMap );
				saveCache( currentFilename );
			}
			else
			{
				setCurrentFile( filename, true );
				return;
			}
		}
		setCurrentFile( filename, false ); // 현재 맵 설정
	}
	
	/**
	 * Sent to FileDownloader as the ACCEPT_HEADER extra for every download.
	 */
	private static final String AUDIO_FILE_ACCEPT_HEADER = "audio/*";
}
