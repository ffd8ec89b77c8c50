package com.dorvarel.reggaetonradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@code IntentService} subclass for loading, expanding and saving a {@link Playlist} in a background thread.</p>
 * <p>Two helper types do the actual work:</p>
 * <ul>
 * <li>{@link Playlist.Loader}: Loads a playlist from a serialized file in the application's private storage
 * and writes a playlist back out in serialized form.</li>
 * <li>{@link Playlist.Expander}: Builds a new playlist from the current playlist and the track data found in
 * the application's string array resources.</li>
 * </ul>
 * <p>The service handles the following actions:</p>
 * <p><ul>
 * <li><b>{@link #ACTION_LOAD}</b>: Loads a serialized file and broadcasts {@link #EVENT_LOADED} or
 * {@link #EVENT_NOT_LOADED} when finished.</li>
 * <li><b>{@link #ACTION_EXPAND}</b>: Expands the current playlist, broadcasts {@link #EVENT_EXPANDED} and
 * optionally saves the expanded playlist.</li>
 * <li><b>{@link #ACTION_SAVE}</b>: Saves the current playlist and broadcasts {@link #EVENT_SAVED}.</li>
 * <li><b>{@link #ACTION_CANCEL}</b>: Cancels any running work and stops the service.</li>
 * </ul></p>
 * <p>Failures are broadcast as {@link #EVENT_ERROR}. The current {@link PlaylistStatus} is kept in the
 * service's shared preferences.</p>
 */
public class Radio52196_PlaylistManager extends IntentService {

    /* Playlist Manager Action Intent Names (used in Intent.setAction()) */
    public static final String ACTION_CANCEL =
        "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
        "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
        "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
        "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.action.SAVE";
    /* PlaylistManager Broadcast Intent Event Names (used in Intent.setAction()) */
    public static final String EVENT_SAVED =
        "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EVENT_LOADED =
        "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String EVENT_EXPANDED =
        "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EVENT_NOT_LOADED =
        "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EVENT_ERROR =
        "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.ERROR";
    /**
     * Intent extras keys used to pass information to/from broadcast receiver
     */
    public static final String EXTRA_FILENAME =
        "com.dorvarel.reggaetonradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dorvarel.reggaetonradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.dorvarel.reggaetonradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS =
        "com.dorvarel.reggaetonradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.dorvarel.reggaetonradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dorvarel.reggaetonradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.dorvarel.reggaetonradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
        "com.dorvarel.reggaetonradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dorvarel.reggaetonradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /* Default: one day */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS = (24L * 60 * 60 * 1000);
    /* Class members */
    private static Playlist currentPlaylist;
    /**
     * Status lives in a named preferences file rather than only in the service, so the static
     * getStatus() helpers can read it from any context, even while no service instance exists.
     */
    private static final String PREFS_NAME = "com.dorvarel.reggaetonradio.Radio52196.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * These fields are volatile because onStartCommand() runs on the main thread while
     * onHandleIntent() runs on the worker thread. Cancellation written on one thread must be
     * visible on the other.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Loader loader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a PlaylistManager instance.
     */
    public Radio52196_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent().
        super(Radio52196_PlaylistManager.class.getSimpleName());
    }

    /**
     * Retrieves the app's current playlist.
     *
     * @return The current Playlist instance.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    /**
     * Loads a playlist instance from the application's data store.
     *
     * @param filename        The filename containing the serialized playlist.
     * @param maxPlaylistAgeMilliseconds The maximum length of time (in milliseconds) that a playlist is
     *                        considered valid (relative to its {@code timestamp}). Specifying zero or a
     *                        negative value means that there is no maximum length of time.
     * @return The loaded Playlist instance if it was successfully loaded and not too old, else {@code null}.
     */
    @SuppressWarnings("JavadocReference")
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliseconds) {

        /* Attempt to load the playlist if it exists */
        Playlist playlist = null;
        // The loader is stored in the field, not a local, so that onStartCommand() and onDestroy()
        // can mark it CANCELLED while load() runs.
        loader = new Playlist.Loader();

        if (loader != null)
            try {
                // The time is taken before load() so that the time spent loading is not counted in
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                /* Check that load succeeded and freshness of loaded playlist */
                if (loader.isCancelled() || loader.state == Playlist.Loader.State.ERROR) {
                    /* TODO: May need some further error state control? (i.e. to force expansion later?) */
                    playlist = null;

                } else {
                    /* Playlist load() succeeded; so determine the age of the loaded playlist */
                    long ageInMilliseconds = now - loader.timestamp;

                    /*
                     * If a maximum age (in milliseconds) is specified, a playlist that is older than
                     * that (or whose timestamp lies in the future) is not used
                     */
                    if (maxPlaylistAgeMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxPlaylistAgeMilliseconds)) {
                        /* Loaded playlist is too old */
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        /* Playlist load succeeded and freshness is acceptable */
                        playlist = new Playlist(loader, this);
                        // Reached when no maximum is set (zero or negative), or when the age is
                        // between 0 and the maximum. With the one-day default of 86,400,000 ms, a
                        // playlist written 23 hours (82,800,000 ms) ago is FRESH and one written
                        // 25 hours (90,000,000 ms) ago is STALE.
                        setStatus(PlaylistStatus.FRESH);

                    }

                }

            } catch (FileNotFoundException e) {
                // A missing file is not logged. The playlist stays null, so the caller broadcasts
                // EVENT_NOT_LOADED carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        // Null on every path except FRESH. When the loader reports cancelled or ERROR, the status
        // is left as the caller set it, normally LOADING.
        return playlist;

    }

    /**
     * Convenience method for retrieving current playlist status.
     *
     * @param context The calling activity/service
     * @return The PlaylistStatus for the current playlist.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key yields UNKNOWN.
        if (playlistPrefs != null && playlistPrefs.contains(PREFS_KEY_STATUS)) {
            // valueOf() throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(playlistPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        }

        return status;

    }

    /**
     * Assigns the (existing) playlist as the current playlist.
     *
     * @param playlist The Playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

    /**
     * Writes a serialized Playlist to the application's private storage.
     *
     * @param playlist        The playlist to save.
     * @param filename        The playlist cache filename (no path) in which to save the playlist configuration.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            /* Serialize the playlist through a loader instance */
            loader = new Playlist.Loader(playlist);

            try {
                if (loader != null) {
                    /* Mark the serialization as running */
                    loader.state = Playlist.Loader.State.RUNNING;
                    DataOutputStream out = null;

                    try {
                        /* Open the playlist file for writing */
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                        /* Execute serialization process */
                        loader.write(out);
                        // DONE is set only when write() returns without throwing.
                        loader.state = Playlist.Loader.State.DONE;

                    } catch (IOException e) {
                        loader.state = Playlist.Loader.State.ERROR;
                        // The exception is rethrown so the outer catch reaches ERROR_SAVING. The
                        // finally block still closes the stream first.
                        throw e;

                    } finally {
                        /* Always flush and close the output stream */
                        if (out != null) {
                            // If flush() or close() throws, control also ends in ERROR_SAVING,
                            // even when the loader state is already DONE.
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);

                    /* Broadcast notification of successfully saved playlist */
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(EVENT_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSaved);
                }

                // A successful save returns here, so the error status and error broadcast below
                // are skipped.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Reached for an invalid playlist or filename, or after any IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Saves a modified playlist status to the service's shared preferences.
     *
     * @param status The new playlist {@code status}.
     */
    private void setStatus(PlaylistStatus status) {

        /* Update instance memory status */
        this.status = status;

        /* Persist the new value to the shared preferences */
        SharedPreferences                      playlistPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = null;

        if (playlistPrefs != null)
            prefsEditor = playlistPrefs.edit();

        if (prefsEditor != null) {
            prefsEditor.putString(PREFS_KEY_STATUS, status.name());
            // commit() writes synchronously, so a getStatus() call made right after this sees the
            // new value.
            prefsEditor.commit();

        }

    }

    /**
     * Broadcasts a new ERROR event to the caller that identifies the playlist that is causing exceptions.
     *
     * @param filename   The playlist's filename (optional), where {@code null} means "unspecified".
     * @param playlistId The playlist's id (optional), where {@code null} means "unspecified".
     */
    private void broadcastError(String filename, String playlistId) {

        Intent playlistError = new Intent();
        playlistError.setAction(EVENT_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at the time of the error, which tells receivers which
        // operation failed.
        playlistError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            playlistError.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(playlistError);

    }

    /**
     * Tests whether a playlist is currently being expanded.
     *
     * @param context The calling activity/service
     * @return  {@code true} if the playlist is currently being expanded, else {@code false}.
     */
    static boolean isExpanding(ContextWrapper context) {

        // Only EXPANDING counts, not EXPANDED.
        return getStatus(context) == PlaylistStatus.EXPANDING;

    }

    /**
     * Tests whether an EXPAND or LOAD action is currently running.
     *
     * @param context The calling activity/service
     * @return {@code true} if {@code PlaylistStatus.LOADING} or {@code PlaylistStatus.EXPANDING} is the current status, else {@code false}.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Tests whether a playlist is currently being saved or expanded.
     *
     * @param context The calling activity/service
     * @return {@code true} if {@code PlaylistStatus.SAVING} or {@code PlaylistStatus.EXPANDING} is the current status, else {@code false}.
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        // EXPANDING also counts as saving, because an expand can be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public void onDestroy() {

        // While status is SAVING the loader is not switched to CANCELLED, so a save in progress
        // keeps its state.
        if (status != PlaylistStatus.SAVING && loader != null) {

            if (loader.state == Playlist.Loader.State.PENDING || loader.state == Playlist.Loader.State.RUNNING) {
                loader.state = Playlist.Loader.State.CANCELLED;

            }
        }

        if (expander != null) {

            if (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING) {
                // Only pending or running expanders are cancelled; finished ones keep their state.
                expander.cancel();
            }
        }

        super.onDestroy();

    }

    /**
     * Handles the queued service actions.
     * <ul>
     * <li><b>ACTION_LOAD</b>: Loads the serialized playlist file found at {@code filename} and makes
     * it the current playlist.</li>
     * <li><b>ACTION_EXPAND</b>: Expands the current playlist with the track data from the string array
     * resources given in the extras and optionally saves it.</li>
     * <li><b>ACTION_SAVE</b>: Saves the current playlist to {@code filename}.</li>
     * </ul>
     *
     * @param intent The configuration information required to handle the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the load so that isLoading() reports true while it
                // runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the one-day default applies.
                long   maxAgeMs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS);

                if (filename != null && !("".equals(filename))) {
                    /* Attempt to load the specified playlist file */
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation is checked only after loadPlaylist() returns. It also counts
                    // when an expander left over from an earlier expand on this instance was
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent dataReady = new Intent();
                            dataReady.setAction(EVENT_LOADED);
                            dataReady.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist() get the new one.
                            currentPlaylist = playlist;
                            dataReady.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(dataReady);
                        }

                    } else {
                        Intent dataLoadError = new Intent();
                        dataLoadError.setAction(EVENT_NOT_LOADED);
                        dataLoadError.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist() left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING.
                        dataLoadError.putExtra(EXTRA_STATUS, status.name());
                        dataLoadError.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(dataLoadError);
                    }

                } else {
                    // A null or empty filename is an error, not a "not loaded" event.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding(), isLoading() and isSaving() all
                // report true during expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // The static field is read once, so later changes to it do not affect this
                // expansion.
                Playlist          existing              = currentPlaylist;

                if (existing != null) {
                    String            playlistId            = existing.id;
                    // A missing resource-id extra gives 0. That is not a valid resource id, so
                    // getStringArray() would throw Resources.NotFoundException. Callers must
                    // supply all four ids.
                    int               filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    /* TODO: Finish proxy-izing all of the other extras here (e.g. time zone, etc.) */
                    int               titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int               descriptionsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int               trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String            playlistFilename      = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist() then reports ERROR_SAVING.
                    boolean           saveAfterExpanding    = ((!"".equals(playlistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Once set, cancelled is never reset on this instance, so every later expand
                    // on it stops here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing.id);

                    } else if (existing != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            /* Create a new expander instance and return its expanded Playlist */
                            expander = new Playlist.Expander(existing.id, existing.url);

                            if (expander != null) {
                                // The four arrays come from resources and are combined below with
                                // the existing playlist's track data.
                                String[] files        = resources.getStringArray(filesResId);
                                String[] titles       = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                /* Carry the existing playlist's track data over to the expander */
                                expander.files        = existing.files;
                                // The existing track data is assigned to the expander before
                                // setTracks(), which receives the resource arrays.
                                expander.titles       = existing.titles;
                                expander.descriptions = existing.descriptions;
                                expander.trackTypes   = existing.trackTypes;
                                expandedPlaylist      = expander.setTracks(files,
                                                                           titles,
                                                                           descriptions,
                                                                           trackTypes)
                                                                    .build();

                            }

                        }

                    }

                    // Cancellation wins even when a playlist was built; it is then discarded and
                    // currentPlaylist is unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent dataReady = new Intent();
                            dataReady.setAction(EVENT_EXPANDED);
                            dataReady.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            dataReady.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(dataReady);

                        }

                        // The save runs after EVENT_EXPANDED. It moves status through SAVING to
                        // SAVED or ERROR_SAVING and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);

                        }

                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                } else {
                    // There is no current playlist to expand; a successful ACTION_LOAD must come
                    // first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again, or ERROR_SAVING when the current playlist or
                // the filename is unusable.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                /* Nothing to do here; cancellation is handled in onStartCommand() */
                // TODO: Where did state go? How do I know I've cancelled and update status?
                    /*
                     * TODO: May need to think carefully about how to re-load *after* an ACTION_EXPAND
                     * CancellableTask's "is cancelled" state is sticky and starting a new task with a
                     * dead existing expander just hands it right back (dead)
                     */
            }
        }

    }

    /**
     * Hook to intercept incoming commands ({@code Intent} instances) before they are queued.
     * <p>Handles {@link #ACTION_CANCEL} immediately by cancelling any running work and stopping the
     * service; every intent is then passed on to the superclass.</p>
     * @param intent The Intent requesting the start.
     * @param flags {@code START_FLAG_REDELIVERY} or {@code START_FLAG_RETRY} (i.e. the Intent was not
     *                                            delivered *successfully* the first time)?
     * @param startId A unique integer representing this specific request to start.
     * @return The value returned by the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so cancellation reaches
            // work that is already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();

                }

                // onDestroy() then cancels any loader or expander still pending or running.
                stopSelf();

            }

        }

        // Every intent is still handed on, ACTION_CANCEL included. When the queued cancel reaches
        // onHandleIntent() it does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

}
