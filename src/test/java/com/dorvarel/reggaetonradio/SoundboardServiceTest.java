/*
 * Runs SoundboardService through a service controller with a one-track playlist, sending it a play
 * intent, the same play again, and then a stop. Each step checks the playback state and position,
 * and the first also checks the kind of audio focus requested. Position follows the main looper's
 * clock: 600 ms of idling gives 600.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    @Test
    public void playsRestartsAtZeroAndStops() {
        final ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        final SoundboardService service = controller.get();
        service.setPlaylist(AudioServiceTest.playlistOf("horn.ogg"));

        final Intent play = new Intent("com.dorvarel.reggaetonradio.soundboard.action.PLAY")
                .putExtra("com.dorvarel.reggaetonradio.extra.TRACK_INDEX", 0);
        // The second argument is the start id, raised with each intent as the system would.
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        final AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // A soundboard clip requests only transient audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(600, service.getPosition());
        // Playing the same index again restarts the clip from 0 and stays in Playing, rather than
        // resuming or toggling.
        controller.withIntent(play).startCommand(0, 2);
        assertEquals(0, service.getPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        controller.withIntent(new Intent("com.dorvarel.reggaetonradio.soundboard.action.STOP")).startCommand(0, 3);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }
}
