/*
 * Runs the same service tests against four playlist manager services, one per screen. Each manager
 * is reached by class name, and its private static helpers (readStatus, setCurrentPlaylist,
 * getCurrentPlaylist and the status checks) are called by reflection. Requests are intents whose
 * action and extra names are built from the screen's prefix, and results are read from the
 * broadcasts that the ServiceHost listens for. The manager's current playlist is static and
 * outlives a test, so stop clears it before closing the host. The status is kept in shared
 * preferences and is checked after the steps that change it.
 */
package com.welbera.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The four playlist managers, each started with its own actions as its screen sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String EXTRA = "com.welbera.terbaru.PlaylistManager.extra.";

    /**
     * The columns are the screen, then the names of that manager's loading check and busy check.
     * The names differ between managers, and Audio493165's checks also cover expanding.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio493139", "isLoading", "isBusy"},
            {"Audio493151", "isLoading", "isSaving"},
            {"Audio493155", "isLoading", "isSaving"},
            {"Audio493165", "isLoadingOrExpanding", "isSavingOrExpanding"},
        });
    }

    private final String screen;
    private final String loadingCheck;
    private final String busyCheck;
    private final Class<? extends Service> manager;
    private final String prefix;
    private final ServiceHost host;

    public PlaylistManagerTest(String screen, String loadingCheck, String busyCheck) throws Exception {
        this.screen = screen;
        this.loadingCheck = loadingCheck;
        this.busyCheck = busyCheck;
        manager = Class.forName("com.welbera.terbaru." + screen + "_PlaylistManager").asSubclass(Service.class);
        prefix = "com.welbera.terbaru." + screen + ".PlaylistManager.";
        host = new ServiceHost().listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void stop() throws Exception {
        // Clears the static current playlist so that the next test starts with nothing to save or
        // hand on.
        call("setCurrentPlaylist", Playlist.class, null);
        host.close();
    }

    /**
     * Calls a one-argument static method by name. getDeclaredMethod needs the exact declared
     * parameter type, so callers pass ContextWrapper and Playlist, not a supertype.
     */
    private Object call(String name, Class<?> type, Object arg) throws Exception {
        Method method = manager.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus", ContextWrapper.class, host.app);
    }

    /**
     * A null file name or a negative maxAge leaves that extra out. The LOAD request at the end of
     * the first test relies on this to send a request with neither.
     */
    private Intent send(String action, String fileName, long maxAge) {
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        host.start(intent);
        return intent;
    }

    private String field(Intent intent, String name) {
        return intent.getStringExtra(EXTRA + name);
    }

    /** The player plays another copy of the playlist with this id. */
    private AudioService playing(String id) {
        AudioService player = host.service(AudioService.class);
        Playlist other = AudioServiceTest.playlist("sample_track.wav");
        other.id = id;
        player.setPlaylist(other);
        return player;
    }

    @Test
    public void loadReportsFreshStaleMissingAndCorruptFiles() throws Exception {
        Playlist saved = AudioServiceTest.playlist("sample_track.wav", "http://h/b.mp3");
        saved.id = screen + "/list";
        new Playlist.Loader(saved).save(host.app, "list.json");
        AudioService player = playing(saved.id);

        // A max age of 86400000 ms (one day) makes the file saved just before count as fresh.
        send("LOAD", "list.json", 86400000L);

        Intent loaded = host.await(prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("list.json", field(loaded, "FILENAME"));
        assertEquals(saved.id, field(loaded, "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist current = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertTrue(current.hasSameOrder(saved));
        // The hand-off to the player is checked only after the main looper has run its pending
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(current, player.getPlaylist());

        // After the 5 ms sleep the file is at least 5 ms old, so a max age of 1 ms must report it
        // as STALE.
        Thread.sleep(5);
        send("LOAD", "list.json", 1L);
        assertEquals("STALE", field(host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED", 1), "STATUS"));

        send("LOAD", "none.json", 86400000L);
        assertEquals("NOT_FOUND", field(host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED", 2), "STATUS"));

        // A lone "[" is unreadable JSON. It reports ERROR_LOADING, unlike the missing file's
        // NOT_FOUND.
        Files.write(new File(host.app.getFilesDir(), "bad.json").toPath(), "[".getBytes());
        send("LOAD", "bad.json", 86400000L);
        assertEquals("ERROR_LOADING", field(host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED", 3), "STATUS"));

        // Without a file name the answer comes as an ERROR broadcast, not as PLAYLIST_NOT_LOADED,
        // but it still carries ERROR_LOADING.
        send("LOAD", null, -1);
        assertEquals("ERROR_LOADING", field(host.await(prefix + "broadcast.ERROR"), "STATUS"));
    }

    @Test
    public void expandSavesAndHandsTheExpandedPlaylistOn() throws Exception {
        String id = screen + "/playlist";
        // An Expander with only a key builds an empty shell playlist with the id the player holds.
        // EXPAND then fills it from the Audio493151 arrays, whichever manager is under test.
        Playlist.Expander shell = new Playlist.Expander(host.app);
        shell.key = id;
        call("setCurrentPlaylist", Playlist.class, shell.build());
        AudioService player = playing(id);
        Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio493151_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio493151_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio493151_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio493151_track_types);
        expand.putExtra(EXTRA + "FILENAME", "expanded.json");
        // With this flag the expansion is followed by a save, which sends PLAYLIST_SAVED for
        // expanded.json and leaves the status at SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        host.start(expand);

        assertEquals(id, field(host.await(prefix + "broadcast.PLAYLIST_EXPANDED"), "PLAYLIST_ID"));
        Playlist expanded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals(5, expanded.size());
        assertEquals("Episode one", expanded.getItem(3).title);
        assertEquals("expanded.json", field(host.await(prefix + "broadcast.PLAYLIST_SAVED"), "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, "expanded.json");
        // Reloads the saved file and compares its tracks and their order with the expanded
        // playlist.
        assertTrue(loader.createPlaylist(host.app).hasSameOrder(expanded));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(expanded, player.getPlaylist()); // the player gets the expanded tracks
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() throws Exception {
        // No playlist has been set yet, so SAVE fails with ERROR_SAVING; this is the first ERROR
        // broadcast.
        send("SAVE", "none.json", -1);
        assertEquals("ERROR_SAVING", field(host.await(prefix + "broadcast.ERROR", 1), "STATUS"));

        call("setCurrentPlaylist", Playlist.class, AudioServiceTest.playlist("a"));
        send("SAVE", "saved.json", -1);
        assertEquals("saved.json", field(host.await(prefix + "broadcast.PLAYLIST_SAVED"), "FILENAME"));
        assertTrue(new File(host.app.getFilesDir(), "saved.json").exists());

        // An empty file name fails even though there is a playlist, and the failure is also
        // written to the stored status.
        send("SAVE", "", -1);
        assertEquals("ERROR_SAVING", field(host.await(prefix + "broadcast.ERROR", 2), "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        Playlist.Expander shell = new Playlist.Expander(host.app);
        shell.key = "id";
        call("setCurrentPlaylist", Playlist.class, shell.build());
        // The CANCEL is sent before the EXPAND, yet the expansion that follows reports
        // CANCELLED_EXPANDING and never sends PLAYLIST_EXPANDED.
        host.start(new Intent(prefix + "action.CANCEL", null, host.app, manager));

        Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio493151_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio493151_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio493151_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio493151_track_types);
        host.start(expand);

        assertEquals("CANCELLED_EXPANDING", field(host.await(prefix + "broadcast.ERROR"), "STATUS"));
        assertTrue(host.all(prefix + "broadcast.PLAYLIST_EXPANDED").isEmpty());
    }

    @Test
    public void statusChecksReadTheStoredStatus() throws Exception {
        // Each row holds the stored status, then the expected results of the loading check, the
        // busy check and isExpanding. EXPANDING counts as loading and as busy for all four
        // managers.
        String[][] cases = {{"LOADING", "true", "false", "false"}, {"EXPANDING", "true", "true", "true"},
            {"SAVING", "false", "true", "false"}, {"FRESH", "false", "false", "false"}};
        for (String[] c : cases) {
            // Writes the status straight into the manager's preferences under STATUS. commit
            // writes synchronously, so readStatus sees the new value at once.
            host.app.getSharedPreferences("com.welbera.terbaru." + screen + ".PlaylistManager", 0)
                    .edit().putString("STATUS", c[0]).commit();
            assertEquals(PlaylistStatus.valueOf(c[0]), status());
            assertEquals(c[0], Boolean.valueOf(c[1]), call(loadingCheck, ContextWrapper.class, host.app));
            assertEquals(c[0], Boolean.valueOf(c[2]), call(busyCheck, ContextWrapper.class, host.app));
            assertEquals(c[0], Boolean.valueOf(c[3]), call("isExpanding", ContextWrapper.class, host.app));
        }
    }
}
