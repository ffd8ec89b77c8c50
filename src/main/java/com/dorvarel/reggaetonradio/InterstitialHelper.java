package com.dorvarel.reggaetonradio;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The app's interstitial on the ad network (the stand-in under stubs/ in this build): loads an ad
 * at once and again after each close, and runs the caller's action at the point its policy names.
 */
public class InterstitialHelper extends InterstitialHelperBase {
    private final AdPolicy policy;
    final InterstitialAd interstitialAd;

    InterstitialHelper(Context context, AdPolicy policy) {
        this.policy = policy;
        appContext = context.getApplicationContext();
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                shown = true;
                // Playback that pauses while the ad shows is recorded by the AudioServiceReceiver.
                awaitingItem = true;
                onShown();
            }

            @Override
            public void onAdClosed() {
                shown = false;
                onClosed();
                load();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                onFailed();
            }
        });
        load();
    }

    @Override
    protected AdPolicy getPolicy() {
        return policy;
    }

    @Override
    protected boolean canShowAd(Activity activity) {
        return enabled && !activity.isFinishing();
    }

    @Override
    protected boolean isReady() {
        return interstitialAd.isLoaded();
    }

    @Override
    protected boolean showAd(Activity activity) {
        if (!canShowAd(activity) || !isReady()) {
            return false;
        }
        interstitialAd.show();
        return true;
    }

    @Override
    protected void load() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
