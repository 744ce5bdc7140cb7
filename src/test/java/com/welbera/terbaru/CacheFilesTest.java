/*
 * Tests the audio cache's file pieces under Robolectric. The FileDownloader and AudioCacheLoader
 * services are started through one ServiceHost, and each test then waits for the broadcasts they
 * send. The AudioCacheMap tests call save, load, merge and setPath directly on files in the app's
 * files directory. The string constants rebuild the services' broadcast action and extra names, so
 * a renamed action or extra in a service must be renamed here too. The host is closed after every
 * test so that no service or listener carries over into the next one.
 */
package com.welbera.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileDownloader and AudioCacheLoader on their own, and the cache map's rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    /**
     * Prefix of the extras read back from broadcasts, as in EXTRA + "ERROR_MESSAGE", "TO_PATH",
     * "FROM_URI" and "FILENAME".
     */
    static final String EXTRA = "com.welbera.terbaru.extra.";
    static final String FD = "com.welbera.terbaru.FileDownloader.broadcast.";
    static final String LOADER = "com.welbera.terbaru.AudioCacheLoader.broadcast.";

    /**
     * Every action a test awaits has to be listed here. JUnit builds a new instance for each test,
     * so each test gets a fresh host.
     */
    private final ServiceHost host = new ServiceHost().listen(FD + "DOWNLOADED", FD + "ERROR", FD + "CANCELLED",
            LOADER + "LOADED", LOADER + "FILE_NOT_FOUND", LOADER + "ERROR");

    @After
    public void stop() {
        host.close();
    }

    /**
     * Starts a download request and bans text/html for every request, so a web page served in
     * place of audio is refused by its content type. A null destination leaves EXTRA_TO_PATH out,
     * and the downloader answers that with the invalid-parameters error.
     */
    private Intent fetch(String uri, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        if (to != null) {
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        }
        java.util.ArrayList<String> html = new java.util.ArrayList<String>();
        html.add("text/html");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, html);
        host.start(intent);
        return intent;
    }

    @Test
    public void downloaderRefusesHtmlHttpErrorsAndMissingExtras() throws Exception {
        // Only the first serve's base URL is kept, and the /gone and /ok.mp3 routes are reached
        // through that same base.
        String base = host.serve(0, "/page", ServiceHost.answer(200, "text/html; charset=utf-8",
                "<html></html>".getBytes()));
        host.serve(0, "/gone", ServiceHost.answer(404, "audio/mpeg", new byte[0]));
        host.serve(0, "/ok.mp3", ServiceHost.answer(200, "audio/mpeg", "abc".getBytes()));
        File to = new File(host.app.getFilesDir(), "out.mp3");

        // The page's content type carries a charset parameter, yet the request is still refused.
        // The check therefore can't be an exact match on the whole header, and no file may be left
        // behind.
        fetch(base + "/page", to);
        assertTrue(host.await(FD + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(to.exists());

        fetch(base + "/gone", to);
        // This is the second ERROR broadcast. A 404 is reported by its status code even though its
        // audio/mpeg type is acceptable.
        assertTrue(host.await(FD + "ERROR", 2).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(to.exists());

        fetch(base + "/ok.mp3", null);
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.await(FD + "ERROR", 3).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // a directory as destination gets the name from the URI
        fetch(base + "/ok.mp3", host.app.getFilesDir());
        // The file name comes from the last URI segment, so the file lands at filesDir + "/ok.mp3"
        // and holds the three served bytes "abc".
        String path = host.await(FD + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(new File(host.app.getFilesDir(), "ok.mp3").getPath(), path);
        assertEquals("abc", new String(Files.readAllBytes(new File(path).toPath())));

        // a cancel for another download is no request; one without extras cancels at once
        Intent other = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        host.start(other.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/other.mp3"));
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
        host.await(FD + "CANCELLED");
        // After the cancels the service still handles requests. The fourth ERROR carries the
        // request's FROM_URI back, so a failure can be matched to the request that caused it.
        fetch(base + "/ok.mp3", null);
        assertEquals(base + "/ok.mp3", host.await(FD + "ERROR", 4).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void loaderReportsLoadedMissingAndCorruptFiles() throws Exception {
        // The map is saved with one ERROR entry for the loader to read back. The null argument is
        // the delete callback, which this test doesn't need.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("k", CacheItem.Status.ERROR);
        map.save(host.app, "loader.dat", null);
        // This one-line file with a single field must be reported as an ERROR, not as
        // FILE_NOT_FOUND.
        Files.write(new File(host.app.getFilesDir(), "bad.dat").toPath(), "only one field\n".getBytes());

        // The cancel and the start without a file name go first. That is why bad.dat's failure is
        // awaited as the second LOADER ERROR.
        host.start(new Intent(AudioCacheLoader.ACTION_CANCEL, null, host.app, AudioCacheLoader.class));
        host.start(new Intent(host.app, AudioCacheLoader.class)); // no file name
        for (String name : new String[] {"loader.dat", "missing.dat", "bad.dat"}) {
            Intent intent = new Intent(host.app, AudioCacheLoader.class);
            intent.putExtra(AudioCacheLoader.EXTRA_FILENAME, name);
            host.start(intent);
        }

        assertEquals("loader.dat", host.await(LOADER + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // A successful load makes the map available through AudioCacheService.getCacheMap under
        // its file name, with the saved status intact.
        assertEquals(CacheItem.Status.ERROR, AudioCacheService.getCacheMap("loader.dat").getStatus("k"));
        assertEquals("missing.dat", host.await(LOADER + "FILE_NOT_FOUND").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("bad.dat", host.await(LOADER + "ERROR", 2).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mapRoundTripsThroughItsFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The key contains a space, so the file format must keep it whole. This item has every
        // field set, while the second key has only a status.
        map.setPath("http://x/a b.mp3", "/c/a.mp3");
        map.setFlag("http://x/a b.mp3", true);
        map.setStatus("http://x/a b.mp3", CacheItem.Status.DOWNLOADED);
        map.setProgress("http://x/a b.mp3", 42);
        map.setStatus("http://x/q.mp3", CacheItem.Status.QUEUED);
        map.save(host.app, "rt.dat", null);

        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(host.app, "rt.dat", null);

        CacheItem item = loaded.getItem("http://x/a b.mp3");
        assertEquals("/c/a.mp3", item.fileName);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("http://x/q.mp3"));
        // No rt.dat.tmp may remain beside the saved file after a save that succeeds.
        assertFalse(new File(host.app.getFilesDir(), "rt.dat.tmp").exists());
    }

    @Test
    public void cancelledSaveLeavesTheOldFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("k", CacheItem.Status.QUEUED);
        map.save(host.app, "keep.dat", null);
        map.setStatus("k", CacheItem.Status.ERROR);
        // The token is cancelled before save runs, so the save must leave keep.dat with its
        // earlier QUEUED content and must not leave keep.dat.tmp behind.
        CancellationToken token = new CancellationToken();
        token.cancel();

        map.save(host.app, "keep.dat", token);

        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(host.app, "keep.dat", null);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("k"));
        assertFalse(new File(host.app.getFilesDir(), "keep.dat.tmp").exists());
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws IOException {
        // The map itself throws on a missing file. The loader service instead turns this case into
        // a FILE_NOT_FOUND broadcast.
        new AudioCacheMap(null).load(host.app, "nothing.dat", null);
    }

    @Test
    public void mergeLetsTheOtherMapsSetFieldsWin() {
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setPath("a", "/old/a");
        loaded.setFlag("a", true);
        loaded.setProgress("a", 10);
        loaded.setStatus("a", CacheItem.Status.DOWNLOADED);
        AudioCacheMap memory = new AudioCacheMap(null);
        memory.setProgress("a", 0);
        memory.setStatus("a", CacheItem.Status.PAUSED);
        memory.setPath("b", "/new/b");

        // Only fields that memory sets replace loaded's. PAUSED replaces DOWNLOADED, but memory's
        // progress of 0 does not replace 10, and a's path and cached flag are kept. b, which
        // loaded lacks, is added with its path.
        loaded.merge(memory);

        CacheItem a = loaded.getItem("a");
        assertEquals("/old/a", a.fileName);
        assertTrue(a.cached);
        assertEquals(10, a.progress);
        assertEquals(CacheItem.Status.PAUSED, a.status);
        assertEquals("/new/b", loaded.getPath("b"));
        assertFalse(loaded.isInCache("b")); // a path alone is not a cached copy
    }

    @Test
    public void aNewPathDeletesTheOldFileAndReportsIt() throws Exception {
        final String[] reported = new String[1];
        // Records the key, the old path and the success flag of the deletion that setPath
        // triggers.
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteCallback() {
            @Override public void onDelete(String key, String path, boolean success) {
                reported[0] = key + " " + path + " " + success;
            }
        });
        File old = new File(host.app.getFilesDir(), "old.mp3");
        Files.write(old.toPath(), new byte[] {1});
        map.setPath("k", old.getPath());

        // The new path sits in the map's directory and ends in "-track.mp3". Setting it over a
        // different path deletes the old file and reports success as true.
        String fresh = map.getNewPath("http://x/track.mp3");
        map.setPath("k", fresh);

        assertFalse(old.exists());
        assertEquals("k " + old.getPath() + " true", reported[0]);
        assertTrue(fresh.startsWith(map.getDirectory() + "/"));
        assertTrue(fresh.endsWith("-track.mp3"));
        // getItem returns an item even for a key that was never set.
        assertNotNull(map.getItem("unknown"));
    }
}
