package com.dorvarel.reggaetonradio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market209018 and Market42248. Which store they go to is the market_store
 * setting ("amazon", "alternate", anything else for Google Play), read through the application
 * context that ActivityHooks hands over when a screen sets up its ads.
 */
public final class MarketLinks {
    static Context appContext;

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAmazonDevice() {
        return "amazon".equals(appContext.getString(R.string.market_store));
    }

    public static boolean isAlternateStore() {
        return "alternate".equals(appContext.getString(R.string.market_store));
    }

    /**
     * The app part of Amazon's links ("android?p=" + package) for a "details?id=package" sublink;
     * "" for any other sublink.
     */
    public static String extractAppId(String sublink) {
        final String packageName = getPackageName(sublink);
        return packageName == null ? "" : "android?p=" + packageName;
    }

    /**
     * The alternate_store_uri setting with the package of a "details?id=package" sublink in it;
     * null for any other sublink.
     */
    public static String getAlternateStoreUri(Context context, String sublink) {
        final String packageName = getPackageName(sublink);
        return packageName == null ? null : String.format(context.getString(R.string.alternate_store_uri), packageName);
    }

    /**
     * Opens the store app's link, or the web link when no store app takes it.
     */
    public static void openLink(Context context, String marketLink, String genericLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(genericLink)));
        }
    }

    private static String getPackageName(String sublink) {
        final Uri uri = Uri.parse("market://" + sublink);
        final String id = "details".equals(uri.getHost()) ? uri.getQueryParameter("id") : null;
        return (id == null || id.length() == 0) ? null : id;
    }
}
