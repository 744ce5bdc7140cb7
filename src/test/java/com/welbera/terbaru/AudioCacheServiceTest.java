/*
 * Exercises the audio cache service in Robolectric through a ServiceHost that starts it with
 * intents, binds to it directly and records the local broadcasts named in its field. Downloads
 * come from a real local HTTP server. Results are checked three ways: through broadcasts, through
 * the bound service's answers, and through cache map files reloaded from the app's files
 * directory. The service keeps a static registry of maps by file name, so every test first clears
 * the names used here. The host is closed after each test.
 */
package com.welbera.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's actions, broadcasts and extras and for the downloader's
     * broadcasts; every action and extra key in the tests is one of these plus a name.
     */
    static final String ACTION = "com.welbera.terbaru.AudioCache.action.";
    static final String BROADCAST = "com.welbera.terbaru.AudioCache.broadcast.";
    static final String EXTRA = "com.welbera.terbaru.extra.";
    static final String FD = "com.welbera.terbaru.FileDownloader.broadcast.";
    static final byte[] AUDIO = "not really mp3 but served as audio".getBytes();

    /**
     * The broadcasts the tests wait for or count, including those sent by the saver, loader and
     * updater helpers; an action a test awaits has to be listed here.
     */
    private final ServiceHost host = new ServiceHost().listen(
            BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE",
            BROADCAST + "LOADED", BROADCAST + "SAVED", FD + "PROGRESS", FD + "CANCELLED",
            "com.welbera.terbaru.AudioCacheSaver.broadcast.SAVED",
            "com.welbera.terbaru.AudioCacheLoader.broadcast.LOADED",
            "com.welbera.terbaru.AudioCacheUpdater.broadcast.SAVED");

    @Before
    public void clearRegistry() {
        // putCacheMap with null drops a registry entry. The registry is static and outlives a
        // single test, so without this a map loaded or saved in one test would be seen by the
        // next.
        for (String name : new String[] {"audio_cache.dat", "Audio493139_cache.dat", "c5.dat", "other.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    @After
    public void stop() {
        host.close();
    }

    private AudioCacheService bound(String cacheFile) {
        // Binds by calling onBind directly and taking the instance back out of the returned
        // binder, so tests call the service's methods without a connection; a null file name keeps
        // whatever cache the service picked itself.
        AudioCacheService service = host.service(AudioCacheService.class);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(host.app, AudioCacheService.class));
        AudioCacheService acs = binder.serviceRef.get();
        if (cacheFile != null) {
            acs.setCurrentCache(cacheFile);
        }
        return acs;
    }

    /**
     * Only String and Boolean values become extras; any other value is dropped and the intent goes
     * out without it.
     */
    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
        if (value instanceof String) {
            intent.putExtra(EXTRA + extra, (String) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(EXTRA + extra, (Boolean) value);
        }
        host.start(intent);
    }

    private Intent download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        // AUTOPLAY is true exactly when a pending intent is given, and the pending intent,
        // possibly null, rides along in the same intent; the first test checks that it gets sent.
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay != null);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        host.start(intent);
        return intent;
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadStoresTheTrackRecordsItSavesTheMapAndAutoplays() throws Exception {
        // Port 0 lets the server pick a free port; the returned base address plus the path is the
        // URL the service downloads from.
        String uri = host.serve(0, "/track.mp3", ServiceHost.answer(200, "audio/mpeg", AUDIO)) + "/track.mp3";
        AudioCacheService acs = bound("audio_cache.dat");
        final NotificationManager manager = notifications();
        final boolean[] shown = new boolean[1];
        IntentFilter progress = new IntentFilter(FD + "PROGRESS");
        // A filter matches only intents whose categories it all lists, and the downloader's
        // broadcasts carry CATEGORY_DEFAULT, as the one built in the last-but-one test does.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast checks whether the download notification is up at that moment.
        // The or-assignment keeps the flag true once any check saw it, which matters because the
        // notification is gone again by the end.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                shown[0] |= shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
            }
        }, progress);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        download(uri, autoplay);

        // The awaits follow the service's order: it announces the download, the downloader reports
        // progress while the notification is up, and only then does DOWNLOADED carry the stored
        // path.
        host.await(BROADCAST + "DOWNLOADING");
        host.await(FD + "PROGRESS");
        assertTrue(shown[0]);
        Intent done = host.await(BROADCAST + "DOWNLOADED");
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(new File(host.app.getFilesDir(), "audio_cache").getPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, acs.getCacheItem(uri).status);
        assertTrue(acs.isInCache(uri));
        assertEquals(path, acs.getCachePath(uri));
        // The autoplay pending intent goes out as an ordinary app broadcast, which the shadow app
        // records separately from the local ones.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // the last download saves the map and takes the notification down
        host.await("com.welbera.terbaru.AudioCacheSaver.broadcast.SAVED");
        host.await(BROADCAST + "SAVED");
        // A fresh map read from the saved file proves the entry reached disk, not just the
        // service's memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, "audio_cache.dat", null);
        assertTrue(saved.isInCache(uri));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadOfACachedTrackIsNotRepeated() throws Exception {
        String uri = host.serve(0, "/track.mp3", ServiceHost.answer(200, "audio/mpeg", AUDIO)) + "/track.mp3";
        AudioCacheService acs = bound(null);
        download(uri, null);
        host.await(BROADCAST + "DOWNLOADED");

        // A second request for the same URL must be answered from the cache: ALREADY_IN_CACHE with
        // the stored path, status moved to READY, still a single DOWNLOADING broadcast and no
        // notification.
        download(uri, null);

        Intent again = host.await(BROADCAST + "ALREADY_IN_CACHE");
        assertEquals(acs.getCachePath(uri), again.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, acs.getCacheItem(uri).status);
        assertEquals(1, host.all(BROADCAST + "DOWNLOADING").size());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyItCannot() throws Exception {
        AudioCacheService acs = bound(null);
        File file = new File(host.app.getFilesDir(), "a.mp3");
        Files.write(file.toPath(), AUDIO);
        // Flag and path are set directly so the entry counts as cached without a download; DELETE
        // then removes both the file and the entry.
        acs.setItemFlag("http://x/a.mp3", true);
        acs.cacheMap.setPath("http://x/a.mp3", file.getPath());

        command("DELETE", "FROM_URI", "http://x/a.mp3");

        assertEquals(file.getPath(), host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(acs.isInCache("http://x/a.mp3"));

        // a non-empty directory can't be deleted
        File dir = new File(host.app.getFilesDir(), "b.mp3");
        assertTrue(new File(dir, "inside").mkdirs());
        acs.setItemFlag("http://x/b.mp3", true);
        acs.cacheMap.setPath("http://x/b.mp3", dir.getPath());

        command("DELETE", "FROM_URI", "http://x/b.mp3");

        // The error text is the unable_to_delete_file string formatted with the directory's path,
        // and the directory stays on disk.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, dir.getPath()),
                host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(dir.exists());
    }

    @Test
    public void bindingLoadsTheSavedMapAndMergesALegacyFile() throws Exception {
        // Two maps are written before binding: the current file holds track 1 and the legacy-named
        // file holds track 2.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setFlag("http://x/1.mp3", true);
        current.setPath("http://x/1.mp3", "/cache/1.mp3");
        current.save(host.app, "audio_cache.dat", null);
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setFlag("http://x/2.mp3", true);
        legacy.setPath("http://x/2.mp3", "/cache/2.mp3");
        legacy.save(host.app, "Audio493139_cache.dat", null);

        AudioCacheService acs = bound("audio_cache.dat");

        assertEquals("audio_cache.dat", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(acs.isInCache("http://x/1.mp3"));

        // Loading the legacy file merges into the current map rather than replacing it, so track 1
        // stays and track 2 gains its path. The legacy file is then deleted, which the last line
        // polls for rather than checking at once.
        acs.loadIfNotMissing("Audio493139_cache.dat");

        assertEquals("Audio493139_cache.dat",
                host.await(BROADCAST + "LOADED", 2).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(acs.isInCache("http://x/1.mp3"));
        assertEquals("/cache/2.mp3", acs.getCachePath("http://x/2.mp3"));
        final File legacyFile = new File(host.app.getFilesDir(), "Audio493139_cache.dat");
        host.awaitTrue(() -> !legacyFile.exists());
    }

    @Test
    public void saveOnlyIfChangedWritesAfterAChangeAndLoadReadsItBack() throws Exception {
        AudioCacheService acs = bound(null);
        File file = new File(host.app.getFilesDir(), "c5.dat");
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class);
        save.putExtra(EXTRA + "FILENAME", "c5.dat");
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);

        // With ONLY_IF_CHANGED and nothing changed, this save writes no file even after pending
        // work is pumped.
        host.start(save);
        host.pump();
        assertFalse(file.exists());

        // A status change marks the map changed, so this save hands the write to a separate saver
        // service, which the test starts by hand from the recorded started service.
        acs.setItemStatus("http://x/5.mp3", CacheItem.Status.QUEUED);
        host.start(save);
        host.start(shadowOf(host.app).getNextStartedService()); // the saver
        // Polls up to 2000 times at 5 ms each, ten seconds in all, until the saver has written the
        // file.
        for (int i = 0; i < 2000 && !file.exists(); i++) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        acs.setItemStatus("http://x/6.mp3", CacheItem.Status.PAUSED); // written after the save read the map

        host.await("com.welbera.terbaru.AudioCacheSaver.broadcast.SAVED");
        // The PAUSED entry came after the first save read the map, so the map is changed again and
        // a third save writes a second time.
        host.start(save);
        host.await("com.welbera.terbaru.AudioCacheSaver.broadcast.SAVED", 2);

        // Loading c5.dat fills the static registry entry, and finding both QUEUED and PAUSED there
        // shows the second write picked up the later change.
        command("LOAD_CACHE", "FILENAME", "c5.dat");

        host.await("com.welbera.terbaru.AudioCacheLoader.broadcast.LOADED");
        assertEquals(CacheItem.Status.QUEUED, AudioCacheService.getCacheMap("c5.dat").getStatus("http://x/5.mp3"));
        assertEquals(CacheItem.Status.PAUSED, AudioCacheService.getCacheMap("c5.dat").getStatus("http://x/6.mp3"));
    }

    @Test
    public void boundCallsAgreeAndReportStatusChanges() {
        AudioCacheService acs = bound(null);

        acs.setItemStatus("k", CacheItem.Status.PAUSED);
        acs.setItemFlag("k", true);
        acs.setItemProgress("k", 1234);

        // The STATUS_CHANGE broadcast carries the status's name and the item key under FILE.
        Intent change = host.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("PAUSED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        CacheItem item = acs.getCacheItem("k");
        assertEquals(1234, item.progress);
        assertTrue(item.cached);
        // The flag alone makes isDownloaded true, but isInCache also needs a path, and
        // getCachePath gives an empty string while none is set.
        assertTrue(acs.isDownloaded("k"));
        assertFalse(acs.isInCache("k")); // no path yet
        assertEquals("", acs.getCachePath("k"));
        assertFalse(acs.isDownloaded("other"));
    }

    @Test
    public void cancelDownloadStopsARunningDownloadAndLeavesNoFile() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Declares a 10 MiB body, 10 × 1024 × 1024 = 10,485,760 bytes, and writes exactly that as
        // 160 chunks of 64 KiB. After 48 chunks, 3 MiB, it flushes and blocks on the latch for up
        // to ten seconds, holding the download in progress while the test cancels it.
        String uri = host.serve(0, "/slow.mp3", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 10 * 1024 * 1024);
                OutputStream out = exchange.getResponseBody();
                byte[] chunk = new byte[64 * 1024];
                try {
                    for (int i = 0; i < 160; i++) {
                        if (i == 48) {
                            out.flush();
                            release.await(10, TimeUnit.SECONDS);
                        }
                        out.write(chunk);
                    }
                    out.close();
                } catch (IOException | InterruptedException e) {
                    exchange.close();
                }
            }
        }) + "/slow.mp3";
        AudioCacheService acs = bound(null);
        download(uri, null);
        host.await(FD + "PROGRESS");
        // The cache path is already set while the download runs, so it names the partial file that
        // cancelling must leave removed.
        String path = acs.getCachePath(uri);

        acs.cancelDownload(uri);
        // The server is released only after the cancel has been pumped, so the downloader is still
        // mid-transfer when it is told to stop.
        host.pump();
        release.countDown();

        host.await(FD + "CANCELLED", 2);
        assertFalse(new File(path).exists());
        assertTrue(host.all(BROADCAST + "DOWNLOADED").isEmpty());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        bound(null);
        // Imitates the downloader's finished broadcast for a different cache file. The service
        // records it in other.dat through its updater and then reports DOWNLOADED itself; reading
        // other.dat back shows the entry there with status DOWNLOADED.
        Intent downloaded = new Intent(FD + "DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(EXTRA + "FROM_URI", "http://x/7.mp3");
        downloaded.putExtra(EXTRA + "TO_PATH", "/cache/7.mp3");
        downloaded.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat");

        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloaded);

        host.await("com.welbera.terbaru.AudioCacheUpdater.broadcast.SAVED");
        assertEquals("http://x/7.mp3", host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap other = new AudioCacheMap(null);
        other.load(host.app, "other.dat", null);
        assertTrue(other.isInCache("http://x/7.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus("http://x/7.mp3"));
    }

    @Test
    public void offlineDownloadIsRefused() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service refuses: startDownloadSimple returns false, no
        // downloader service is started and no notification appears, so the port-1 URL is never
        // tried.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioCacheService acs = bound(null);

        assertFalse(acs.startDownloadSimple("http://127.0.0.1:1/a.mp3"));
        host.pump();

        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }
}
