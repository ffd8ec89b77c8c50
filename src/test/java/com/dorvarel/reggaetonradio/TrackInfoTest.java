/*
 * Checks the track info dialog of Radio52196 for live stream and web file rows. Each test writes a
 * saved playlist file, starts the screen and then selects the track info context item for a row. A
 * loopback server answers /7.html, the status page a live row is looked up at, with a settable
 * status code and page, and counts its requests. ShadowMediaMetadataRetriever supplies a file's
 * tag title. Async lookups run on the calling thread, so they have finished by the time the main
 * looper is idled.
 */
package com.dorvarel.reggaetonradio;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The track info dialog of a row's context menu, with the rows' URLs on a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    /**
     * Counts status page requests, so a test can show that a lookup ran once or was skipped.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * These are volatile because the server thread reads them while the test thread changes them
     * between dialogs.
     */
    private volatile int statusCode = 200;
    private volatile String statusPage = "";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            final byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // The lookups run at once on the calling thread; their results still arrive through the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down at once, and each test binds a fresh port.
        server.stop(0);
    }

    /**
     * Writes the saved playlist file with the given rows (uri, title, description, type) and
     * starts the screen, which loads it through the playlist manager.
     */
    private Radio52196 startWith(final String[]... rows) throws Exception {
        // The rows are transposed into four parallel column arrays, which is the form setTracks
        // takes.
        final String[][] columns = new String[4][rows.length];
        for (int i = 0; i < rows.length; i++) {
            for (int c = 0; c < 4; c++) {
                columns[c][i] = rows[i][c];
            }
        }
        final Playlist playlist = new Playlist.Expander("Radio52196/radio_playlist_320858_137436_52196", null)
                .setTracks(columns[0], columns[1], columns[2], columns[3]).build();
        // The file is written before the activity is built because the screen loads it during
        // setup.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Radio52196_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.Loader(playlist).write(out);
        }
        AppHost.bindServices();
        final Radio52196 activity = Robolectric.buildActivity(Radio52196.class).setup().get();
        AppHost.settle(300);
        // A row count equal to the rows given shows that the written file was loaded.
        assertEquals(rows.length, activity.recyclerView.getAdapter().getItemCount());
        return activity;
    }

    /** Chooses "Track info" in the context menu of row {@code index} and returns the dialog shown. */
    private static Dialog trackInfo(final Radio52196 activity, final int index) {
        // The menu item's id carries the row index.
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Idling the main looper delivers the lookup result and shows the dialog.
        ShadowLooper.idleMainLooper();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Closes the track info dialog. Android prepares a managed dialog on every showDialog, the host
     * only when it creates one, so the dialog is also dropped for the next request to prepare it.
     */
    private static void close(final Radio52196 activity, final Dialog dialog) {
        dialog.dismiss();
        activity.removeDialog(2);
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // Hidden views give null, so a test can assert that a section is absent.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheServersStatusLines() throws Exception {
        // The body holds comma-separated fields, and the last field, itself containing commas, is
        // the current song.
        statusPage = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,DJ Uno - Noche, en vivo</body></html>";
        final Radio52196 activity = startWith(new String[]{base + "/stream", "Live", "The station", "LIVE_STREAM"});

        final Dialog dialog = trackInfo(activity, 0);

        final String nl = System.getProperty("line.separator");
        // The title line is the row title, a blank line, then the song taken from the status page.
        assertEquals("Live" + nl + nl + "DJ Uno - Noche, en vivo", text(dialog, R.id.title_text));
        // The fields map as follows: the first and fifth go to current listeners, the third to
        // peak, the fourth to max and the sixth to bitrate.
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + activity.getString(R.string.metadata_peak_listeners, 40) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        assertEquals("The station", text(dialog, R.id.description_text));
        // Opening the dialog looks the status page up exactly once.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void failedLookupIsNotAskedAgain() throws Exception {
        // A 500 answer makes the status lookup fail.
        statusCode = 500;
        final Radio52196 activity = startWith(new String[]{base + "/stream", "Live", "The station", "LIVE_STREAM"});

        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Live", text(dialog, R.id.title_text));
        // After the failed lookup the status section is hidden and the title has no song line.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(1, statusRequests.get());
        // The failed stream URL is kept in lastBadHtml; reopening the dialog for that row makes no
        // second request, even once the server answers 200 with a valid page.
        assertEquals(base + "/stream", activity.lastBadHtml);
        close(activity, dialog);

        statusCode = 200;
        statusPage = "<body>1,1,1,1,1,64,Song</body>";
        dialog = trackInfo(activity, 0);
        assertEquals("Live", text(dialog, R.id.title_text));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void fileRowShowsItsOwnTitleAndDescription() throws Exception {
        // Metadata is registered only for the first row's URL, so the second row's file has no tag
        // title.
        ShadowMediaMetadataRetriever.addMetadata(base + "/one.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        final Radio52196 activity = startWith(
                new String[]{base + "/one.mp3", "Episode 1", "First show", "WEB_FILE"},
                new String[]{base + "/two.mp3", "", "Second show", "WEB_FILE"});

        Dialog dialog = trackInfo(activity, 0);
        final String nl = System.getProperty("line.separator");
        // File rows join the row title and the file's tag title with a blank line, the same way
        // stream rows add the song.
        assertEquals("Episode 1" + nl + nl + "Tag title", text(dialog, R.id.title_text));
        assertEquals("First show", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        close(activity, dialog);

        // Neither the row nor the file has a title.
        dialog = trackInfo(activity, 1);
        // With an empty row title and no tag title, the track_has_no_title string is shown.
        assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
        assertEquals("Second show", text(dialog, R.id.description_text));
        // No status page request is made for WEB_FILE rows.
        assertEquals(0, statusRequests.get());
    }
}
