package com.mivorio.dev842139.app994095;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkTimer {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** A timer already running goes on as it was. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
