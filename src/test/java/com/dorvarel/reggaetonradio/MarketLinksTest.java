/*
 * Checks which store link the two market actions open, depending on the market_store string in the
 * resources MarketLinks reads. The store value is changed by replacing MarketLinks.appContext with
 * a wrapper whose resources return a chosen string for that one id. Each started intent is taken
 * from the activity's shadow, and the toast shows when no link is opened.
 */
package com.dorvarel.reggaetonradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.LinearLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLinksTest {
    private Activity activity;

    /** base's resources with one string setting changed, as another build of the app has it. */
    static Resources withString(final Resources base, final int id, final String value) {
        // A Resources that shares the base's assets, metrics and configuration; only
        // getString(int) is overridden, so every other lookup behaves as in base.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int resId) {
                return resId == id ? value : super.getString(resId);
            }
        };
    }

    private void useStore(final String store) {
        final Context app = activity.getApplicationContext();
        // MarketLinks reads its resources through this static context, so replacing it changes the
        // store for every later call in the test.
        MarketLinks.appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return withString(app.getResources(), R.string.market_store, store);
            }
        };
    }

    private String nextLink() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity, or null when none was started.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The screens hand MarketLinks its context when they set up their ads.
        ActivityHooks.attachAdLayout(activity, new LinearLayout(activity));
    }

    private void addHandler(String link) {
        final ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        // The same placeholder serves as package and class name; only resolution matters here.
        handler.activityInfo.packageName = handler.activityInfo.name = "handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), handler);
    }

    @Test
    public void googlePlayOpensTheStoreAppOrElseTheWebPage() {
        // With activity checking on, a start fails unless a handler was added for the exact link,
        // so each addHandler call decides what can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        addHandler("http://play.google.com/store/apps/details?id=com.dorvarel.reggaetonradio");
        new Market209018().runIntent(activity);
        // With the default store the app link opens as the web page address, since that is the
        // link given a handler.
        assertEquals("http://play.google.com/store/apps/details?id=com.dorvarel.reggaetonradio", nextLink());

        addHandler("market://developer?id=Dorvarel");
        new Market42248().runIntent(activity);
        assertEquals("market://developer?id=Dorvarel", nextLink());
    }

    @Test
    public void amazonNeedsAnAppId() {
        useStore("amazon");
        new Market209018().runIntent(activity);
        assertEquals("amzn://apps/android?p=com.dorvarel.reggaetonradio", nextLink());

        // The amazon store has no link for the second action: nothing is started and the
        // unable_to_open_market_link toast shows.
        new Market42248().runIntent(activity);
        assertNull(nextLink());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensItsLinkForAnAppOnly() {
        useStore("alternate");
        new Market209018().runIntent(activity);
        assertEquals("samsungapps://ProductDetail/com.dorvarel.reggaetonradio", nextLink());

        new Market42248().runIntent(activity);
        // As with amazon, nothing is started for the second action under the alternate store.
        assertNull(nextLink());
    }
}
