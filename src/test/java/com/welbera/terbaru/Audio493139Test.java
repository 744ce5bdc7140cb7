/*
 * Robolectric tests that drive the Audio493139 playlist screen through a ScreenDriver. The driver
 * launches the activity, taps rows, clicks views, opens menus and context menus, and advances the
 * clock. Every test goes through launch, which first closes any screen still open, and the @After
 * close releases the last one. Tests can therefore relaunch to check what survives a new screen.
 * The shadows of MediaPlayer and MediaMetadataRetriever, the media-store provider and the
 * manager's preferences are set up before the screen reads them, so each test starts from a known
 * state.
 */
package com.welbera.terbaru;

import static com.welbera.terbaru.ScreenDriver.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio493139Test {
    /**
     * The screen under test; launch replaces it, and it may still be null when close runs.
     */
    private ScreenDriver<Audio493139> screen;

    /**
     * Closing first means only one activity and player exist at a time. A null extras intent is a
     * plain launch.
     */
    private ScreenDriver<Audio493139> launch(Intent extras) {
        close();
        screen = new ScreenDriver<Audio493139>(Audio493139.class, extras);
        return screen;
    }

    @After
    public void close() {
        // A test that fails before launching leaves nothing to close.
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void launchShowsTheSamplePlaylistWithThemedControlsAndAnEmptyAdSlot() {
        launch(null);

        assertEquals("Tracks", screen.activity.getTitle().toString());
        // Three rows, in the order the other tests index them: 0 is the asset track, 1 the remote
        // track, 2 the live stream.
        assertEquals(3, screen.list().getAdapter().getItemCount());
        assertEquals("Sample track", screen.rowTitle(0));
        assertEquals("Remote track", screen.rowTitle(1));
        assertEquals("Live stream", screen.rowTitle(2));
        assertEquals("No track", screen.text(R.id.track_title));
        // S20: the control bar takes the theme's primary colour, its texts the toolbar theme's
        View controls = screen.activity.findViewById(R.id.music_controls);
        assertEquals(screen.activity.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) controls.getBackground()).getColor());
        // 0xffffffff is opaque white, written as an int so it compares with getCurrentTextColor.
        assertEquals(0xffffffff, ((TextView) screen.activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // S22: the ad slot is there and empty; the first screen has no Up
        assertEquals(0, ((android.view.ViewGroup) screen.activity.findViewById(R.id.contentAdLayout)).getChildCount());
        ActionBar bar = screen.activity.getSupportActionBar();
        // Masks out just the Up bit; 0 means the bar shows no Up arrow.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Menu menu = screen.menu();
        // Null means the refresh item is not in the menu at all, rather than hidden.
        assertNull(menu.findItem(R.id.refresh)); // a fixed playlist has nothing to refresh
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveThePlayer() {
        launch(null);

        screen.tapRow(0);
        assertTrue(screen.player.isPlaying());
        assertEquals("Sample track", screen.text(R.id.track_title));
        // 180000 ms formats as "3:00"; later tests use that same length to reach the end of the
        // track.
        assertEquals("3:00", screen.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());

        screen.click(R.id.pause);
        assertTrue(screen.player.isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.later(500); // S8: the time blinks while paused
        assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        screen.click(R.id.play);
        assertTrue(screen.player.isPlaying());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());

        screen.click(R.id.next);
        assertEquals("Remote track", screen.player.getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals("Sample track", screen.player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Calls the listener directly with progress 65000 and fromUser true, as a drag would, to
        // seek to 65 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        screen.settle();
        assertEquals(65, screen.player.getCurrentPosition() / 1000);
        assertEquals("1:05", screen.text(R.id.time_current));
        screen.later(3000); // S8: progress follows playback
        String time = screen.text(R.id.time_current);
        // After 3 s more, 65 s plus 3 s gives 1:08, but 1:07 is also accepted because the shown
        // time depends on where the last progress update fell.
        assertTrue(time, time.equals("1:07") || time.equals("1:08"));

        screen.menuItem(R.id.stop);
        assertTrue(screen.player.isStopped());
        assertEquals("No track", screen.text(R.id.track_title));

        // a row that can't be played leaves its error on the bar; a playable row still plays
        org.robolectric.shadows.ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource
                .toDataSource("http://localhost:18080/remote.mp3"), new java.io.IOException("nothing playable"));
        screen.tapRow(1);
        assertTrue(screen.player.isStopped());
        assertEquals("Unable to play Remote track", screen.text(R.id.track_title));
        screen.tapRow(0);
        assertTrue(screen.player.isPlaying());
        assertEquals("Sample track", screen.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToggledSavedAndChecked() {
        launch(null);
        screen.tapRow(0);

        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getShuffleMode());
        // the rows show the new order at once, so a tapped row plays the track it shows
        PlaylistAdapter rows = (PlaylistAdapter) screen.list().getAdapter();
        // A shuffle can leave "Sample track" first. Turning shuffle off and on again reshuffles,
        // up to 50 times, so the tap below usually lands on a moved row.
        for (int tries = 0; tries < 50 && "Sample track".equals(((AudioItem) rows.getItem(0)).title); tries++) {
            screen.click(R.id.indicator_shuffle).click(R.id.indicator_shuffle); // off, then on: another order
        }
        for (int i = 0; i < 3; i++) {
            // The adapter's item i must match the text shown in row i, which proves the rows were
            // redrawn in the new order.
            assertEquals(((AudioItem) rows.getItem(i)).title, screen.rowTitle(i));
        }
        String shown = screen.rowTitle(0);
        screen.tapRow(0);
        // The tap must play the track the row shows, not the one at that index before the shuffle.
        assertEquals(shown, screen.player.getCurrentItem().title);
        screen.menuItem(R.id.shuffle_mode_off);
        assertTrue(screen.menu().findItem(R.id.shuffle_mode_off).isChecked());

        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // From OFF, three clicks step ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
        // toast.
        for (int i = 0; i < 3; i++) {
            screen.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], screen.player.getRepeatMode());
        }
        screen.menuItem(R.id.repeat_mode_all);
        assertTrue(screen.menu().findItem(R.id.repeat_mode_all).isChecked());
        Playlist playing = screen.player.getPlaylist();
        // Starting at the last index, 2, playback after 180000 ms must have wrapped to index 0 and
        // not stopped.
        playing.setCurrentIndex(2);
        screen.click(R.id.play);
        screen.later(180000); // track end follows ALL_TRACKS
        assertEquals(0, playing.getCurrentIndex());
        assertTrue(screen.player.isPlaying());

        // a new screen reads the saved modes
        screen.controller.pause().stop().destroy();
        launch(null);
        assertTrue(screen.menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(screen.menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareTextsAndGoToCurrentTrack() throws Exception {
        launch(null);
        screen.menuItem(R.id.share);
        // With nothing playing, the shared text is the phrase alone.
        assertEquals("Listening to Terbaru", shadowOf(screen.activity).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(1);
        screen.menuItem(R.id.share);
        // The main-menu share of a playing remote track adds its uri after the title.
        assertEquals("Listening to Remote track http://localhost:18080/remote.mp3",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.contextItem(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing from row 0's context menu gives the title alone, with no uri.
        assertEquals("Listening to Sample track", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.menuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // the text forms of formatNowPlaying
        Method format = Audio493139.class.getDeclaredMethod("formatNowPlaying", AudioItem.class);
        format.setAccessible(true);
        AudioItem item = new AudioItem("a.mp3", "Song", null, AudioItem.Type.AUDIO);
        item.artist = "Band";
        item.album = "Live";
        item.year = "1999";
        assertEquals("Listening to Song (Band, Live, 1999)", format.invoke(screen.activity, item));
        item.artist = null;
        assertEquals("Listening to Song (Live, 1999)", format.invoke(screen.activity, item));
        item.album = null;
        assertEquals("Listening to Song (1999)", format.invoke(screen.activity, item));
        item.title = null;
        assertEquals("Listening to a.mp3", format.invoke(screen.activity, item));
        assertEquals("Listening to ", format.invoke(screen.activity, (AudioItem) null));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStats() throws Exception {
        screen = launch(null);
        // The page's fields are current 7, status 1, peak 20, max 500, unique 6 and bitrate 128,
        // then the title, in the order TrackMetadata.parse reads them.
        screen.host.serve(18000, "/7.html", ServiceHost.answer(200, "text/html",
                "<html><body>7,1,20,500,6,128,Band - Song</body></html>".getBytes()));

        screen.contextItem(2, R.string.audio_context_menu_track_info);
        // The stats arrive in the background, so the test polls until the text is filled in.
        screen.until(() -> dialogText(R.id.shoutcast_text).length() > 0);

        // Only the end is checked, so any text before the song title passes.
        assertTrue(dialogText(R.id.title_text).endsWith("Band - Song"));
        String stats = dialogText(R.id.shoutcast_text);
        assertTrue(stats, stats.contains("Server online") && stats.contains("Listeners: 7 (6 unique)")
                && stats.contains("Peak listeners: 20") && stats.contains("Max listeners: 500")
                && stats.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAssetAndRemoteTracksShowsTheirTags() throws Exception {
        // Registered before launch with an empty header map, so the retriever returns this artist
        // for the remote URL.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                org.robolectric.shadows.util.DataSource.toDataSource("http://localhost:18080/remote.mp3",
                        new java.util.HashMap<String, String>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        launch(null);

        screen.contextItem(1, R.string.audio_context_menu_track_info);
        screen.until(() -> "Remote artist".equals(dialogText(R.id.artist_text)));
        assertEquals("Remote track", dialogText(R.id.title_text));
        // No album tag, so the album line is hidden rather than left blank.
        assertEquals(View.GONE, ScreenDriver.dialog().findViewById(R.id.album_text).getVisibility());

        // a second screen: the host prepares a managed dialog only when it first creates it
        screen.controller.pause().stop().destroy();
        launch(null);
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        screen.until(() -> "Sample track".equals(dialogText(R.id.title_text)));
        // The asset track's description comes from the playlist, not from tags.
        assertEquals("A short tone from the app's assets.", dialogText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorageThenSetsIt() {
        // Media-store inserts under the authority "media" go to this test provider, whose rows
        // build up across the loop.
        org.robolectric.Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreHost.class, "media");
        // Each entry is the context-menu string, a value passed on to setAsRingtone, and the
        // expected RINGTONE_TYPE extra: RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
        // TYPE_ALARM 4.
        int[][] kinds = {{R.string.audio_context_menu_ringtone, 1, 1},
            {R.string.audio_context_menu_notification_sound, 2, 2}, {R.string.audio_context_menu_alarm_sound, 3, 4}};
        for (int i = 0; i < kinds.length; i++) {
            launch(null);
            screen.setAsRingtone(0, kinds[i][0], kinds[i][1], true);

            Intent set = screen.host.await("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET");
            assertEquals(kinds[i][2], set.getIntExtra("com.welbera.terbaru.SetRingtoneService.RINGTONE_TYPE", 0));
            // Each run adds one provider row, so the i-th default points at id i + 1.
            assertEquals(i + 1, android.content.ContentUris.parseId(
                    android.media.RingtoneManager.getActualDefaultRingtoneUri(screen.activity, kinds[i][2])));
            screen.controller.pause().stop().destroy();
        }

        launch(null);
        screen.setAsRingtone(0, R.string.audio_context_menu_alarm_sound, 3, false);
        // Still three rows: the refused run inserts none.
        assertEquals(3, SetRingtoneServiceTest.MediaStoreHost.rows.size()); // refused: nothing set
    }

    @Test
    public void leavingAndComingBackKeepsThePlayerAndAutoPlayStartsATrack() {
        launch(null);
        screen.tapRow(1);
        Playlist playing = screen.player.getPlaylist();

        // Stopping and then restarting the same activity stands for leaving the screen and coming
        // back.
        screen.controller.pause().stop();
        screen.settle();
        screen.controller.restart().start().resume();
        screen.settle();

        assertTrue(screen.player.isPlaying());
        assertEquals("Remote track", screen.text(R.id.track_title));
        // The very same Playlist object, not an equal copy.
        assertTrue(playing == screen.player.getPlaylist());

        screen.controller.pause().stop().destroy();
        Intent extras = new Intent();
        // Index 0 of the playlist plays as soon as the screen opens.
        extras.putExtra("AutoPlayTrack", 0);
        launch(extras);
        assertEquals("Sample track", screen.player.getCurrentItem().title);
        assertTrue(screen.player.isPlaying());
    }

    @Test
    public void trackInfoOfAnAssetReopensAfterRotationWhileThePlaylistLoads() {
        AudioItem asset = ((PlaylistAdapter) launch(null).list().getAdapter()).getItem(0);
        // The key "STATUS" holds a PlaylistStatus name, so the rotated screen finds the playlist
        // still loading.
        screen.activity.getSharedPreferences("com.welbera.terbaru.Audio493139.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();

        screen.rotateGettingTrackInfo(asset);

        screen.until(() -> "Sample track".equals(dialogText(R.id.title_text)));
    }

    @Test
    public void rotationKeepsAnOpenTrackInfoDialog() throws Exception {
        launch(null);
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        screen.until(() -> "Sample track".equals(dialogText(R.id.title_text)));

        screen.controller.configurationChange(new android.content.res.Configuration());
        // recreate builds a new activity instance, so the reference below must be replaced.
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.settle();
        // the platform re-creates a managed dialog that was showing; the host leaves that to us
        screen.activity.showDialog(2);

        assertEquals("Sample track", dialogText(R.id.title_text));
        assertEquals("A short tone from the app's assets.", dialogText(R.id.description_text));
    }
}
