package com.dorvarel.reggaetonradio;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while blinking is on. The owner starts it by posting
 * blinkRunnable and stops it by removing blinkRunnable from the handler.
 */
public class BlinkHelper {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean blinking;
    final Runnable blinkRunnable;

    public BlinkHelper(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (blinking) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
