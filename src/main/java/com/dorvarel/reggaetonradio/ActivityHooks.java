package com.dorvarel.reggaetonradio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * What the app's screens do at points of their life: the ads named by the ad_provider setting (a
 * banner in the screen's contentAdLayout and one interstitial for the app) and the context the
 * store links read their settings through.
 */
public final class ActivityHooks {
    /** Created by the first screen that loads ads; dropped when the app's root screen finishes. */
    static InterstitialHelper interstitialHelper;

    /**
     * The banner, and the interstitial with the receiver that records what playback it pauses.
     */
    public static void loadAds(Activity activity, LinearLayout contentAdLayout) {
        attachAdLayout(activity, contentAdLayout);
        if (interstitialHelper == null && AdConfig.load(activity) != AdConfig.PROVIDER_NONE) {
            interstitialHelper = new InterstitialHelper(activity,
                    AdPolicy.valueOf(activity.getString(R.string.ad_interstitial_policy)));
            InterstitialHelperBase.registerReceiver(activity.getApplicationContext());
        }
    }

    /**
     * Puts a banner into contentAdLayout, or hides the layout when no ad provider is set.
     */
    public static void attachAdLayout(Activity activity, LinearLayout contentAdLayout) {
        MarketLinks.setContext(activity);
        if (AdConfig.load(activity) == AdConfig.PROVIDER_NONE) {
            contentAdLayout.setVisibility(View.GONE);
            return;
        }
        final AdView adView = new AdView(activity);
        contentAdLayout.addView(adView);
        contentAdLayout.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The app's root screen finishing closes the app: its interstitial and receiver go with it.
     */
    public static void onActivityStop(Activity activity) {
        if (interstitialHelper != null && activity.isFinishing() && activity.isTaskRoot()) {
            InterstitialHelperBase.unregisterReceiver(activity.getApplicationContext());
            interstitialHelper = null;
        }
    }

    /**
     * An interstitial used up or lost while the screen was away is asked for again.
     */
    public static void onActivityRestart() {
        if (interstitialHelper != null && !interstitialHelper.isReady()) {
            interstitialHelper.load();
        }
    }

    /**
     * Called after the interstitial's action has run and when the ad closes or fails; nothing else
     * in this build follows those events.
     */
    public static void onInterstitialEvent() {
    }
}
