/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no
 * served package holds. It fetches and shows no ads; only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

/**
 * Full-screen ad. loadAd makes an ad ready at once; show "opens" it and, having nothing to
 * display, closes it on the next pass of the main thread, calling the listener as the SDK does.
 */
public final class InterstitialAd {
    private final Handler handler;
    private AdListener adListener = new AdListener() {};
    private boolean loaded;

    public InterstitialAd(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        adListener.onAdOpened();
        handler.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdClosed();
            }
        });
    }
}
