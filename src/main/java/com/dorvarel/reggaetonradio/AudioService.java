/*
 * Commands from onStartCommand and the focus listener go to play, pause, stop, skip, previous,
 * rewind and handleUrl. Each new track passes through startItem, which replaces the player and
 * prepares it asynchronously; onPrepared then starts it. Every state change goes through
 * setPlaybackState, which copies the state into the playlist and broadcasts STATE_CHANGED; the
 * other broadcasts report track, text, position and error changes. A bound client must call
 * setPlaylist before PLAY does anything. updateNotification, stop and onDestroy all use
 * notification id getServiceType() + 1.
 */
package com.dorvarel.reggaetonradio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer and broadcasts what it does. Commands
 * arrive as actions through startService; a bound client reads the state directly.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { NoFocus, Focused }

    /**
     * A MediaPlayer that knows whether its track can seek: a live stream cannot.
     */
    static final class Player extends MediaPlayer implements PlayerCapabilities {
        /**
         * False for live streams; rewind checks it before seeking.
         */
        private final boolean seekable;

        Player(final boolean seekable) {
            this.seekable = seekable;
        }

        @Override
        public boolean hasCapability(final Capability capability) {
            return (capability == Capability.SEEK_TO) && seekable;
        }
    }

    /**
     * Asks for and gives back audio focus of the kind getFocusType names. A loss pauses playback
     * and a later gain resumes it.
     */
    final class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Built inside the service, so the FocusManager must be created once the service has a
         * context, as onCreate does.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(final int streamType) {
            return audioManager.requestAudioFocus(this, streamType, getFocusType()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            // Resetting the state makes the next updateFocusState request focus again.
            focusState = FocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(final int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                // Resumes only a paused track; the empty intent has no TRACK_INDEX, so play keeps
                // the current index.
                playIfPaused(new Intent());
            }
            else {
                // Every change other than a full gain, including short or ducking losses, pauses
                // playback but keeps the focus request.
                focusState = FocusState.NoFocus;
                pauseIfPlaying();
            }
        }
    }

    /**
     * Starts as Stopped; only setPlaybackState should change it, so the playlist and the
     * broadcasts stay in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    FocusState focusState = FocusState.NoFocus;
    FocusManager focusManager;
    /**
     * An opaque number supplied by clients and echoed in each STATE_CHANGED broadcast.
     */
    public int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True for web links, false for assets and after stop.
     */
    private boolean streaming;

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new FocusManager();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A bind without the extra keeps the previous playerType.
        playerType = intent.getIntExtra("com.dorvarel.reggaetonradio.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent carries no command and is ignored; unknown actions likewise fall through.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        if ("com.dorvarel.reggaetonradio.audio.action.PLAY".equals(action)) {
            play(intent);
        }
        else if ("com.dorvarel.reggaetonradio.audio.action.PAUSE".equals(action)) {
            pause(true);
        }
        else if ("com.dorvarel.reggaetonradio.audio.action.STOP".equals(action)) {
            stop();
        }
        else if ("com.dorvarel.reggaetonradio.audio.action.SKIP".equals(action)) {
            skip();
        }
        else if ("com.dorvarel.reggaetonradio.audio.action.PREVIOUS".equals(action)) {
            previous();
        }
        else if ("com.dorvarel.reggaetonradio.audio.action.REWIND".equals(action)) {
            rewind();
        }
        else if ("com.dorvarel.reggaetonradio.audio.action.URL".equals(action)) {
            handleUrl(intent);
        }
        // The service is not recreated after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusManager.abandonFocus();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getServiceType() + 1);
        onServiceReleased();
        super.onDestroy();
    }

    /* Kind of service and focus; subclasses differ. */

    int getServiceType() {
        return 0;
    }

    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /* Action strings of the commands this service takes. */

    public String getPlayAction() {
        return "com.dorvarel.reggaetonradio.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.dorvarel.reggaetonradio.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.dorvarel.reggaetonradio.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.dorvarel.reggaetonradio.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.dorvarel.reggaetonradio.audio.action.REWIND";
    }

    /**
     * Next and skip share one action.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return "com.dorvarel.reggaetonradio.audio.action.PREVIOUS";
    }

    /* Hooks for subclasses, called as playback goes along. */

    protected void onProgressChanged(final String mediaId, final long progress) {
    }

    protected void onUrlChanged(final String url) {
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackStop() {
    }

    protected void onServiceReleased() {
    }

    /* State read by clients */

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Readies the service for the client's next command without playing anything: the playlist
     * takes the service's state, and with announce the state is broadcast again.
     */
    public void startPlayback(final boolean announce) {
        if (playlist != null) {
            playlist.playerState = playbackState;
        }
        if (announce) {
            setPlaybackState(playbackState);
        }
    }

    /**
     * @return The position in milliseconds, or -1 when no track is playing or paused.
     */
    public int getPosition() {
        // Gives -1 while Preparing or Stopped, as well as when no player exists.
        return ((player != null) && (isPlaying() || isPaused())) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? getCurrentTitle() : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void resetPosition() {
        rewind();
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // An untitled item falls back to its uri's last segment: ".../live/stream.mp3" shows
        // "stream.mp3", and a uri ending in '/' shows "".
        return ((currentItem.title != null) && (currentItem.title.length() > 0))
                ? currentItem.title : AudioItem.getFileName(currentItem.uri);
    }

    /* Commands */

    /**
     * Plays the playlist item at TRACK_INDEX (the current one when absent, the first when there is
     * none). The item already playing goes on; the item paused resumes.
     */
    void play(final Intent intent) {
        // playerType is updated even when there is nothing to play.
        playerType = intent.getIntExtra("com.dorvarel.reggaetonradio.extra.PLAYER_TYPE", playerType);
        if ((playlist == null) || (playlist.getItemCount() == 0)) {
            return;
        }
        // An index the playlist rejects falls back to 0, so asking for entry 5 of a three-entry
        // list plays the first.
        int index = intent.getIntExtra("com.dorvarel.reggaetonradio.extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        // Sameness compares every AudioItem field. A track that is Preparing or Playing is left
        // alone. While Stopped the item is always started afresh.
        if ((playbackState != PlaybackState.Stopped) && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                // Resuming takes the same steps as a freshly prepared track.
                onPrepared(player);
            }
            return;
        }
        startItem(playlist.getItem(index));
    }

    /**
     * Pauses a playing track. A user's pause gives the audio focus back; an interruption keeps
     * the request, so a later gain resumes.
     */
    void pause(final boolean abandonFocus) {
        if (playbackState == PlaybackState.Playing) {
            // The position is read after pausing, so hooks get the point where playback actually
            // stopped.
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onProgressChanged(currentItem.uri, player.getCurrentPosition());
            onPlaybackPause();
            // Shows the title with the paused label in parentheses.
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            if (abandonFocus) {
                focusManager.abandonFocus();
            }
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(final Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Ends playback: the player is released, the position goes back to 0 and the current track is
     * dropped.
     */
    void stop() {
        releasePlayer();
        // The current track is cleared before the Stopped broadcast, so that broadcast carries a
        // null CURRENT_ITEM.
        currentItem = null;
        streaming = false;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStop();
        focusManager.abandonFocus();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getServiceType() + 1);
        // Bound clients keep the service alive past stopSelf until they unbind.
        stopSelf();
    }

    /**
     * Goes to the next track by the playlist's shuffle and repeat modes. While stopped only the
     * current entry moves.
     */
    void skip() {
        // When moveToNext returns false, nothing changes.
        if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            changeTrack();
        }
    }

    void previous() {
        if ((playlist != null) && playlist.moveToPrevious()) {
            changeTrack();
        }
    }

    private void changeTrack() {
        // While stopped only the entry moves: TRACK_CHANGED and a repeated Stopped state let
        // screens show the new entry without playing it.
        if (playbackState == PlaybackState.Stopped) {
            sendBroadcast(newBroadcast("com.dorvarel.reggaetonradio.broadcast.TRACK_CHANGED"));
            setPlaybackState(PlaybackState.Stopped);
        }
        else {
            startItem(playlist.getCurrentItem());
        }
    }

    /**
     * Moves a playing or paused track back to its start.
     */
    void rewind() {
        // Preparing tracks and live streams are not rewound.
        if ((isPlaying() || isPaused()) && player.hasCapability(PlayerCapabilities.Capability.SEEK_TO)) {
            player.seekTo(0);
            final Intent broadcast = newBroadcast("com.dorvarel.reggaetonradio.broadcast.POSITION_CHANGED");
            broadcast.putExtra("com.dorvarel.reggaetonradio.extra.SEEK_POSITION", 0);
            sendBroadcast(broadcast);
        }
    }

    /**
     * Plays the URL in the intent's data as a stream of its own, outside the playlist.
     */
    void handleUrl(final Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            onUrlChanged(url);
            final AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = url;
            // Marked LIVE_STREAM, so it cannot seek and counts as streaming. The playlist's
            // current index is left as it was.
            builder.type = AudioItem.TrackType.LIVE_STREAM;
            startItem(builder.build());
        }
    }

    /* Player */

    private void startItem(final AudioItem item) {
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        currentItem = item;
        streaming = item.isWebLink();
        player = new Player(!item.isLiveStream());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Sent before the data source is set, so screens show the new title even when opening
        // fails and ERROR follows.
        sendBroadcast(newBroadcast("com.dorvarel.reggaetonradio.broadcast.TRACK_CHANGED"));
        final Intent nowPlayingBroadcast = newBroadcast("com.dorvarel.reggaetonradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        nowPlayingBroadcast.putExtra("com.dorvarel.reggaetonradio.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(nowPlayingBroadcast);
        try {
            if (item.isAsset()) {
                // Assets are found under the playlist folder: folder "music" with uri "a.mp3"
                // opens "music/a.mp3"; this needs a playlist, and only playlist items can be
                // assets.
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // Preparing is set only after the data source is accepted.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Any failure to open goes through onError, which stops playback and broadcasts ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    void startPlayer() {
        // Playback starts whether or not the focus request is granted.
        updateFocusState();
        player.start();
        onPlaybackStart();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void updateFocusState() {
        // Focus is asked for only when not already held, so resuming twice makes one request.
        if ((focusState != FocusState.Focused) && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Playing is set before the notification, so setOngoing(isPlaying()) sees true.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * A finished track is followed by the next one as the repeat mode says; at the end playback
     * stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // moveToNext decides with the COMPLETED reason; when it returns false, stop releases
        // everything.
        if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            startItem(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    /**
     * Playback stops first, so the error message is what the screen shows last.
     */
    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // The title is read before stop clears the current item; otherwise the message would get
        // an empty title.
        final String title = getCurrentTitle();
        stop();
        final Intent broadcast = newBroadcast("com.dorvarel.reggaetonradio.broadcast.ERROR");
        broadcast.putExtra("com.dorvarel.reggaetonradio.extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, title));
        sendBroadcast(broadcast);
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not also
        // called.
        return true;
    }

    /* State and notification */

    void setPlaybackState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        final Intent broadcast = newBroadcast("com.dorvarel.reggaetonradio.broadcast.STATE_CHANGED");
        broadcast.putExtra("com.dorvarel.reggaetonradio.extra.STATE", state.name());
        broadcast.putExtra("com.dorvarel.reggaetonradio.extra.PLAYER_TYPE", playerType);
        // The current item travels as a Parcelable and is null after stop.
        broadcast.putExtra("com.dorvarel.reggaetonradio.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(broadcast);
    }

    void updateNotification(final String text) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every update; creating a channel that already exists makes no new channel.
            manager.createNotificationChannel(new NotificationChannel("playback",
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Radio52196.class), PendingIntent.FLAG_IMMUTABLE);
        // The notification stays ongoing only while playing, so a paused one can be swiped away.
        manager.notify(getServiceType() + 1, new NotificationCompat.Builder(this, "playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(isPlaying())
                .build());
    }

    private Intent newBroadcast(final String action) {
        final Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, since a filter matches only when it has
        // every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
