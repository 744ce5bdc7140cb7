/*
 * Drives the second fixed-playlist screen through a ScreenDriver under Robolectric. It checks the
 * title and the three rows, Up navigation, the playback controls, and the track-info dialog for a
 * stream, a remote file and an asset. It also checks setting a track as the alarm sound. Each test
 * launches its own screen, and the @After hook closes whatever screen is still open.
 */
package com.welbera.terbaru;

import static com.welbera.terbaru.ScreenDriver.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The second fixed-playlist screen, separate code from Audio493139. */
@RunWith(RobolectricTestRunner.class)
public class Audio493155Test {
    private ScreenDriver<Audio493155> screen;

    /**
     * Closes any screen from an earlier launch first, so a test that launches twice drives a
     * freshly created activity and the field holds the one driver close() has to shut.
     */
    private ScreenDriver<Audio493155> launch() {
        close();
        screen = new ScreenDriver<Audio493155>(Audio493155.class, null);
        return screen;
    }

    @After
    public void close() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void launchShowsTheFixedPlaylistAndUpGoesToTheFirstScreen() {
        launch();
        assertEquals("More tracks", screen.activity.getTitle().toString());
        assertEquals(3, screen.list().getAdapter().getItemCount());
        assertEquals("Live stream", screen.rowTitle(2));

        // Selecting the home item must both start the first playlist screen and finish this one,
        // which the next lines check in that order.
        screen.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent up = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Audio493139.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void aTappedRowPlaysPausesAndMovesOn() {
        launch().tapRow(1);
        assertTrue(screen.player.isPlaying());
        assertEquals("Remote track", screen.text(R.id.track_title));

        screen.click(R.id.pause);
        assertTrue(screen.player.isPaused());
        screen.click(R.id.play);
        assertTrue(screen.player.isPlaying());
        screen.click(R.id.next);
        assertEquals("Live stream", screen.player.getCurrentItem().title);
        screen.menuItem(R.id.stop);
        assertTrue(screen.player.isStopped());
    }

    @Test
    public void trackInfoShowsStreamStatsAndFileTags() throws Exception {
        // Registered before launch with an empty header map, because the shadow retriever looks
        // tags up by data source, so the URL and headers must match what the screen reads for
        // "Tagged title" to appear.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:18080/remote.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        launch();
        // Serves the stream's status page on port 18000; the body is one comma-separated line, and
        // the 96 in it is what the dialog must show as the bitrate.
        screen.host.serve(18000, "/7.html", ServiceHost.answer(200, "text/html",
                "<html><body>4,0,8,40,3,96,Night mix</body></html>".getBytes()));

        screen.contextItem(2, R.string.audio_context_menu_track_info);
        screen.until(() -> dialogText(R.id.shoutcast_text).contains("Server offline"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 96 kbps"));

        launch(); // the host prepares a managed dialog only when it first creates it
        screen.contextItem(1, R.string.audio_context_menu_track_info);
        screen.until(() -> "Tagged title".equals(dialogText(R.id.title_text)));
        assertEquals("A track from the sample server.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetReopensAfterRotationWhileThePlaylistLoads() {
        AudioItem asset = ((PlaylistAdapter) launch().list().getAdapter()).getItem(0);
        // Marks the screen's playlist manager as still loading in its shared preferences before
        // rotating, so the recreated screen meets a playlist in mid-load while the asset's track
        // info is pending.
        screen.activity.getSharedPreferences("com.welbera.terbaru.Audio493155.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();

        screen.rotateGettingTrackInfo(asset);

        screen.until(() -> "A short tone from the app's assets.".equals(dialogText(R.id.description_text)));
    }

    @Test
    public void setAsAlarmSound() {
        org.robolectric.Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreHost.class, "media");
        launch().setAsRingtone(0, R.string.audio_context_menu_alarm_sound, 3, true);

        Intent set = screen.host.await("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET");
        // 4 is RingtoneManager.TYPE_ALARM, so both the broadcast's type extra and the stored
        // default URI show the track went to the alarm slot.
        assertEquals(4, set.getIntExtra("com.welbera.terbaru.SetRingtoneService.RINGTONE_TYPE", 0));
        assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(screen.activity, 4));
    }
}
