package com.calsatia.songs.lasthits;

import android.os.Handler;

/**
 * Runs a runnable every interval milliseconds on the main thread while scheduled is set. The
 * caller posts task once and sets scheduled; clearing scheduled and removing task stops it.
 */
public class BlinkScheduler {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean scheduled;
    final Runnable task;

    public BlinkScheduler(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (scheduled) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
