package com.welbera.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The podcast screen: its playlist is expanded from the sample feed by its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio493151Test {
    private ScreenDriver<Audio493151> screen;

    private ScreenDriver<Audio493151> launch() {
        close();
        screen = new ScreenDriver<Audio493151>(Audio493151.class, null);
        return screen;
    }

    @After
    public void close() {
        if (screen != null) {
            screen.close();
        }
    }

    private String dialogText(int id) {
        return ((TextView) ScreenDriver.dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesItALaterStartLoadsTheFile() {
        launch().until(() -> screen.list().getAdapter().getItemCount() == 5);
        assertEquals("Episode one", screen.rowTitle(3));
        screen.until(() -> Audio493151_PlaylistManager.readStatus(screen.activity) == PlaylistStatus.SAVED);
        File saved = new File(screen.activity.getFilesDir(), "Audio493151_playlist.json");
        assertTrue(saved.exists());

        screen.controller.pause().stop().destroy();
        String manager = "com.welbera.terbaru.Audio493151.PlaylistManager.broadcast.";
        ServiceHost watcher = new ServiceHost().listen(manager + "PLAYLIST_LOADED", manager + "PLAYLIST_EXPANDED");
        launch().until(() -> watcher.all(manager + "PLAYLIST_LOADED").size() == 1);
        screen.until(() -> screen.list().getAdapter().getItemCount() == 5);
        assertEquals("Episode two", screen.rowTitle(4));
        assertTrue(watcher.all(manager + "PLAYLIST_EXPANDED").isEmpty());
    }

    @Test
    public void upGoesToTheFirstScreen() {
        launch();
        assertTrue((screen.activity.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        screen.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent up = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Audio493139.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpanded() throws Exception {
        launch().until(() -> Audio493151_PlaylistManager.readStatus(screen.activity) == PlaylistStatus.SAVED);
        Menu menu = screen.menu();
        MenuItem refresh = menu.findItem(R.id.refresh);

        screen.activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        screen.until(() -> refresh.getActionView() == null);
        assertEquals(5, screen.list().getAdapter().getItemCount());

    }

    @Test
    public void aTappedEpisodePlaysAndTrackInfoShowsStreamStats() throws Exception {
        launch().until(() -> screen.list().getAdapter().getItemCount() == 5);
        screen.tapRow(3);
        assertTrue(screen.player.isPlaying());
        assertEquals("Episode one", screen.text(R.id.track_title));

        screen.host.serve(18000, "/7.html", ServiceHost.answer(200, "text/html",
                "<html><body>3,1,9,50,2,64,Live show</body></html>".getBytes()));
        screen.contextItem(2, R.string.audio_context_menu_track_info);
        screen.until(() -> dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        assertTrue(dialogText(R.id.title_text).endsWith("Live show"));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        launch().until(() -> screen.list().getAdapter().getItemCount() == 5);
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        screen.until(() -> "Sample track".equals(dialogText(R.id.title_text)));
        assertEquals("A short tone from the app's assets.", dialogText(R.id.description_text));
    }

    @Test
    public void setAsNotificationSound() {
        org.robolectric.Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreHost.class, "media");
        launch().until(() -> screen.list().getAdapter().getItemCount() == 5);

        screen.setAsRingtone(0, R.string.audio_context_menu_notification_sound, 2, true);

        Intent set = screen.host.await("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET");
        assertEquals(2, set.getIntExtra("com.welbera.terbaru.SetRingtoneService.RINGTONE_TYPE", 0));
        assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(screen.activity, 2));
    }
}
