package com.dorvarel.reggaetonradio;

/**
 * The app's YouTube screen: the videos of the channel feed named by the launching Intent's extra
 * URL, or by R.string.YouTubeActivity_feed_url when it has none.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_activity);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getFeedUrl() {
        final String url = getIntent().getStringExtra("URL");
        return url != null ? url : getString(R.string.YouTubeActivity_feed_url);
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new FeedAdapter(this);
    }

    // An automatic refresh spins the refresh item at once (or when the menu appears).
    @Override
    protected void onRefreshStarted() {
        showRefreshing();
    }

    @Override
    protected void onRefreshFinished() {
    }
}
