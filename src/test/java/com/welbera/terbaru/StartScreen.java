/*
 * Launches one screen, chosen by the screen system property, and reports what it shows. It
 * rebuilds ScreenDriver's setup by hand: fixed media durations, a bound AudioService and a
 * launcher intent. It then pumps the host about fifty times to let loading finish, lays the window
 * out at 720x1280 and prints the title, the visible rows and the control bar. Finally it draws the
 * decor view into a bitmap and writes it as a PNG under target.
 */
package com.welbera.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, not a test: launches the screen named by -Dscreen= (default Audio493139) through the
 * launcher intent, prints what it shows and writes target/SCREEN.png.
 * mvn -B test -Dtest=StartScreen -Dscreen=Audio493139
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // The property names a class in this package, so it is used as a bare class name.
        String screen = System.getProperty("screen", "Audio493139");
        // the host's part: the device's decoder plays every source for three minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ServiceHost host = new ServiceHost();
        // Bound before the activity is built, so the screen's bindService reaches the real
        // service.
        host.bindable(AudioService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName(RuntimeEnvironment.getApplication(), "com.welbera.terbaru." + screen);
        Activity activity = Robolectric.buildActivity(
                Class.forName("com.welbera.terbaru." + screen).asSubclass(Activity.class), launch).setup().get();
        // About a second of wall time in 20 ms steps, longer than ScreenDriver.settle(), so
        // network or file loading can finish.
        for (int i = 0; i < 50; i++) {
            host.pump();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Delivers what the layout pass posted before any text is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Lists only the rows attached after layout, that is, those that fit in 1280 pixels.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
            TextView description = (TextView) list.getChildAt(i).findViewById(R.id.row_description);
            System.out.println("  row " + i + ": " + title.getText() + " - " + description.getText());
        }
        System.out.println("Control bar: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());

        // Drawing produces real pixels only because the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", screen + ".png");
        FileOutputStream stream = new FileOutputStream(out);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
