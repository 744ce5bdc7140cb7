/*
 * Tests the background tasks that read stream statistics and track tags. Each test starts a task
 * with a shared Result listener and has the ServiceHost pump until the listener holds a value.
 * Stream statistics come from HTTP answers on 127.0.0.1. Tags come from metadata registered on
 * ShadowMediaMetadataRetriever for the same data source the task will open. Errors arrive as
 * strings, so one assertEquals checks both the URL and the error code.
 */
package com.welbera.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final ServiceHost host = new ServiceHost();

    @After
    public void stop() {
        host.close();
    }

    /** What a listener was told: the metadata, or "error url code". */
    static class Result implements MetadataLoadTask.ResultListener, DialogCallback {
        /**
         * Volatile, so the polling check in awaitTrue sees a write made on any thread.
         */
        volatile Object value;

        @Override public void onLoaded(TrackMetadata metadata) {
            value = metadata;
        }

        @Override public void onError(String url, int errorCode) {
            value = "error " + url + " " + errorCode;
        }

        @Override public void onTrackInfo(TrackInfo info) {
            value = info;
        }
    }

    private Object stats(String url) throws Exception {
        final Result result = new Result();
        new MetadataLoadTask(result).execute(url);
        // Pumps the host so results posted to the main looper are delivered.
        host.awaitTrue(() -> result.value != null);
        return result.value;
    }

    @Test
    public void streamStatsAreReadFromTheSevenPage() throws Exception {
        // The stats line has seven comma-separated fields, and everything after the sixth comma is
        // the song title, commas included.
        String base = host.serve(0, "/7.html", ServiceHost.answer(200, "text/html",
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>5,1,10,100,4,128,Band - Song, live, 2024</body></html>".getBytes()));

        // Only /7.html is served, so the task must derive that page from the stream URL.
        TrackMetadata metadata = (TrackMetadata) stats(base + "/;stream.mp3");

        // The field order is current, status, peak, max, unique, bitrate and title, so 5
        // listeners, status 1, peak 10, max 100, unique 4, bitrate 128.
        assertEquals(1, metadata.status);
        assertEquals(5, metadata.currentListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(10, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live, 2024", metadata.getSongTitle());
        // The result must be a parsed object, not the shared empty instance.
        assertTrue(metadata != TrackMetadata.empty());
    }

    @Test
    public void statsErrorsAreReportedByKind() throws Exception {
        ServiceHost other = new ServiceHost();
        try {
            // A "/" context matches every path, so this second server answers 404 for the stats
            // page too. That HTTP failure is reported as -1.
            String missing = other.serve(0, "/", ServiceHost.answer(404, "text/html", new byte[0])) + "/";
            assertEquals("error " + missing + " -1", stats(missing));
            String page = host.serve(0, "/7.html", ServiceHost.answer(200, "text/html",
                    "<html><body>Not a stats line</body></html>".getBytes())) + "/";
            // A page that answers but holds no stats line is reported as -3.
            assertEquals("error " + page + " -3", stats(page));
            // Port 1 refuses the connection, which is reported as -2.
            assertEquals("error http://127.0.0.1:1/ -2", stats("http://127.0.0.1:1/"));
        } finally {
            other.close();
        }
    }

    @Test
    public void statsLineRules() {
        // Six fields are too few, and a non-numeric field is rejected; both give null.
        assertNull(TrackMetadata.parse("1,2,3,4,5,6"));
        assertNull(TrackMetadata.parse("a,1,2,3,4,5,title"));
        assertEquals("", TrackMetadata.parse("0,0,0,0,0,0,").getSongTitle());
        // Surrounding whitespace does not stop parsing, and the second field is read as the
        // status.
        assertEquals(0, TrackMetadata.parse(" 0,0,0,0,0,64,x ").status);
        assertEquals("", TrackMetadata.empty().getSongTitle());
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        final Result result = new Result();
        String base = host.serve(0, "/7.html", ServiceHost.answer(200, "text/html",
                "<body>1,1,1,1,1,1,t</body>".getBytes()));
        MetadataLoadTask task = new MetadataLoadTask(result);
        task.execute(base + "/");
        // Cancelled right after execute, so no result callback may be made even if the page was
        // already fetched.
        task.cancel(true);
        host.awaitTrue(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // One more pump flushes anything posted while the task was finishing.
        host.pump();
        assertNull(result.value);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor fd = host.app.getAssets().openFd("sample_track.wav");
        // The offset and length must match what the task reads from the descriptor, or the
        // registered tags are not found.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        final Result result = new Result();

        new AssetTrackInfoTask(result).execute(fd);

        host.awaitTrue(() -> result.value != null);
        TrackInfo info = (TrackInfo) result.value;
        // No album is registered, so it reads as an empty string and leaves two spaces in the
        // joined text.
        assertEquals("Tone Maker  2020", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void fileAndUrlTagsAreReadAndFailuresGiveEmptyInfo() throws Exception {
        String url = "http://127.0.0.1:18080/remote.mp3";
        // The URL source is keyed with an empty header map, which must equal what the task passes.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/sdcard/a.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local");
        // This path throws when opened. The task is then expected to report empty strings in every
        // field, not an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException("unreadable"));

        assertEquals("Record", ((TrackInfo) fetch(url)).album);
        assertEquals("Local", ((TrackInfo) fetch("/sdcard/a.mp3")).artist);
        TrackInfo bad = (TrackInfo) fetch("/sdcard/bad.mp3");
        assertEquals("", bad.title + bad.artist + bad.album + bad.year);
    }

    private Object fetch(String uri) throws Exception {
        final Result result = new Result();
        new MetadataFetchTask(result).execute(uri);
        host.awaitTrue(() -> result.value != null);
        return result.value;
    }
}
