/*
 * Repeats a task on the main thread: the wrapper runs it, then reposts itself after interval ms
 * for as long as running stays true.
 */
package com.pelvemex.JWPOD;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is true. The owner starts it by
 * posting runnable with handler and setting running, and stops it by clearing running and
 * removing the callbacks.
 */
public class BlinkTask {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long interval = 500;
    public boolean running;

    public BlinkTask(final Runnable task) {
        // The running check comes after the task, so a task that clears running ends the cycle
        // itself; interval is read again at each repost.
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
