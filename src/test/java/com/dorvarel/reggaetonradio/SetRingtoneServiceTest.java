/*
 * Runs SetRingtoneService's intent handler directly and checks three results: the last broadcast
 * it sends, the copy it writes into the public ringtones or notifications folder, and the default
 * sound URI it sets. A content provider registered under the media authority takes the service's
 * inserts, and a loopback HTTP server serves the web file case. setRingtone builds the intent
 * every test sends, so the tests differ only in item type, source URI and ringtone type.
 */
package com.dorvarel.reggaetonradio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The media store of the host: it takes entries and names them audio. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert answers with id 7 appended to the URI, which is how the tests recognise the
         * default sound URI as the entry inserted here.
         */
        @Override public Uri insert(final Uri uri, final ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(final Uri uri) { return "audio/mpeg"; }
        /**
         * Queries return no cursor, and update and delete change nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    /**
     * The tests pass a null type with local file URIs or paths, and WEB_FILE with HTTP URLs.
     */
    private String setRingtone(final AudioItem.TrackType type, final String uri, final int ringtoneType) {
        final AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = "Bell";
        b.type = type;
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra("com.dorvarel.reggaetonradio.SetRingtoneService.AUDIO_ITEM", b.build())
                .putExtra("com.dorvarel.reggaetonradio.SetRingtoneService.AUDIO_FOLDER", "Radio52196")
                .putExtra("com.dorvarel.reggaetonradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // handleIntent runs the handler on the test thread, so the copy, the insert and the
        // broadcast are all done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is returned because the recorded list keeps every earlier
        // broadcast, including those from previous calls in the same test.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsTheDefaultRingtoneFromAFile() throws Exception {
        // Registering the provider under the media authority lets the service's media store insert
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        final File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bell.mp3");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[]{1, 2, 3});
        }

        assertEquals("com.dorvarel.reggaetonradio.SetRingtoneService.RINGTONE_SET", setRingtone(null, Uri.fromFile(source).toString(), RingtoneManager.TYPE_RINGTONE));
        // The copy keeps the source's file name in the public ringtones folder and must hold the
        // same three bytes.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.mp3");
        assertArrayEquals(new byte[]{1, 2, 3}, java.nio.file.Files.readAllBytes(copy.toPath()));
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE);
        assertEquals(7, ContentUris.parseId(ringtone));
    }

    @Test
    public void answersErrorForAMissingFile() {
        // A path to a file that was never written yields the ERROR broadcast.
        assertEquals("com.dorvarel.reggaetonradio.SetRingtoneService.ERROR",
                     setRingtone(null, new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.mp3").getPath(),
                                 RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setsTheDefaultNotificationFromAWebFile() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Port 0 lets the system pick a free loopback port, and base is built from the address
        // actually bound.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /episode.mp3 has a handler, so /gone.mp3 gets the server's 404 answer.
        server.createContext("/episode.mp3", ex -> {
            // The declared length of 3 matches the body written next, so the client reads exactly
            // those bytes.
            ex.sendResponseHeaders(200, 3);
            try (OutputStream out = ex.getResponseBody()) { out.write(new byte[]{4, 5, 6}); }
        });
        server.start();
        final String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        try {
            // An HTTP error answer leaves the default sound alone
            assertEquals("com.dorvarel.reggaetonradio.SetRingtoneService.ERROR",
                         setRingtone(AudioItem.TrackType.WEB_FILE, base + "/gone.mp3", RingtoneManager.TYPE_NOTIFICATION));
            // A null default notification shows that the failed download set nothing.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION));

            assertEquals("com.dorvarel.reggaetonradio.SetRingtoneService.RINGTONE_SET",
                         setRingtone(AudioItem.TrackType.WEB_FILE, base + "/episode.mp3", RingtoneManager.TYPE_NOTIFICATION));
        }
        finally {
            // stop(0) sits in finally so the server is stopped even when an assertion inside
            // fails.
            server.stop(0);
        }
        // The copy is named after the last path segment of the URL and lands in the public
        // notifications folder.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "episode.mp3");
        assertArrayEquals(new byte[]{4, 5, 6}, java.nio.file.Files.readAllBytes(copy.toPath()));
        final Uri notification = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(7, ContentUris.parseId(notification));
    }
}
