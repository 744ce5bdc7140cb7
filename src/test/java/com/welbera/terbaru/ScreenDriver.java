/*
 * Drives one activity through a Robolectric run as a user would, on top of a ServiceHost that
 * starts and binds the app's services. The constructor binds AudioService before launching, so the
 * screen's bindService already reaches the real player. Every action ends in settle(), which pumps
 * the host and lays the window out at 720x1280; this layout is what lets row() find list children.
 * The driver keeps the live controller and activity, and rotateGettingTrackInfo replaces both.
 * close() must run at the end to stop the host's server and services.
 */
package com.welbera.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Launches a screen with its real services bound, and does what a user does on it: taps, long
 * presses, menu items, dialog buttons.
 */
final class ScreenDriver<A extends Activity> {
    /**
     * Shared with callers so they can listen for broadcasts or serve HTTP alongside the screen.
     */
    final ServiceHost host = new ServiceHost();
    /**
     * The same instance the app binds to, because bindable() registers this object's binder before
     * launch.
     */
    final AudioService player;
    /**
     * Reassigned on rotation, so always read this field rather than keeping an earlier copy.
     */
    ActivityController<A> controller;
    A activity;

    /** The device's decoder plays every source for three minutes, prepared at once. */
    ScreenDriver(Class<A> screen, Intent extras) {
        // Each source reports a duration of 180000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Reports external storage as mounted, so code that writes to public directories finds
        // them present.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Binding has to be registered before setup(), since the activity may bind while it is
        // being created.
        player = host.bindable(AudioService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(host.app, screen);
        if (extras != null) {
            launch.putExtras(extras);
        }
        // setup() takes the screen through create, start, resume and visible before the first
        // settle.
        controller = Robolectric.buildActivity(screen, launch).setup();
        activity = controller.get();
        settle();
    }

    /** Runs the host a little: started services, background work, the main looper. */
    ScreenDriver<A> settle() {
        // Five rounds, each with a 10 ms sleep, give work on other threads time to finish and post
        // its results to the main looper.
        for (int i = 0; i < 5; i++) {
            host.pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Without an exact measure and layout, RecyclerView creates no rows, and
        // findViewByPosition returns null.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Delivers what the layout pass posted, for example adapter updates that a measure
        // triggers.
        host.pump();
        return this;
    }

    /** Runs the host until the condition holds (a failing check counts as not yet). */
    ScreenDriver<A> until(java.util.concurrent.Callable<Boolean> condition) {
        // Ten seconds of wall time. Each round is a full settle(), so views stay laid out while
        // the condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            settle();
            try {
                if (condition.call()) {
                    return this;
                }
            } catch (Exception e) {
                // not there yet
            }
        }
        throw new AssertionError("condition not met");
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        // Returns null for a position that is not laid out on the 720x1280 window, so callers such
        // as rowTitle then throw a NullPointerException.
        return list().getLayoutManager().findViewByPosition(position);
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ScreenDriver<A> tapRow(int position) {
        row(position).performClick();
        return settle();
    }

    ScreenDriver<A> click(int id) {
        activity.findViewById(id).performClick();
        return settle();
    }

    /** The options menu as the screen builds and prepares it. */
    Menu menu() {
        // No action bar menu is available in the test, so a PopupMenu anchored on the list
        // supplies an empty Menu for the screen to fill.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    ScreenDriver<A> menuItem(int id) {
        MenuItem item = menu().findItem(id);
        // Falls back to the window callback path when the activity does not consume the item in
        // onOptionsItemSelected.
        if (!activity.onOptionsItemSelected(item)) {
            activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        }
        return settle();
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    ScreenDriver<A> contextItem(int position, int titleRes) {
        // createContextMenu fills the builder through the row's context menu listeners, as a long
        // press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by displayed title, so the string resource must resolve to exactly the
            // entry's title. If it matches nothing, the AssertionError below is thrown.
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                activity.onContextItemSelected(menu.getItem(i));
                return settle();
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    static Dialog dialog() {
        // Robolectric keeps the latest dialog shown by any activity, so this may belong to an
        // earlier screen after a rotation.
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view in the latest dialog. */
    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Presses a button of the latest alert dialog. */
    ScreenDriver<A> press(int which) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        return settle();
    }

    /** Runs the main looper's clock forward. */
    ScreenDriver<A> later(long ms) {
        // Advances the main looper's clock and runs the delayed messages that fall due, then
        // settles as usual.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        return settle();
    }

    /** The user's answer on the system's write-settings screen. */
    void allowWriteSettings(boolean allowed) {
        android.app.AppOpsManager ops = activity.getSystemService(android.app.AppOpsManager.class);
        // MODE_ERRORED is the denied answer; checks that read this op then see a refusal.
        shadowOf(ops).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED
                        : android.app.AppOpsManager.MODE_ERRORED);
    }

    /**
     * Long-presses a row, picks a ringtone entry, allows write settings on the system's screen
     * and answers the storage permission request.
     */
    void setAsRingtone(int row, int entry, int requestCode, boolean grant) {
        // Records RINGTONE_SET broadcasts in host.received so tests can await them afterwards.
        host.listen("com.welbera.terbaru.SetRingtoneService.RINGTONE_SET");
        // Both grants start out refused, so the app must send the user to the settings screen and
        // then ask for storage.
        allowWriteSettings(false);
        shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(row, entry);
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        // The screen must have started the settings screen for a result; if it did not,
        // getNextStartedActivityForResult gives nothing and the check fails.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction())) {
            throw new AssertionError("not the write-settings screen: " + settings);
        }
        // The op is switched on before the result is delivered, so the screen's check in its
        // result handler sees the permission granted.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        if (shadowOf(activity).getLastRequestedPermission().requestCode != requestCode) {
            throw new AssertionError("storage permission not asked with " + requestCode);
        }
        // Delivers the answer as the system would, for the single storage permission, granted or
        // denied according to grant.
        activity.onRequestPermissionsResult(requestCode,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {grant ? android.content.pm.PackageManager.PERMISSION_GRANTED
                        : android.content.pm.PackageManager.PERMISSION_DENIED});
        settle();
    }

    /** Rotates while the info of this item is still being read; the new screen shows its dialog again. */
    @SuppressWarnings("unchecked")
    ScreenDriver<A> rotateGettingTrackInfo(AudioItem item) {
        android.os.Bundle state = new android.os.Bundle();
        // The old activity's state is saved first, then the in-progress item is added under the
        // key the screen reads back on re-creation.
        controller.saveInstanceState(state);
        state.putParcelable("GettingTrackInfo", item);
        // The old activity is torn down completely before the new one is built, as on a
        // configuration change.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity((Class<A>) activity.getClass(), activity.getIntent()).setup(state);
        activity = controller.get();
        activity.showDialog(3); // the platform re-creates the managed dialog; the host leaves that to us
        return this;
    }

    void close() {
        // Stops the HTTP server and destroys every service the host created.
        host.close();
    }
}
