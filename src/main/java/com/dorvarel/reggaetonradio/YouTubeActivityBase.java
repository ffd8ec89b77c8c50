/*
 * A base activity for a YouTube feed screen; subclasses supply the feed URL, the adapter and the
 * refresh start and finish callbacks. refreshFeed adds a channel row for the URL and decides
 * whether to fetch: always on a manual refresh, otherwise when the last update is missing,
 * unreadable or more than five minutes old. A fetch registers a response receiver, blanks
 * last_update and starts YouTubeService. When the processed broadcast for this URL arrives, the
 * receiver hides the progress, unregisters itself and stamps last_update. Loader 1 queries the
 * channel's videos into the adapter. onPause drops the receivers and stops the service, and
 * onResume registers again and rechecks.
 */
package com.dorvarel.reggaetonradio;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that it casts to
 * Cursor.
 */
public abstract class YouTubeActivityBase extends AndromoActivity implements
		LoaderManager.LoaderCallbacks {

	/**
	 * Each screen's own feed URL, set in onCreate from getFeedUrl.
	 */
	private String feedUrl;

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;

	protected FeedAdapter feedAdapter;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshing runs before the options menu exists; onCreateOptionsMenu then shows
	 * the progress.
	 */
	private boolean refreshPending;
	/**
	 * Non-null while a fetch is in flight; refreshFeed will not start another until it is cleared.
	 */
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;

	int adProvider = -1;
	/**
	 * Stays -1 until refreshFeed finds the channel row; onCreate calls refreshFeed before
	 * initLoader, so the loader's query uses the id that was found.
	 */
	private long channelId = -1;
	private int retryCount = 0;
	private int errorCount = 0;
	private int tickCount = 0;
	private int loadCount = 0;

	private void registerStartReceiver() {
		// The null check prevents a double registration, because both onCreate and onResume call
		// this.
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.reggaetonradio.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	protected abstract String getFeedUrl();

	public final void refreshFeed(boolean refreshImmediately) {
		// Does nothing while a fetch is pending or when the URL is null or empty.
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			ContentResolver cr = getContentResolver();

			// Add a channel for the specified URL
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			Uri channelUri = cr.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
			boolean performUpdate = false;

			String currentDate = FeedDateUtils.currentTimestamp();
			Cursor channelCursor = cr.query(channelUri, null, null, null, null);
			// If the cursor is null or empty, performUpdate stays false and no fetch starts.
			if (channelCursor != null && channelCursor.moveToFirst()) {
				channelId = ContentUris.parseId(channelUri);

				// A manual refresh always updates the feed.
				performUpdate = refreshImmediately;

				// Otherwise update the feed when the last update is more than five minutes old.
				if (!refreshImmediately) {
					String lastUpdate = channelCursor.getString(channelCursor
							.getColumnIndexOrThrow("last_update"));
					if (lastUpdate != null && !lastUpdate.equals("")) {
						Date dateVal = FeedDateUtils.parse(lastUpdate);

						if (dateVal != null) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(dateVal);
							// If the last update was 10:00, the limit is 10:05. Now at 10:06
							// compares below 0 and fetches; 10:04, or exactly 10:05, does not. An
							// unreadable current date leaves compareVal at -1 and fetches.
							cal.add(Calendar.MINUTE, 5);

							// If the date is ready for an update
							Date endVal = cal.getTime();
							Date newVal = FeedDateUtils.parse(currentDate);
							int compareVal = -1;
							if (endVal != null && newVal != null)
								compareVal = endVal.compareTo(newVal);
							if (compareVal < 0)
								performUpdate = true;
						} else
							performUpdate = true;
					} else
						performUpdate = true;
				}
				channelCursor.close();
			}

			// Do the actual Service fetch here
			if (performUpdate) {
				// Only automatic refreshes call onRefreshStarted; a manual refresh skips it.
				if (!refreshImmediately)
					onRefreshStarted();

				IntentFilter filter = new IntentFilter(
						"com.dorvarel.reggaetonradio.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new YouTubeResponseReceiver();
				// Registered before the service starts, so the completion broadcast has a receiver
				// waiting.
				registerReceiver(responseReceiver, filter);

				// Clear updated timestamp if done previously.
				ContentValues val = new ContentValues();
				// A blank value forces a fetch on the next check, so a fetch that never completes
				// is retried.
				val.put("last_update", "");
				cr.update(FeedContract.ChannelsTable.CONTENT_URI, val, "_id=?",
						new String[] { channelId + "" });

				Intent serviceIntent = new Intent(this, YouTubeService.class);
				serviceIntent.putExtra("URL", feedUrl);
				serviceIntent.putExtra("CHANNEL_ID", channelId);
				serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
				startService(serviceIntent);
			} else {
				// In the shown flow responseReceiver is still null here, so this call has nothing
				// to unregister.
				unregisterResponseReceiver();
			}
		}
	}

	protected abstract FeedAdapter createAdapter();

	protected abstract void onRefreshFinished();

	protected abstract void onRefreshStarted();

	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	protected final void showRefreshing() {
		if (refreshItem != null) {
			// Replaces the refresh item's view with the progress layout until hideRefreshing
			// clears it.
			refreshItem.setActionView(R.layout.refresh_progress);
			refreshPending = false;
		} else
			refreshPending = true;
	}

	protected final void hideRefreshing() {
		if (refreshItem != null)
			refreshItem.setActionView(null);

		// Runs even when nothing was refreshing, for example from onPause.
		onRefreshFinished();
		refreshPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		feedUrl = getFeedUrl();
		// -1 marks the ad provider as not yet loaded, so AdConfig is read only once.
		if (adProvider == -1)
			adProvider = AdConfig.load(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Hook the feed adapter to the RecyclerView.
		feedAdapter = createAdapter();
		if (feedAdapter != null)
            recyclerView.setAdapter(feedAdapter);

		// Register the YouTubeStartReceiver
		registerStartReceiver();

		// Refresh immediately if synch interval has elapsed.
		refreshFeed(false);

		// Initiate a Loader
		if (feedUrl != null && !feedUrl.equals("")) {
			// Id 1 matches the case handled in onLoadFinished.
			getSupportLoaderManager().initLoader(1, null, this);
		}

		ActivityHooks.attachAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    // Creates the cursor loader for the videos of the current channel.
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sub-selection of database fields
        String[] projection = { "_id", "title", "video_id", "description", "pubdate", "thumb" };


        // WHERE
        String selection = "channel_id = ?";
        String channel = Long.toString(channelId);
        String[] selectionArgs = { channel };
        // When a date is stored under this channel's id, only videos whose last_update is not
        // earlier than it are selected.
        SharedPreferences sharedPref = getSharedPreferences(
                "com.dorvarel.reggaetonradio.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String lastDate = null;
        if (sharedPref != null)
            lastDate = sharedPref.getString(channel, null);
        if (lastDate != null) {
            selection = "channel_id = ?" + " AND last_update >= ?";
            selectionArgs = new String[] { channel, lastDate };
        }

        return new android.support.v4.content.CursorLoader(this,
                FeedContract.VideosTable.CONTENT_URI, projection,  // Feed table contents.
                selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        if (refreshPending)
            showRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursorData = (Cursor) data;

        switch (loader.getId()) {
            case 1:
                // Hands the finished cursor to the adapter, which then shows the channel's videos.
                feedAdapter.swapCursor(cursorData);
                break;
        /*
         * Takes action based on the ID of the Loader that's finished.
         */
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the adapter's cursor when the loader resets, so the adapter no longer reads the
        // old data.
        feedAdapter.swapCursor(null);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				refreshFeed(true);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (startReceiver != null) {
			// Nulling the field lets registerStartReceiver register again on resume.
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}

		unregisterResponseReceiver();
		hideRefreshing();
		// The response receiver is already gone, so a fetch cut short here never stamps
		// last_update; the blank value makes the next onResume fetch again.
		stopService(new Intent(this, YouTubeService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
		// Rechecks the five-minute window each time the screen returns.
		refreshFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public class YouTubeResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			// A FEED_STARTING action shows progress whatever the URL; other broadcasts count only
			// when their URL matches this screen's feed.
			if (intent.getAction().equals("com.dorvarel.reggaetonradio.intent.action.FEED_STARTING")) {
				showRefreshing();
			} else if (url != null && url.equals(feedUrl)) {
				if (starting)
					showRefreshing();
				else
				{
					hideRefreshing();
					unregisterResponseReceiver();
					// The completion time stamped here is the value the five-minute check in
					// refreshFeed reads.
					String currentDate = FeedDateUtils.currentTimestamp();
					ContentResolver cr = getContentResolver();
					ContentValues val = new ContentValues();
					val.put("last_update", currentDate);
					cr.update(FeedContract.ChannelsTable.CONTENT_URI, val,
							"_id=?",
							new String[] { channelId + "" });
				}
			}
		}
	}

	public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			// Reacts only to start broadcasts for this screen's own feed URL.
			if (url != null && url.equals(feedUrl))
				showRefreshing();
		}
	}

}
