/*
 * Runs SetRingtoneService against a fake media store and checks the files it writes, the rows it
 * inserts, and the defaults RingtoneManager reports afterwards. Each test starts the service with
 * intents through the shared ServiceHost. It then waits for the count-th RINGTONE_SET or ERROR
 * broadcast, because received keeps every earlier one. MediaStoreHost answers the "media"
 * authority and hands out ids 1, 2, 3 in insert order, so tests can assert a default's id from how
 * many rows came before.
 */
package com.welbera.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String PREFIX = "com.welbera.terbaru.SetRingtoneService.";

    /** The device's media store: keeps inserted rows and serves their files. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static so tests can read it without the provider instance. onCreate clears it for each
         * newly set up provider.
         */
        static final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids are 1-based row positions: the first insert returns id 1, and row() maps that
            // back to index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override public String getType(Uri uri) {
            return row(uri).getAsString("mime_type");
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the file path stored under _data, which lets readers of the content URI see
            // the copied file.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString("_data")),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Records both outcomes. Because the list only grows, each wait below passes an ever larger
     * count.
     */
    private final ServiceHost host = new ServiceHost().listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

    {
        // Runs after the host field is set, for every test instance, and registers the fake store
        // under the media authority.
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    }

    @After
    public void stop() {
        host.close();
    }

    private void set(AudioItem item, String folder, int type) {
        // Extras use the service's prefixed keys; a missing item is passed as a null extra.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        host.start(intent);
    }

    private Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void assetTrackBecomesEachKindOfDefaultSound() throws Exception {
        AudioItem item = new AudioItem("sample_track.wav", "Sample track", null, AudioItem.Type.AUDIO);
        Object[][] kinds = {{RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "is_ringtone"},
            {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "is_notification"},
            {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "is_alarm"}};
        // The same asset is set as a ringtone, a notification sound and an alarm in turn. The
        // first pass sends no folder and the later ones send an empty folder.
        for (int i = 0; i < kinds.length; i++) {
            int type = (Integer) kinds[i][0];
            set(item, i == 0 ? null : "", type);

            host.await(PREFIX + "RINGTONE_SET", i + 1);
            File copy = new File(Environment.getExternalStoragePublicDirectory((String) kinds[i][1]), "sample_track.wav");
            // Checks the copy's byte length against a fixed count.
            assertEquals(16044, copy.length());
            ContentValues row = MediaStoreHost.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
            assertEquals("Sample track", row.getAsString("title"));
            for (Object[] kind : kinds) {
                // A reference comparison, so only the current kind's flag must be true and the
                // other two false.
                assertEquals(kind == kinds[i], row.getAsBoolean((String) kind[2]));
            }
            // For example, on the third pass two rows exist before this one, so the alarm default
            // points at id 3.
            assertEquals(i + 1, ContentUris.parseId(defaultOf(type)));
        }
    }

    @Test
    public void httpTrackIsDownloadedAndSet() throws Exception {
        // Port 0 picks any free port; the path is appended to the returned base URL.
        String url = host.serve(0, "/tone.mp3", ServiceHost.answer(200, "audio/mpeg", "mp3 bytes".getBytes())) + "/tone.mp3";

        set(new AudioItem(url, null, null, AudioItem.Type.AUDIO), null, RingtoneManager.TYPE_ALARM);

        host.await(PREFIX + "RINGTONE_SET");
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.mp3");
        assertEquals("mp3 bytes", new String(Files.readAllBytes(copy.toPath())));
        // The item has no title, so the row is expected to take the file name as its title.
        assertEquals("tone.mp3", MediaStoreHost.rows.get(0).getAsString("title"));
        assertEquals(1, ContentUris.parseId(defaultOf(RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void failuresChangeNoDefault() {
        set(new AudioItem("missing.wav", "m", null, AudioItem.Type.AUDIO), "", RingtoneManager.TYPE_RINGTONE);
        host.await(PREFIX + "ERROR", 1);
        set(new AudioItem("http://127.0.0.1:1/a.mp3", "a", null, AudioItem.Type.AUDIO), null, RingtoneManager.TYPE_NOTIFICATION);
        host.await(PREFIX + "ERROR", 2);
        set(null, null, RingtoneManager.TYPE_ALARM);
        host.await(PREFIX + "ERROR", 3);

        // No failure may insert a row or point a default at anything.
        assertTrue(MediaStoreHost.rows.isEmpty());
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
        assertNull(defaultOf(RingtoneManager.TYPE_NOTIFICATION));
    }
}
