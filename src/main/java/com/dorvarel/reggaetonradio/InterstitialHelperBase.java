/*
 * Base for interstitial ad helpers that ties a caller's action to an ad display according to the
 * subclass's AdPolicy. show stores the action and runs it before the ad or after it, or leaves it
 * for onClosed or onFailed, which subclasses call when the ad ends, calling
 * ActivityHooks.onInterstitialEvent at those points. Static fields shared by all helpers, together
 * with a receiver for the audio service's state broadcasts, record the playing item once playback
 * pauses while awaitingItem is set.
 */
package com.dorvarel.reggaetonradio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase 
{
	private Runnable pendingAction;
	boolean enabled=true;
	
	static boolean shown = false;
	static AudioItem currentItem = null;
	static boolean awaitingItem = false;	
	static Context appContext = null;
	
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent==null) return;
			String action = intent.getAction();
			if (action==null) return;
			if ("com.dorvarel.reggaetonradio.broadcast.STATE_CHANGED".equals(action))
			{
				String strState = intent.getStringExtra("com.dorvarel.reggaetonradio.extra.STATE");
				// The STATE extra must name a PlaybackState constant; valueOf throws on null or on
				// any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state)
				{				
					case Paused:			
						// Only the first Paused broadcast after awaitingItem is set stores the
						// item; clearing the flag leaves later pauses without effect.
						if (awaitingItem)
						{
							currentItem = intent.getParcelableExtra("com.dorvarel.reggaetonradio.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
				}
			}
		}		
	}
	
	private static AudioServiceReceiver stateReceiver = null;
	
	static void registerReceiver(Context context)
	{
		// The static reference keeps at most one receiver registered; another call is ignored
		// until unregisterReceiver clears it.
		if (stateReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.dorvarel.reggaetonradio.broadcast.STATE_CHANGED"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT); 
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context)
	{
		if (stateReceiver != null)
		{
			try 
			{
				context.unregisterReceiver(stateReceiver);
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so the next registerReceiver registers
			// afresh.
			stateReceiver = null;
		}
	}

	private void runPendingAction()
	{
		if (pendingAction!=null) 
		{
			pendingAction.run();
			// Cleared after running, so one show runs its action at most once even when both
			// branches in show reach this method.
			pendingAction = null;
		}
	}

	protected abstract AdPolicy getPolicy();
	
	protected abstract boolean canShowAd(Activity activity);
	
	public final boolean show(Activity activity, Runnable action)
	{
		pendingAction = action;
		if (getPolicy() == AdPolicy.RUN_BEFORE_SHOWING) 
		{
			runPendingAction();
			ActivityHooks.onInterstitialEvent();
		}
		boolean result = showAd(activity);
		// A failed showAd runs the action at once whatever the policy: with RUN_ON_CLOSED and
		// showAd false, the action runs here instead of waiting for onClosed. Under
		// RUN_BEFORE_SHOWING the action is already null, so only the hook fires again.
		if (!result || getPolicy() == AdPolicy.RUN_AFTER_SHOWING) 
		{
			runPendingAction();
			ActivityHooks.onInterstitialEvent();
		}
		return result;
	}
	
	protected abstract boolean isReady();
	
	protected abstract boolean showAd(Activity activity);
	
	protected void onShown()
	{
	}
	
	protected final void onClosed()
	{
		// Closing runs the action only for the two on-closed policies; under the before and after
		// policies it has already run in show.
		if (getPolicy() == AdPolicy.RUN_ON_CLOSED || getPolicy() == AdPolicy.RUN_ON_CLOSED_OR_FAILED) runPendingAction();
		ActivityHooks.onInterstitialEvent();
	}

	protected final void onFailed()
	{
		if (getPolicy() == AdPolicy.RUN_ON_CLOSED_OR_FAILED) runPendingAction();
		ActivityHooks.onInterstitialEvent();
	}
	
	protected abstract void load();
}
