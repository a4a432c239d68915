/*
 * Holds the running flag and the main-thread handler that drive a self-reposting runnable; each
 * tick runs the task and then queues the next tick intervalMillis later.
 */
package com.lordezo.almoulik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis while running. The caller starts it by
 * posting runnable on handler and setting running; runnable reposts itself until stop().
 */
class RepeatingTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long intervalMillis = 500;

    RepeatingTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // If the task itself calls stop(), this run still reposts; the next run finds
                // running false and ends the chain.
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
