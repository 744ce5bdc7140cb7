/*
 * Runs one set of screen tests twice, once for each activity named in screens(). Each class is
 * loaded by name, so the same checks cover both screens and their separate PlaylistManager
 * classes. A test launches the activity through ScreenDriver and polls with until for results that
 * arrive later, such as the five rows of the expanded feed. The manager's stored status is read
 * through its private static readStatus by reflection. launch closes any earlier driver first, and
 * close also runs after each test, so only one activity is live at a time.
 */
package com.welbera.terbaru;

import static com.welbera.terbaru.ScreenDriver.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The two screens whose playlist is expanded from the sample feed by their PlaylistManager
 * (separate code, the same jobs).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is the activity's simple class name. It is also the prefix of its
        // PlaylistManager class, its playlist file and its broadcast actions.
        return Arrays.asList(new Object[][] {{"Audio493151"}, {"Audio493165"}});
    }

    private final String name;
    private final Class<? extends AndromoActivity> type;
    private ScreenDriver<? extends AndromoActivity> screen;

    public ExpandableScreensTest(String name) throws Exception {
        this.name = name;
        // asSubclass fails while the test is being built if the named class is not an
        // AndromoActivity.
        type = Class.forName("com.welbera.terbaru." + name).asSubclass(AndromoActivity.class);
    }

    /**
     * The activity class is known only as a wildcard, so the raw constructor is used and the
     * unchecked warning is suppressed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ScreenDriver<? extends AndromoActivity> launch() {
        close();
        screen = new ScreenDriver(type, null);
        return screen;
    }

    private PlaylistStatus status() throws Exception {
        // readStatus is a private static method of "<name>_PlaylistManager" that takes a
        // ContextWrapper. It is invoked with a null target and the live activity as the context.
        Method read = Class.forName("com.welbera.terbaru." + name + "_PlaylistManager")
                .getDeclaredMethod("readStatus", android.content.ContextWrapper.class);
        read.setAccessible(true);
        return (PlaylistStatus) read.invoke(null, screen.activity);
    }

    @After
    public void close() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesItALaterStartLoadsTheFile() throws Exception {
        // The sample feed expands to five rows, and row 3 is its first episode.
        launch().until(() -> screen.list().getAdapter().getItemCount() == 5);
        assertEquals("Episode one", screen.rowTitle(3));
        screen.until(() -> status() == PlaylistStatus.SAVED);
        File saved = new File(screen.activity.getFilesDir(), name + "_playlist.json");
        assertTrue(saved.exists());

        // The first activity is fully destroyed before the relaunch. The watcher is registered
        // before launch, so the reload of the saved file is counted exactly once and no expansion
        // may happen.
        screen.controller.pause().stop().destroy();
        String manager = "com.welbera.terbaru." + name + ".PlaylistManager.broadcast.";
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

        // Pressing home must start Audio493139 with CLEAR_TOP set and finish this activity.
        screen.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent up = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Audio493139.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpanded() throws Exception {
        launch().until(() -> status() == PlaylistStatus.SAVED);
        Menu menu = screen.menu();
        MenuItem refresh = menu.findItem(R.id.refresh);

        // The refresh item shows an action view while the refresh runs and loses it when the
        // refresh ends. The row count stays at 5, so a refresh replaces the rows and does not add
        // more.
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

        // Serves a stats page on port 18000. From "3,1,9,50,2,64,Live show" the dialog is expected
        // to take the first field (3) and the fifth (2) as "Listeners: 3 (2 unique)", and the last
        // field as the title.
        screen.host.serve(18000, "/7.html", ServiceHost.answer(200, "text/html",
                "<html><body>3,1,9,50,2,64,Live show</body></html>".getBytes()));
        screen.contextItem(2, R.string.audio_context_menu_track_info);
        screen.until(() -> dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        assertTrue(dialogText(R.id.title_text).endsWith("Live show"));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        launch().until(() -> screen.list().getAdapter().getItemCount() == 5);
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        screen.until(() -> "Sample track".equals(dialogText(R.id.title_text)));
        assertEquals("A short tone from the app's assets.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetReopensAfterRotationBeforeThePlaylistIsLoadedAgain() throws Exception {
        launch().until(() -> screen.list().getAdapter().getItemCount() == 5);

        // Rotates while the info request for row 0 is pending. The recreated activity must still
        // show the asset's title, even though its playlist has not been loaded again yet.
        screen.rotateGettingTrackInfo(((PlaylistAdapter) screen.list().getAdapter()).getItem(0));

        screen.until(() -> "Sample track".equals(dialogText(R.id.title_text)));
    }

    @Test
    public void setAsNotificationSound() throws Exception {
        // Registers the test MediaStore provider under the "media" authority so that the ringtone
        // service has a store to insert into. Type 2 is RingtoneManager.TYPE_NOTIFICATION.
        org.robolectric.Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreHost.class, "media");
        launch().until(() -> screen.list().getAdapter().getItemCount() == 5);

        screen.setAsRingtone(0, R.string.audio_context_menu_notification_sound, 2, true);

        Intent set = screen.host.await("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET");
        assertEquals(2, set.getIntExtra("com.welbera.terbaru.SetRingtoneService.RINGTONE_TYPE", 0));
        assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(screen.activity, 2));
    }
}
