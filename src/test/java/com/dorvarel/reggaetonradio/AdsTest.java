/*
 * Robolectric tests of the ad hooks: ActivityHooks.loadAds with and without a configured ad
 * provider, the interstitial's state receiver and its removal when the root screen stops, and the
 * point at which each AdPolicy runs the action handed to InterstitialHelper.show, relative to the
 * ad being shown, closed or failing to load. ActivityHooks and InterstitialHelperBase keep this
 * state in static fields that outlive a test, which is why tearDown clears them after each one.
 */
package com.dorvarel.reggaetonradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /** A screen of a build whose ad_provider setting names the (stand-in) network. */
    public static class AdsActivity extends Activity {
        /**
         * Filled lazily because getBaseContext is null until the activity is attached; until then
         * the real resources are returned and nothing is cached.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null && getBaseContext() != null)
                resources = MarketLinksTest.withString(super.getResources(), R.string.ad_provider, "admob");
            return resources != null ? resources : super.getResources();
        }
    }

    @After
    public void tearDown() {
        // Unregisters the static receiver and drops the helper so the next test starts with no
        // interstitial.
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
        ActivityHooks.interstitialHelper = null;
    }

    @Test
    public void noProviderHidesTheBannerLayout() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout layout = new LinearLayout(activity);
        ActivityHooks.loadAds(activity, layout);
        assertEquals(View.GONE, layout.getVisibility());
        assertNull(ActivityHooks.interstitialHelper);
    }

    @Test
    public void providerGivesBannerAndInterstitialWhoseReceiverRecordsThePausedItem() {
        final Activity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        final LinearLayout layout = new LinearLayout(activity);
        // Starts hidden so that the next assertion proves loadAds made the banner visible.
        layout.setVisibility(View.GONE);
        ActivityHooks.loadAds(activity, layout);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertTrue(layout.getChildAt(0) instanceof AdView);

        final InterstitialHelper helper = ActivityHooks.interstitialHelper;
        assertTrue(helper.show(activity, null));
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "asset:///a.mp3";
        final AudioItem item = builder.build();
        final String app = "com.dorvarel.reggaetonradio.";
        // Mimics the player's state broadcast, with the state Paused and the current item as
        // extras under the app's prefix.
        final Intent paused = new Intent(app + "broadcast.STATE_CHANGED");
        paused.putExtra(app + "extra.STATE", "Paused");
        paused.putExtra(app + "extra.CURRENT_ITEM", item);
        activity.sendBroadcast(paused);
        // Idling the main looper delivers the broadcast to the helper's receiver before
        // currentItem is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item, InterstitialHelperBase.currentItem);

        // The app's root screen finishing drops the interstitial and its receiver.
        activity.finish();
        ActivityHooks.onActivityStop(activity);
        assertNull(ActivityHooks.interstitialHelper);
    }

    @Test
    public void eachPolicyRunsTheActionAtItsPoint() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> runs = new ArrayList<>();
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                // Records whether an ad counted as shown at the moment the action ran, which
                // reveals each policy's ordering.
                runs.add(InterstitialHelperBase.shown ? "while shown" : "not shown");
            }
        };

        // Both policies run the action synchronously inside show, RUN_BEFORE_SHOWING before the ad
        // is marked shown and RUN_AFTER_SHOWING after it.
        new InterstitialHelper(activity, AdPolicy.RUN_BEFORE_SHOWING).show(activity, action);
        new InterstitialHelper(activity, AdPolicy.RUN_AFTER_SHOWING).show(activity, action);
        assertEquals("[not shown, while shown]", runs.toString());
        // Flushes work posted by these two helpers so it does not leak into the next case.
        shadowOf(Looper.getMainLooper()).idle();

        runs.clear();
        // RUN_ON_CLOSED runs nothing during show; the action only runs once the looper idles, by
        // which point no ad counts as shown.
        new InterstitialHelper(activity, AdPolicy.RUN_ON_CLOSED).show(activity, action);
        assertTrue(runs.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[not shown]", runs.toString());

        runs.clear();
        final InterstitialHelper onClosed = new InterstitialHelper(activity, AdPolicy.RUN_ON_CLOSED);
        final InterstitialHelper onFailed = new InterstitialHelper(activity, AdPolicy.RUN_ON_CLOSED_OR_FAILED);
        onClosed.show(activity, action);
        onFailed.show(activity, action);
        // A load failure is ignored under RUN_ON_CLOSED but runs the action at once under
        // RUN_ON_CLOSED_OR_FAILED; a second run only arrives after the looper idles.
        onClosed.interstitialAd.getAdListener().onAdFailedToLoad(0);
        assertTrue(runs.isEmpty());
        onFailed.interstitialAd.getAdListener().onAdFailedToLoad(0);
        assertEquals(1, runs.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, runs.size());

        // No ad shows on a closing screen: the action runs at once.
        runs.clear();
        activity.finish();
        // This holds even under RUN_ON_CLOSED, which otherwise waits for the looper, and show
        // reports false.
        assertFalse(new InterstitialHelper(activity, AdPolicy.RUN_ON_CLOSED).show(activity, action));
        assertEquals("[not shown]", runs.toString());
    }
}
