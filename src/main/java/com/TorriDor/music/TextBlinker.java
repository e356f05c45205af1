package com.TorriDor.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every interval ms on the main thread while running. The owner posts task and sets
 * running; clearing running (or removing task) stops it.
 */
public class TextBlinker {
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable task;
    int interval = 500;
    boolean running;

    public TextBlinker(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                if (!running)
                    return;
                tick.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
