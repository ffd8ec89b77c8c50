package com.dorvarel.reggaetonradio;

import android.app.Activity;
import android.content.Context;

/**
 * Ad and station settings, read from resources (strings_misc.xml).
 */
public final class AdConfig {
    /** No ad provider: no banner and no interstitial. */
    public static final int PROVIDER_NONE = 0;
    /** Google Mobile Ads (the stand-in under stubs/ in this build). */
    public static final int PROVIDER_ADMOB = 1;

    /**
     * The ad provider named by the ad_provider setting; empty or unknown names mean none.
     */
    public static int load(Context context) {
        return "admob".equals(context.getString(R.string.ad_provider)) ? PROVIDER_ADMOB : PROVIDER_NONE;
    }

    public static int getStationIndex(Activity activity) {
        return activity.getResources().getInteger(R.integer.station_index);
    }

    public static String getStationName(Context context, int stationIndex) {
        return context.getResources().getStringArray(R.array.station_names)[stationIndex];
    }
}
