/*
 * Drives AudioService under Robolectric with a two-track playlist of local files that the shadow
 * media player treats as one second long. Each test starts playback with a play intent carrying a
 * track index, then advances the main looper so that preparing, completing and failing tracks
 * happen as they would on a device. Results are read back from the service state, the playlist's
 * current index and the broadcasts the application recorded.
 */
package com.dorvarel.reggaetonradio;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Kept so that later play intents go to the same service instance through startCommand.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /** A playlist of local files of one second each, as the player host knows them. */
    static Playlist playlistOf(final String... names) {
        final Playlist p = new Playlist();
        for (final String name : names) {
            final AudioItem.Builder b = new AudioItem.Builder();
            // The path only has to match the data source registered below; no file is written
            // there.
            b.uri = new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
            b.title = name;
            b.type = AudioItem.TrackType.WEB_FILE;
            p.items.add(b.build());
            // Registers a 1000 ms duration with no preparation delay for this path, so the shadow
            // player accepts the source and completes it after one simulated second.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b.uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return p;
    }

    @Before
    public void setUp() {
        // Only create runs here; nothing plays until a start command arrives through play.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = playlistOf("one.mp3", "two.mp3");
        // The test keeps this same playlist object, so the index the service moves to is visible
        // through playlist.getCurrentIndex.
        service.setPlaylist(playlist);
    }

    private void play(final int index) {
        // Each call sends a new start command to the same service, so the second play in the
        // completion test restarts the last track on the running service.
        controller.withIntent(new Intent(service.getPlayAction())
                .putExtra("com.dorvarel.reggaetonradio.extra.TRACK_INDEX", index)).startCommand(0, 1);
        // Idling runs the work posted during the start command, so the state is settled when play
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completionFollowsRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The last track ends: with ALL_TRACKS the first one plays next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // With repeat OFF the end of the last track ends playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The last track is started again so that its end is seen with repeat OFF.
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertNull(service.getCurrentItem());
        // -1 is what the service reports as its position once playback has ended.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void errorIsBroadcastAfterTheStop() {
        // Makes opening track 0 throw, so play(0) goes straight to the error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).uri), new IOException("gone"));
        play(0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The order is checked: the error is the last broadcast and the state broadcast saying
        // Stopped comes just before it.
        final Intent last = sent.get(sent.size() - 1);
        assertEquals("com.dorvarel.reggaetonradio.broadcast.ERROR", last.getAction());
        assertEquals("Unable to play one.mp3", last.getStringExtra("com.dorvarel.reggaetonradio.extra.ERROR_MESSAGE"));
        final Intent state = sent.get(sent.size() - 2);
        assertEquals("Stopped", state.getStringExtra("com.dorvarel.reggaetonradio.extra.STATE"));
    }
}
