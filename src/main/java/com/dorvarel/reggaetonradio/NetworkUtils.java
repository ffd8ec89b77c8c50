package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers from the connectivity service. The application context is set by AudioCacheService
 * when it is created; until then no network is reported.
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() { }

    static void setContext(final Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return (appContext != null ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null);
    }

    /**
     * @return true when there is a connected network
     */
    public static boolean isAvailable() {
        final ConnectivityManager cm = connectivity();
        final NetworkInfo info = (cm != null ? cm.getActiveNetworkInfo() : null);
        return (info != null && info.isConnected());
    }

    /**
     * @return true when there is a network and Data Saver does not hold back this app's
     * background data
     */
    public static boolean isDownloadAllowed() {
        return isAvailable() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || connectivity().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }
}
