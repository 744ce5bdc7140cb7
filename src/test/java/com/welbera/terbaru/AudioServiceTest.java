/*
 * Plays playlists through the audio service under Robolectric, where the shadow media player
 * treats every source as one second long and ready at once. Tests hand the service a playlist and
 * send it play, pause, next, previous and stop intents. They then run the main looper so queued
 * player callbacks fire. Outcomes are read from the recorded state, text, position and error
 * broadcasts and from the playlist itself. A track's end is reached by advancing the looper's
 * clock past its length.
 */
package com.welbera.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String BROADCAST = "com.welbera.terbaru.broadcast.";
    static final String EXTRA = "com.welbera.terbaru.extra.";

    private final ServiceHost host = new ServiceHost().listen(BROADCAST + "STATE_CHANGED",
            BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
    private AudioService service;

    /** The device's decoder: every source plays for a second, prepared at once. */
    @Before
    public void device() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = host.service(AudioService.class);
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Builds a playlist with id "list" and name "List", titles each URI "Track" plus its position,
     * and passes null-filled arrays of the same length for the other two columns.
     */
    static Playlist playlist(String... uris) {
        Playlist.Expander expander = new Playlist.Expander("list", "List");
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
        }
        return expander.addTracks(uris, titles, new String[uris.length], new String[uris.length]).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        // An index of -2 or below sends no TRACK_INDEX extra, which the tests use for commands
        // that take no track; -1 and above are passed through.
        if (index >= -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        host.start(intent);
        // Idling runs everything the service posted to the main looper, so its broadcasts are
        // recorded before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        // Throws an index error if no state broadcast has been recorded yet.
        java.util.List<Intent> states = host.all(BROADCAST + "STATE_CHANGED");
        return states.get(states.size() - 1).getStringExtra(EXTRA + "STATE");
    }

    private void finishTrack() {
        // 1100 ms runs past the one-second track, so the player's completion callback fires and
        // the service applies its repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playPauseResumeMoveSeekAndStop() {
        Playlist list = playlist("sample_track.wav", "http://localhost:18080/a.mp3", "http://localhost:18080/b.mp3");
        service.setPlaylist(list);

        send(service.getPlayAction(), 1);

        java.util.List<Intent> states = host.all(BROADCAST + "STATE_CHANGED");
        assertEquals("Preparing", states.get(0).getStringExtra(EXTRA + "STATE"));
        assertEquals("Playing", lastState());
        assertEquals("Track 1", host.await(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -2);
        assertEquals("Paused", lastState());
        assertEquals(AudioService.PlayerState.Paused, list.playerState);

        int before = host.all(BROADCAST + "STATE_CHANGED").size();
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals(before + 1, host.all(BROADCAST + "STATE_CHANGED").size()); // resumed, not prepared again

        send(service.getNextAction(), -2);
        assertEquals(2, list.getCurrentIndex());
        assertEquals("Playing", lastState());
        // From index 2, two previous steps reach index 0, the sample asset, which is not
        // streaming.
        send(service.getPreviousAction(), -2);
        send(service.getPreviousAction(), -2);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Playing", lastState()); // the asset track plays too
        assertTrue(!service.isStreaming());

        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, host.await(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send(service.getStopAction(), -2);
        assertEquals("Stopped", lastState());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist list = playlist("http://h/a.mp3", "http://h/b.mp3");
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);

        finishTrack(); // OFF: the last track ends playback
        assertEquals("Stopped", lastState());

        // With ONE_TRACK the ending track 1 is played again, so the index stays 1. Switching to
        // ALL_TRACKS while it plays makes the end of track 1 wrap to 0, and the next end moves on
        // to 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Playing", lastState());
        finishTrack();
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffledOrderIsFollowed() {
        Playlist list = playlist("http://h/0", "http://h/1", "http://h/2", "http://h/3", "http://h/4", "http://h/5");
        // Shuffle must keep the current item, the one at index 2, in place. After play at index 0,
        // next must land on whatever getItem(1) returns from the shuffled list.
        list.setCurrentIndex(2);
        AudioItem current = list.getCurrentItem();
        list.shuffle();
        assertSame(current, list.getCurrentItem());
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);

        send(service.getNextAction(), -2);

        assertSame(list.getItem(1), service.getCurrentItem());
    }

    @Test
    public void playErrorsAreBroadcast() {
        // With no playlist set, play broadcasts the no-playlist error. The second error, for
        // missing.wav, names the track's title and leaves the service stopped with nothing loaded.
        send(service.getPlayAction(), 0);
        assertEquals(host.app.getString(R.string.error_no_playlist),
                host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        service.setPlaylist(playlist("missing.wav"));
        send(service.getPlayAction(), 0);

        assertEquals(host.app.getString(R.string.unable_to_play_track, "Track 0"),
                host.await(BROADCAST + "ERROR", 2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
        assertFalse(service.isTrackLoaded());
    }

    @Test
    public void aReloadedCopyOfThePlayingPlaylistIsAdopted() {
        Playlist list = playlist("http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3");
        service.setPlaylist(list);
        send(service.getPlayAction(), 2);
        // The copy shares the playing list's id "list" but has the tracks in another order, while
        // other has its own id. A loaded playlist with a different id is ignored. The expanded
        // copy is adopted, with the current index moved to c.mp3's position 0 and the Playing
        // state carried over. The static hooks' work runs only once the main looper is idled.
        Playlist copy = playlist("http://h/c.mp3", "http://h/a.mp3");
        Playlist other = playlist("http://h/x.mp3");
        other.id = "another";

        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(list, service.getPlaylist());

        AudioService.onPlaylistExpanded(copy);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(copy, service.getPlaylist());
        assertEquals(0, copy.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, copy.playerState);
    }
}
