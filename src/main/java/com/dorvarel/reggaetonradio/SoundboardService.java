/*
 * A soundboard variant of AudioService. It reports service type 1 and requests transient focus,
 * leaves the progress, URL and lifecycle hooks empty, and maps the soundboard's intent actions
 * onto the inherited play, pause, skip, stop, rewind and URL operations. When a play request
 * arrives while a sound is already playing, it seeks the current player to 0 before handing over
 * to the base play. Once the player is prepared, it marks playback as Playing, refreshes the
 * notification and starts the player. It requests music-stream focus only when it does not hold it
 * already.
 */
package com.dorvarel.reggaetonradio;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getFocusType() {
        // Transient gain, so other audio may resume once the short sound releases focus.
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    protected final void onProgressChanged(String mediaId, long progress) {
    }

    @Override
    protected final void onUrlChanged(String url) { }

    @Override
    public final String getPlayAction() {
        return "com.dorvarel.reggaetonradio.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.dorvarel.reggaetonradio.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.dorvarel.reggaetonradio.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.dorvarel.reggaetonradio.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.dorvarel.reggaetonradio.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onServiceReleased() {
    }

    // Restart the current sound from the beginning if we're already playing
    @Override
    final void play(Intent intent) {
        // Only while already Playing, and only when the player supports SEEK_TO, is the current
        // sound rewound to 0 before the base play runs.
        if (playbackState == PlaybackState.Playing) {
            if (player != null && player.hasCapability(PlayerCapabilities.Capability.SEEK_TO))
                player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Sets the state before starting the player, and builds the notification text as the
        // current title followed by the localized "playing" string in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so the service does nothing and asks not to be
        // restarted.
        if (intent == null)
            return START_NOT_STICKY;

        // Actions matching none of the branches below are ignored and still return
        // START_NOT_STICKY.
        final String action = intent.getAction();

        // Basic player functionality actions
        if ("com.dorvarel.reggaetonradio.soundboard.action.PLAY".equals(action)) {
            play(intent);
        } else if ("com.dorvarel.reggaetonradio.soundboard.action.PAUSE".equals(action)) {
            pause(true);
        } else if ("com.dorvarel.reggaetonradio.soundboard.action.SKIP".equals(action)) {
            skip();
        } else if ("com.dorvarel.reggaetonradio.soundboard.action.STOP".equals(action)) {
            stop();
        } else if ("com.dorvarel.reggaetonradio.soundboard.action.REWIND".equals(action)) {
            rewind();
        } else if ("com.dorvarel.reggaetonradio.soundboard.action.URL".equals(action)) {
            // The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter counterparts and
            // are matched only by these literal strings.
            handleUrl(intent);
        } else if ("com.dorvarel.reggaetonradio.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("com.dorvarel.reggaetonradio.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }

        // The system should not restart this service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    final void updateFocusState() {
        // Asks for focus only when it is not already held and a focusManager exists; a refused
        // request leaves focusState unchanged, so a later call tries again.
        if (focusState != FocusState.Focused && focusManager != null) {
            if (focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {

                focusState = FocusState.Focused;
            }
        }
    }

}
