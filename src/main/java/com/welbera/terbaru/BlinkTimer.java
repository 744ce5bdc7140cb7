/*
 * Repeats a task on the main looper every half second until stopped; the first run comes one
 * interval after start, not at once.
 */
package com.welbera.terbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms until stopped.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the task itself calls stop, this tick still re-posts, and this check turns that
            // last tick into a no-op.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Calling start again while running does not add a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
