/*
 * Tests YouTubeActivity and YouTubeService together against a loopback HTTP server serving an Atom
 * feed assembled by serve and entry. The screen asks for a fetch by starting the service.
 * runRequestedFetch takes that recorded start, runs the service's handler on the test thread, then
 * idles the main looper until the list shows the expected rows. Fetched videos and the channel
 * land in the FeedContract tables, which the tests query through the content resolver. Those
 * queries check stored fields, updates in place, dropped videos and the five-minute interval
 * between fetches.
 */
package com.dorvarel.reggaetonradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorvarel.reggaetonradio.FeedContract.ChannelsTable;
import com.dorvarel.reggaetonradio.FeedContract.VideosTable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {
    private HttpServer server;
    private String base;
    private String feedUrl;
    /**
     * This is volatile because the server thread reads the feed that serve replaces between
     * fetches.
     */
    private volatile String feed;
    /**
     * Counts feed downloads, to show when a start lists stored data without fetching.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed", exchange -> {
            fetches.incrementAndGet();
            final byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        feedUrl = base + "/feed";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Each entry carries the id twice, a plain title, a publish time, and a media group holding a
     * "media "-prefixed title, a thumbnail under base and an "About" description; the list shows
     * the plain title.
     */
    private String entry(final String id, final String title, final String published) {
        return "<entry><id>yt:video:" + id + "</id><yt:videoId>" + id + "</yt:videoId><title>" + title
                + "</title><published>" + published + "</published><media:group><media:title>media " + title
                + "</media:title><media:thumbnail url=\"" + base + "/thumbs/" + id + ".jpg\" width=\"480\" height=\"360\"/>"
                + "<media:description>About " + title + "</media:description></media:group></entry>";
    }

    private void serve(final String... entries) {
        // The channel title and its own published time come before the entries, which follow in
        // the order given.
        feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>The channel</title><published>2020-01-01T00:00:00+00:00</published>"
                + String.join("", entries) + "</feed>";
    }

    private ActivityController<YouTubeActivity> start() {
        return start(feedUrl);
    }

    private static ActivityController<YouTubeActivity> start(final String url) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class)
                .putExtra("URL", url);
        // The feed URL goes in as the URL extra, and setup takes the screen through to resumed.
        return Robolectric.buildActivity(YouTubeActivity.class, intent).setup();
    }

    /** Runs the fetch the screen asked for, as the system would, and lets the screen catch up. */
    private void runRequestedFetch(final YouTubeActivity activity, final List<String> expectedRows)
            throws InterruptedException {
        // getNextStartedService pops the recorded intent, so each call sees the next start, and
        // that start must name YouTubeService.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(YouTubeService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the handler is run here, synchronously.
        Robolectric.buildIntentService(YouTubeService.class, started).create().handleIntent();
        // Rows can need further main looper work and real time to appear, so the loop idles and
        // sleeps for up to 500 rounds of 10 ms; the assertion after it reports the mismatch if the
        // rows never match.
        for (int i = 0; i < 500 && !rows(activity).equals(expectedRows); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(expectedRows, rows(activity));
    }

    private static List<String> rows(final YouTubeActivity activity) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final List<String> rows = new ArrayList<>();
        // Only attached child views are read, so the rows are those laid out on screen, with title
        // and date joined by " | ".
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.youtube_row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.youtube_row_date)).getText());
        }
        return rows;
    }

    private static MenuItem refreshItem(final YouTubeActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static Cursor query(final android.net.Uri uri, final String... projection) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, projection, null, null, null);
    }

    @Test
    public void startFetchesStoresAndListsTheFeed() throws Exception {
        serve(entry("vidB", "Older video", "2024-04-01T12:00:00+00:00"),
                entry("vidA", "Newer video", "2024-05-01T12:00:00+00:00"));
        final YouTubeActivity activity = start().get();
        // The refresh item has an action view while a fetch is pending and none once the rows have
        // arrived.
        assertNotNull("refresh spins while fetching", refreshItem(activity).getActionView());

        // Rows are ordered newest first although the feed lists the older entry first, and dates
        // are shown in the "May 1, 2024" form.
        runRequestedFetch(activity, Arrays.asList("Newer video | May 1, 2024", "Older video | Apr 1, 2024"));
        assertEquals(1, fetches.get());
        assertNull("refresh stops spinning", refreshItem(activity).getActionView());
        // The first stored video row is vidA, with the description and thumbnail URL taken from
        // the feed's media group.
        try (Cursor videos = query(VideosTable.CONTENT_URI, "video_id", "description", "thumb")) {
            assertTrue(videos.moveToFirst());
            assertEquals("vidA", videos.getString(0));
            assertEquals("About Newer video", videos.getString(1));
            assertEquals(base + "/thumbs/vidA.jpg", videos.getString(2));
        }
        try (Cursor channel = query(ChannelsTable.CONTENT_URI, "link", "last_update")) {
            assertTrue(channel.moveToFirst());
            assertEquals(feedUrl, channel.getString(0));
            // last_update must hold a time that FeedDateUtils can parse.
            assertNotNull(FeedDateUtils.parse(channel.getString(1)));
        }
    }

    @Test
    public void refreshItemUpdatesRowsAndDropsVideosNoLongerInTheFeed() throws Exception {
        serve(entry("vidA", "First", "2024-05-01T12:00:00+00:00"),
                entry("vidB", "Second", "2024-05-02T12:00:00+00:00"));
        final YouTubeActivity activity = start().get();
        runRequestedFetch(activity, Arrays.asList("Second | May 2, 2024", "First | May 1, 2024"));
        // The row id is kept to show that the refresh updates vidA's row rather than inserting a
        // new one.
        final long firstId = videoRowId("vidA");

        serve(entry("vidA", "First, renamed", "2024-05-01T12:00:00+00:00"),
                entry("vidC", "Third", "2024-05-03T12:00:00+00:00"));
        // Triggering the refresh item through the toolbar menu starts another fetch.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        // vidB, absent from the new feed, is gone from the list, vidC appears, and vidA shows its
        // new title.
        runRequestedFetch(activity, Arrays.asList("Third | May 3, 2024", "First, renamed | May 1, 2024"));

        assertEquals(2, fetches.get());
        assertEquals("the stored video is updated in place", firstId, videoRowId("vidA"));
        try (Cursor channels = query(ChannelsTable.CONTENT_URI, "_id")) {
            // The refetch keeps a single channel row for the same feed URL.
            assertEquals("one channel row for the feed", 1, channels.getCount());
        }
    }

    private static long videoRowId(final String videoId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VideosTable.CONTENT_URI,
                new String[] { "_id" }, "video_id = ?", new String[] { videoId }, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void startWithinFiveMinutesOfTheLastFetchListsWithoutFetching() throws Exception {
        serve(entry("vidA", "Only video", "2024-05-01T12:00:00+00:00"));
        final ActivityController<YouTubeActivity> first = start();
        runRequestedFetch(first.get(), Arrays.asList("Only video | May 1, 2024"));
        // The first screen is taken down, so the next start is a new screen working from the
        // stored data.
        first.pause().stop().destroy();

        final ActivityController<YouTubeActivity> second = start();
        // The second screen lists from the store, and the loop waits for rows without running any
        // service.
        for (int i = 0; i < 500 && rows(second.get()).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("Only video | May 1, 2024"), rows(second.get()));
        // No service start was recorded, so no fetch was requested within five minutes of the
        // first.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        second.pause().stop().destroy();

        // Once the last fetch is over five minutes old the next start fetches again.
        final ContentValues stale = new ContentValues();
        // The update has no selection, so it sets last_update on every channel row to a long-past
        // time, which makes the stored data stale.
        stale.put("last_update", "2024-05-01 12:00:00");
        RuntimeEnvironment.getApplication().getContentResolver().update(ChannelsTable.CONTENT_URI, stale, null, null);
        serve(entry("vidA", "Only video, edited", "2024-05-01T12:00:00+00:00"));
        runRequestedFetch(start().get(), Arrays.asList("Only video, edited | May 1, 2024"));
        // The third start fetched again, making two downloads in all.
        assertEquals(2, fetches.get());
    }

    @Test
    public void screenReturnedToRefreshesItsOwnFeed() {
        // Both screens are paused right after setup, before any fetch runs, and the second uses a
        // different URL.
        final ActivityController<YouTubeActivity> first = start().pause();
        start(feedUrl + "?other").pause();
        // The empty loop pops every recorded service start, so none are left to confuse the check
        // below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }

        // The first fetch never finished, so returning to the first screen fetches its feed again.
        first.resume();
        // Resuming the first screen requests a fetch for its own URL, not the other screen's.
        assertEquals(feedUrl, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("URL"));
    }
}
