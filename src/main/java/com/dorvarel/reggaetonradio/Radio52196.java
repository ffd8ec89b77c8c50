/*
 * Shows a radio playlist in a RecyclerView with toolbar transport controls, drives playback
 * through a bound AudioService and manages downloads through a bound AudioCacheService. The
 * playlist is either built at once from four parallel string-array resources or loaded and
 * expanded by the Radio52196_PlaylistManager service, whose broadcasts PlaylistManagerReceiver
 * turns into a new playlist for the adapter and, when it is free, the playback service. Commands
 * go out as intents started against AudioService, and its state broadcasts come back through
 * AudioServiceReceiver to update the title, time, seek bar and blinking. onStart binds both
 * services and registers the receivers; onStop saves the playlist, unbinds and unregisters.
 */
package com.dorvarel.reggaetonradio;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the toolbar controls and as the item-click and context-menu
 * listener that RadioListAdapter calls back, so every user action on the list or the controls ends
 * up in one of this class's handlers.
 */
public class Radio52196
        extends AndromoActivity
        implements View.OnClickListener, RadioListAdapter.OnItemClickListener,
        RadioListAdapter.OnContextMenuListener {
    /**
     * Shared by all instances; it is only consulted in isParentReachable to test whether the
     * "material" theme is supported.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Stays -1 until onCreate asks AdConfig for it; it is only used to look up the station name
     * for share text when nothing better is known.
     */
    int stationIndex = -1;
    /**
     * Filled in by playbackServiceConnection and cleared in onDestroy, so nearly every use is
     * guarded by a null check; between onStart and the connection callback it is still null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Together with pendingItemIndex this carries a ringtone request across the write-settings
     * screen and the storage permission prompt: 1 means ringtone, 2 notification sound, 3 alarm
     * sound, matching the switch in requestWriteStoragePermission; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row whose track should become the sound once permission is granted; reset to -1
     * with pendingRequestCode after each result, refusal or cancel.
     */
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private AudioCacheService audioCacheService;
    /**
     * Set to true in onStart directly after bindService, before the connection arrives, so onStop
     * unbinds even when onServiceConnected never ran; cleared again on unbind or an unexpected
     * disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the visible
     * toast instead of stacking another one.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor in onCreate and again when the toolbar swatch arrives; it tints
     * the play, pause and stop icons and the title and time text.
     */
    private int themeColor = -536870913;
    private int toolbarColor;
    /**
     * Derived from themeColor by ThemeUtils.adjustAccentColor whenever the toolbar theme attribute
     * resolves; otherwise it equals themeColor.
     */
    private int themeAccentColor = -536870913;
    /**
     * Mirrors whatever setTrackTitle last wrote, is saved under "StatusText", and is compared with
     * the no_track string to decide whether a stopped player may clear or overwrite the title.
     */
    private String statusText;
    private RadioQueueHolder radioQueue;
    /**
     * Started when the cache service connects while a playlist exists and cancelled in onStop, so
     * at most one refresh from this activity runs between a start and a stop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated once per creation of dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; set to 0 for freshly fetched info and restored after
     * recreation so onPrepareDialog can scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setTrackInfo and saved in the instance state, so dialog
     * 2 can be prepared again after recreation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; it is set before showDialog(3), parcelled into the
     * instance state so onCreate knows a lookup was in progress, and cleared when the result
     * arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when the result comes back.
     */
    MetadataTask trackInfoTask;
    /**
     * The URI of the live stream whose last metadata lookup returned null.
     */
    volatile String lastBadHtml;
    /**
     * When true, the next service connection or adapter refresh starts the first track and resets
     * the flag; onCreate always resets it to false.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only non-null while the options menu has a refresh item; showRefreshIndicator and
     * hideRefreshIndicator put the spinner layout on it or take it off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem did not yet exist;
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady" so a
     * rotation keeps the spinner.
     */
    private boolean refreshSpinning;
    /**
     * True while dialog 2 shows track info; cleared by its OK button or cancel. When restored as
     * true, onCreate asks for the saved playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound follows the playback connection callbacks, while serviceStarting covers the gap
     * between bindService and onServiceConnected so a second bind is not issued; onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the item context
     * menu and the share action; while false, those entries are not added or are removed.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Next visibility the blink runnable applies to the time view; it is flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * The control views below are found lazily; onStop drops trackTitleView and seekBar so they
     * are looked up again from the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Taken from Playlist.isExpandable or from the saved state; when true the playlist is loaded
     * and expanded through the playlist manager service and written back to file on stop.
     */
    private boolean playlistExpandable;
    /**
     * The same Playlist object may also be held by the adapter and the service, so index, shuffle
     * and repeat changes made here are seen by both when they share it.
     */
    private Playlist playlist;
    private boolean needRefreshAction;
    /**
     * Created on the thread that builds the activity, so runnables posted from metadata callbacks
     * run their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection to the playback service; its callback is where the activity's playlist and the
     * service's playlist are reconciled.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // This is called when the connection with the service has been established, giving us the service object we can use to
            // interact with the service. Because we have bound to an explicit service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs first so title, time and buttons reflect what the service is already doing
            // before any playlist is pushed into it.
            updatePlaybackUi();

            // A paused service playing this playlist makes the elapsed time blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If the service already holds a non-empty playlist equal to ours, the activity adopts
            // the service's object so both share index and state; with no or an empty service
            // playlist, ours is pushed in instead. A different non-empty playlist is left playing
            // untouched.
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.getItemCount() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity, the service and, after setPlaylist below, the
                        // adapter all refer to the same Playlist instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.startPlayback(false);
                        // Force RadioListAdapter to reload it
                        final RadioListAdapter adapter = (RadioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Load the playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.startPlayback(false);
                }

                // A refresh that was waiting for the service starts the first track now that
                // audioService exists, then clears the request so it happens only once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected - process crashed.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it makes sure this activity's cache file is
     * loaded and starts a CacheRefreshTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // This is called when the connection with the service has been established, giving us the service object we can use to
            // interact with the service. Because we have bound to an explicit service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            final AudioCacheService cacheService = audioCacheService;
            // Decides what the cache service should load: with no file loaded it loads this
            // activity's file; with another file loaded it queues this one and saves the other
            // first; with this file already loaded it clears the queue. Example: loadedFile
            // "Other_cache.dat" sets queuedLoadFile to this file and saves "Other_cache.dat".
            if ("Radio52196_cache.dat".length() > 0) {
                if ((cacheService.loadedFile == null) || (cacheService.loadedFile.length() == 0)) {
                    cacheService.loadCache("Radio52196_cache.dat");
                }
                else if (!"Radio52196_cache.dat".equals(cacheService.loadedFile)) {
                    cacheService.queuedLoadFile = "Radio52196_cache.dat";
                    cacheService.saveCache(cacheService.loadedFile);
                }
                else {
                    cacheService.queuedLoadFile = "";
                }
            }

            // Reconciling the cache with the playlist needs both, so the task only starts when a
            // playlist already exists; the activity reference is set before execute because
            // doInBackground reads through it.
            if (playlist != null) {
                cacheTask = new CacheRefreshTask();
                cacheTask.activity = Radio52196.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected - process crashed.
            cacheServiceBound = false;

            // The radio queue is dropped together with the lost connection.
            radioQueue = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTimeText, so ticks that come before it
            // exists do nothing.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each change makes the view alternate: starting from false, the
                // first tick hides the time, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable that gets the current seek position to update display.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so once
            // playback pauses or stops the loop ends and updatePlaybackUi must post it again. A
            // position of -1 is shown as "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // Without a seek bar only the text is updated, and the next tick is posted on
                    // the time view, which setCurrentTimeText has just looked up.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52196_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the theme helper reports the "material" theme as
        // supported.
        return themeHelper.isThemeSupported(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then picks where the playlist comes
        // from; the order matters because the restored track info flags decide the max age of the
        // playlist load.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio52196_activity_title);

        // //////////////////////////////////////////////////////
        // Add media controls to toolbar
        // //////////////////////////////////////////////////////
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only until it has been inflated; inflating it once puts the
        // radio_controls layout into the toolbar, and the buttons are then found by their own ids.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id that the inflated controls have in their own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons kept in fields are found once and wired to onClick; later lookups in
        // updatePlayPauseButtons reuse them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat need no field, so they are only found and wired here; any
        // missing from the layout are skipped.
        for (final int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            final View control = findViewById(id);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }
        // ///////////////////////////////////////////////////

        // //////////////////////////////////////////////////////////////////
        // Create the RecyclerView
        // //////////////////////////////////////////////////////////////////
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Specify a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept because savePlaylistState and refreshPlaylistAdapter read and
        // set the scroll position through it.
        recyclerView.setLayoutManager(layoutManager);
        // //////////////////////////////////////////////////////////////////

        boolean trackInfoInProgress = false;
        // Only filled when still unset, so a value already held by the instance is kept.
        if (stationIndex == -1) {
            stationIndex = AdConfig.getStationIndex(this);
        }

        // Restores what onSaveInstanceState wrote; every key here must match the one used there,
        // including "LastBad7Html". A track info lookup is counted as in progress when an item was
        // pending or the dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoInProgress = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once instead of waiting for the next broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist
        refreshPending = false;
        // When the manager service is still loading for this activity, its broadcast will deliver
        // the playlist, so nothing new is requested; otherwise the playlist is requested or built
        // here.
        if (!Radio52196_PlaylistManager.isLoading(this)) {
            // An expandable playlist is requested from the saved file. The max age is one day
            // (86,400,000 ms) on a plain start and 0 when the track info dialog was showing or
            // pending before recreation.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !trackInfoInProgress) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                // Just use the array as a data source
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // For a fixed playlist, the expander is filled directly on the UI thread from the
                // four resource arrays instead of going through the manager service.
                expander.path = "Radio52196/radio_playlist_320858_137436_52196";
                expander.status = Playlist.PlaylistExpander.State.RUNNING;
                final Resources resources = getResources();
                final String[] files = resources.getStringArray(R.array.Radio52196_track_files);
                final String[] titles = resources.getStringArray(R.array.Radio52196_track_titles);
                final String[] descriptions = resources.getStringArray(R.array.Radio52196_track_descriptions);
                final String[] trackTypes = resources.getStringArray(R.array.Radio52196_track_types);
                expander.items = null;
                expander.status = Playlist.PlaylistExpander.State.RUNNING;
                expand:
                {
                    // Items are only built when all four arrays exist and have the same length;
                    // for example 3 files, 3 titles and 2 descriptions leave items null.
                    // TrackType.valueOf throws IllegalArgumentException for a type name that is
                    // not a constant.
                    if ((files != null) && (titles != null) && (descriptions != null) && (trackTypes != null)
                            && (files.length == titles.length) && (files.length == descriptions.length)
                            && (files.length == trackTypes.length)) {
                        expander.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            // Leaving the block through break expand skips setting the timestamp
                            // and the DONE status.
                            if (expander.status == Playlist.PlaylistExpander.State.CANCELLED) {
                                break expand;
                            }
                            final AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                            final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            expander.items.add(itemBuilder.build());
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.status = Playlist.PlaylistExpander.State.DONE;
                }
                // The built playlist starts with automatic expansion, the default shuffle mode and
                // repeat off, owned by this class, and is handed to the adapter at once.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getDefaultPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, only a fresh start works out whether the playlist is
            // expandable; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = playlistExpandable;
            }
            // An expansion already underway gets its spinner back; hidden again by the EXPANDED or
            // ERROR_EXPANDING broadcast.
            if (Radio52196_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Phone ads
        ActivityHooks.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored only when the window manager returns a display.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set defaults for controls
        applyThemeColor(-1);
    }

    @Override
    protected void onRestart() {
        // On return to an expandable playlist, the manager's status decides the reload: EXPANDED
        // triggers a fresh expansion and SAVED a load from file with a one-day max age; any other
        // status leaves the playlist as it is.
        super.onRestart();

        if (playlistExpandable) {
            ActivityHooks.onActivityRestart();

            final PlaylistStatus status = Radio52196_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred play mode is re-read on each start so changes made elsewhere take effect.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playbackService
        if (!serviceBound) {
            // serviceStarting blocks a second bind while the first is still waiting for
            // onServiceConnected.
            if (!serviceStarting) {
                serviceStarting = true;
                // Start and bind the playback service so the activity can receive playback status
                final Intent intent = new Intent("com.dorvarel.reggaetonradio.audio.action.START", null, this, AudioService.class);
                // The player type extra is sent with the bind intent, matching the playerType
                // value the activity sets on the service elsewhere.
                intent.putExtra("com.dorvarel.reggaetonradio.extra.PLAYER_TYPE", 3);
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Start and bind the cache service
        if (!cacheServiceBound) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            final Intent intent = new Intent("com.dorvarel.reggaetonradio.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // Set up receivers
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null, and onStop
            // unregisters it and nulls the field, so registrations stay paired with
            // unregistrations.
            final IntentFilter filter = new IntentFilter("com.dorvarel.reggaetonradio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvarel.reggaetonradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvarel.reggaetonradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvarel.reggaetonradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvarel.reggaetonradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvarel.reggaetonradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvarel.reggaetonradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with a service that may already be connected from an earlier
        // start.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position, player state and current index in the activity's
        // preferences before it goes to the background.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ignore if player is saving playlist
        if (playlistExpandable && !Radio52196_PlaylistManager.isSaving(this)) {
            // An expandable playlist is written back to file unless the manager is already saving
            // it.
            savePlaylistToFile();
        }

        // A running cache refresh is cancelled so it does not update the list after the activity
        // stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers the case where a bind was issued but never connected, since
        // serviceStarting is still set then.
        if (serviceBound || serviceStarting) {
            // Detach our existing connection.
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next use look them up again, and updatePlaybackUi only
        // rewrites the title while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // A spinner must not stay attached to a menu item while the activity is stopped.
        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running when the activity is destroyed is cancelled so its result is not
        // shown on a dead activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves everything onCreate reads back; the track info scroll offset is only captured
        // while the dialog is showing, otherwise the last stored value stays in the field.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains this instance and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Overridden without calling super, so any leave-hint handling in the superclass does not run
     * for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog hosts the view;
                // onPrepareDialog fills it each time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        // Both closing paths clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                // Show indeterminate progress while getting the track info
                final ProgressDialog pDlg = new ProgressDialog(this);
                dialog = pDlg;
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                // Cancelling stops the lookup, forgets the pending item and removes dialog 3 so
                // the next showDialog(3) builds it anew; with no task running nothing is done.
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Showing a dialog runs this each time, so dialog 2 is refilled from the trackInfo fields
        // and showing dialog 3 starts one metadata lookup for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track info
            if (showingTrackInfo && (trackInfoView != null)) {
                // An empty or missing title shows the track_has_no_title string instead.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section hides its heading, divider and text together when its
                // value is empty. setTrackInfo sets artist, album and year to empty strings, so
                // after it those three sections are hidden.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scroll description view to last position (for example, after screen rotation)
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // new info uses 0 and a restored dialog uses the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams use MediaResolver; a stream whose last lookup returned null is not
            // queried again and gets empty metadata at once. Example: a failed lookup for stream X
            // sets lastBadHtml to X, so the next request for X skips the network.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final String html = item.uri;
                    if (isNewHtml(html)) {
                        pendingTrackInfoItem = item;
                        final MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public final void onMetadataReady(final TrackMetadata response) {
                                // A null response records the stream URI as bad before the info is
                                // shown, so the next request for it skips the lookup.
                                if (response == null) {
                                    lastBadHtml = html;
                                }
                                showTrackInfo(item, response);
                            }
                        };
                        // The resolver is kept as trackInfoTask so cancelling dialog 3 or
                        // destroying the activity can stop it.
                        final MediaResolver resolver = new MediaResolver(listener);
                        trackInfoTask = resolver;
                        resolver.execute(new String[]{html});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // Get metadata of a web or local file
                    pendingTrackInfoItem = item;
                    final MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public final void onMetadataReady(final TrackMetadata response) {
                            showTrackInfo(item, response);
                        }
                    };
                    // Asset files are opened through the asset manager under the playlist folder:
                    // folder "music" and uri "a.mp3" give "music/a.mp3", while an empty or null
                    // folder uses the uri alone.
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            final String path = item.uri;
                            final String folder = playlist.folder;
                            final String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // If the asset cannot be opened, the dialog switches to showing the
                            // item's own title and description without metadata, posted so it runs
                            // after this prepare call returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Files that are neither assets nor live streams are read from their URI
                        // by UrlMetadataTask.
                        final UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed again, posted because this runs while it is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the return from the system write-settings screen; if writing is now
        // allowed, the saved ringtone request moves on to the storage permission step, otherwise
        // it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        requestWriteStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Codes 1 to 3 match the ringtone, notification and alarm requests made in
        // requestWriteStoragePermission; a grant applies the saved row, a refusal does nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including unknown codes, so a stale
        // row is never applied later.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Share and refresh entries are kept only when their flags allow; a refresh spinner
        // requested before the menu existed is shown now that the item does.
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // An enabled share action is forced into the toolbar with its own icon instead of
                // the overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshIndicator();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes the menu with this inflater.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the list position first, then asks the manager service to expand the
            // playlist again and shows the spinner.
            case R.id.refresh:
                savePlaylistState();
                loadExpandedPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers the service's now-playing text unless it is empty or the no_track
            // string, then appends the current item's URI for web links; otherwise the playlist's
            // current item is described. If both give nothing, the station name is used. Example:
            // now playing "Song A" on a web-link item gives the listening_to text for "Song A", a
            // space, then the URI.
            case R.id.share: {
                // Share the station the user is listening to or the current playlist item
                String desc = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isWebLink())) {
                        if (desc.length() > 0) {
                            desc += ' ';
                        }
                        desc += currentItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        desc = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AdConfig.getStationName(this, stationIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                handled = true;
                break;

            // The shuffle entries change the mode without a toast and leave handled false, so the
            // superclass also sees the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries only count as handled when a playlist exists to carry the mode.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Scrolls the list to the current track, or tells the user there is none when the
            // index is not valid.
            case R.id.goto_current_track:
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {

            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Group 11 queues a download and asks for playback when it finishes; live streams
                // and items that are not downloadable are skipped. A bound cache service is called
                // directly, otherwise a DOWNLOAD intent starts it.
                case 11:
                    // Add item to the audio cache and play it when downloaded
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                }
                                else {
                                    final Intent intent = new Intent("com.dorvarel.reggaetonradio.AudioCache.action.DOWNLOAD",
                                                                     null,
                                                                     getApplicationContext(),
                                                                     AudioCacheService.class);
                                    intent.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dorvarel.reggaetonradio.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventCategory();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Group 12 is the same download without autoplay.
                case 12:
                    // Download in background without playing it
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    final Intent intent = new Intent("com.dorvarel.reggaetonradio.AudioCache.action.DOWNLOAD",
                                                                     null,
                                                                     getApplicationContext(),
                                                                     AudioCacheService.class);
                                    intent.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dorvarel.reggaetonradio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Group 13 sends a cancel request to FileDownloader, and only for an item whose
                // cache status is DOWNLOADING.
                case 13:
                    // Cancel a running download
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final AudioCacheService service = audioCacheService;
                            final String uri = audioItem.uri;
                            if ((service.cache != null) && (uri != null) && (uri.length() > 0)) {
                                final CacheItem.Status status = service.cache.getStatus(uri);
                                if ((status != CacheItem.Status.QUEUED) && (status == CacheItem.Status.DOWNLOADING)) {
                                    final Intent intent = new Intent("com.dorvarel.reggaetonradio.FileDownloader.action.CANCEL",
                                                                     null,
                                                                     service.getApplicationContext(),
                                                                     FileDownloader.class);
                                    intent.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the selected row.
                case 14:
                    playTrackAt(index);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    break;

                // Group 16 pauses, but only when the selected row is the service's current track
                // in this same playlist.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isServiceCurrentTrack = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                isServiceCurrentTrack = true;
                            }
                        }

                        if (isServiceCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.startPlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Group 17 stops under the same condition as pause.
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isServiceCurrentTrack = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                isServiceCurrentTrack = true;
                            }
                        }

                        if (isServiceCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.startPlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Group 18 resets the saved position: for the current track of this playlist the
                // service position and cache progress both go to 0, otherwise only the cache
                // progress does, and only when the cache service is bound. The list is redrawn
                // when something changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean needsUpdate = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.startPlayback(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            needsUpdate = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                                needsUpdate = true;
                            }
                        }

                        if (needsUpdate) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 removes the item's cached file, directly or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.dorvarel.reggaetonradio.AudioCache.action.DELETE",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                                intent.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Group 6 opens track info: the item becomes pending and showDialog(3) makes
                // onPrepareDialog start the lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Writing
                // system settings is checked first because it may need a trip to the settings
                // screen; the storage permission comes second.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Group 4 shares the selected item's description, with the station name as
                // fallback; a missing item or playlist shows an error toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        // Share the selected item
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String desc = buildNowPlayingText(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to,
                                                     AdConfig.getStationName(this, stationIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored, so only real rows start playback.
        if (position >= 0) {
            playTrackAt(position);
            getEventCategory();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Entries are only added for a valid row; the title comes from the item, and the group id
        // of each entry names the action that onContextItemSelected runs for that row.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so it is left out on devices without a
            // phone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the playlist to the service and asks it to play the playlist's
                // current index, or index 0 without a playlist; nothing happens until the service
                // is connected.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        final Intent intent = new Intent(audioService.getPlayAction(),
                                                         null, this, audioService.getClass());
                        int trackIndex;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.dorvarel.reggaetonradio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dorvarel.reggaetonradio.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventCategory();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass()));
                    }
                    break;

                // Player prev/next buttons
                case R.id.prev:
                    // When the service plays this playlist, prev and next are sent to the service;
                    // otherwise only the local playlist index moves and the list is redrawn to
                    // show the new current row.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                                null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                                null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle: {
                    // The current mode comes from the playlist, else the service, else the
                    // default. SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL,
                    // with a toast naming the new state.
                    final Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode
                            : (audioService != null) ? audioService.getShuffleMode() : getDefaultPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Each tap moves repeat one step around the cycle OFF, ONE_TRACK, ALL_TRACKS
                    // and back to OFF; without a playlist the cycle starts from OFF.
                    final Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                    }
                    break;
                }
            }
        }
    }

    /**
     * Background pass that brings the cache's view of each playlist item in line with the files on
     * storage and the service's playback state. The activity field must be set before execute
     * because every step reads through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio52196 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Mark items either stale or download them if allowed
            boolean somethingUpdated = false;
            // With the playback service, each item is checked for a missing file, queued downloads
            // start, and play statuses are corrected; without the service, only the file check
            // runs. The loop stops early once the task is cancelled.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final String state = Environment.getExternalStorageState();
                final boolean externalStorageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                // Go through the playlist and clean up cache items
                int i;
                // Whether downloads are allowed is read once, before the loop, and used for every
                // queued item.
                final boolean okToDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Compare playing playlist
                    final boolean isPlayingActivityPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The playing track is taken from the service only when it plays this
                    // playlist; otherwise an empty item stands in as the comparison target.
                    AudioItem targetItem = null;
                    if (isPlayingActivityPlaylist) {
                        targetItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        targetItem = AudioItem.empty();
                    }
                    final int nItems = activity.playlist.getItemCount();
                    for (i = 0; (i < nItems) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String trackItemUri = item.uri;
                        boolean isPlayingThisTrack = false;
                        // Tracks are matched by the file name getFileName extracts, ignoring case,
                        // so the same file reached through different paths still counts as the
                        // playing track.
                        if ((targetItem != null) && (item.uri != null) && (targetItem.uri != null)) {
                            // Compare by file name only
                            final String trackItemFileName = AudioItem.getFileName(item.uri);
                            final String targetItemFileName = AudioItem.getFileName(targetItem.uri);
                            isPlayingThisTrack = trackItemFileName.equalsIgnoreCase(targetItemFileName);
                        }
                        final boolean isItemAvailable = activity.audioCacheService.contains(trackItemUri);
                        if (isItemAvailable) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(trackItemUri);
                            // A cache entry marked downloaded is checked against the real file;
                            // when external storage is not mounted the file counts as missing and
                            // the entry is marked not downloaded.
                            if (cacheItem.downloaded) {
                                // cacheItem is downloaded - but is it actually there? Get file path and check
                                boolean fileExists = false;
                                if (externalStorageAvailable) {
                                    final AudioCacheService service = activity.audioCacheService;
                                    if ((service != null) && (trackItemUri != null) && (trackItemUri.length() > 0)) {
                                        final String filePath = service.getLocalPath(trackItemUri);
                                        fileExists = (new File(filePath)).exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(trackItemUri, false);
                                    somethingUpdated = true;
                                }
                            }

                            // Download queued items
                            final CacheItem.Status cacheStatus = cacheItem.status;
                            // Queued items start downloading only when the network allows it and
                            // the item is a downloadable non-live track.
                            if (okToDownload && (cacheStatus == CacheItem.Status.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            else if ((cacheStatus == CacheItem.Status.PLAYING)
                                    || (cacheStatus == CacheItem.Status.STREAMING)) {
                                // An entry still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the track the service is playing from this
                                // playlist.
                                if (!isPlayingActivityPlaylist || !isPlayingThisTrack) {
                                    // We are not playing this track, so update its status to stopped
                                    activity.audioCacheService.setStatus(trackItemUri, CacheItem.Status.STOPPED);
                                    somethingUpdated = true;
                                }
                            }
                        }
                        // The track the service is on gets STREAMING or PLAYING while playing and
                        // PAUSED while paused, so cache statuses follow the player.
                        if (isPlayingActivityPlaylist) {
                            if (isPlayingThisTrack) {
                                // Now set the current track status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackItemUri, CacheItem.Status.STREAMING);
                                        somethingUpdated = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackItemUri, CacheItem.Status.PLAYING);
                                        somethingUpdated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackItemUri, CacheItem.Status.PAUSED);
                                    somethingUpdated = true;
                                }
                                // Leave alone for preparing or any other state
                            }
                        }
                    }
                }
                else {
                    final int nItems = activity.playlist.getItemCount();
                    for (i = 0; (i < nItems) && !isCancelled(); i++) {
                        final AudioItem activityItem = activity.playlist.getItem(i);
                        if (activityItem == null) {
                            continue;
                        }
                        final String activityItemUri = activityItem.uri;
                        if (activity.audioCacheService.contains(activityItemUri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(activityItemUri);
                            if (cacheItem.downloaded) {
                                // Check if file actually there
                                boolean fileExists = false;
                                if (externalStorageAvailable &&
                                        (activity.audioCacheService != null) &&
                                        ((activityItemUri != null) && (activityItemUri.length() > 0))) {
                                    final String filepath = activity.audioCacheService.getLocalPath(activityItemUri);
                                    fileExists = (new File(filepath)).exists();
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(activityItemUri, false);
                                    somethingUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether any cache entry changed.
            return new Boolean(somethingUpdated);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean somethingUpdated = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && somethingUpdated && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    @Override
    protected void setContentView() {
        // Every creation of this activity uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchAccent) {
        // A swatch color of -1 means none was found, so the controls bar keeps its background; the
        // accent is passed on either way, and applyThemeColor treats -1 as use the theme default.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // Set color on controls toolbar
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchAccent);
    }

    @Override
    protected boolean isDetailActivity() {
        // This activity is a list, not a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Its onReceive has an empty body, so no cache broadcast changes anything.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist, so another
     * playlist playing in the service never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.dorvarel.reggaetonradio.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateStr = intent.getStringExtra("com.dorvarel.reggaetonradio.extra.STATE");
                    intent.getIntExtra("com.dorvarel.reggaetonradio.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException if the state extra is missing or not
                    // a PlaybackState name. Preparing resets the seek bar and time to zero and
                    // shows the now-playing text; Playing refreshes the UI; Paused starts the
                    // blinking time.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:
                            // Stopped resets the seek bar and time, shows the play button, stops
                            // blinking and clears the title unless it reads no_track. The seek bar
                            // is looked up again because onStop drops it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Clear the status label unless it shows "no track"
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Refresh playlist UI
                    final RecyclerView.Adapter adapter;
                    // The list is redrawn after any state change so the row indicators follow the
                    // player.
                    if ((adapter = recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dorvarel.reggaetonradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 when missing; without a seek bar only
                    // the time text changes.
                    if (seekBar != null) {
                        int newPos = intent.getIntExtra("com.dorvarel.reggaetonradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    }
                    else {
                        int newPos = intent.getIntExtra("com.dorvarel.reggaetonradio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    }
                }
                else if ("com.dorvarel.reggaetonradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. While the player is stopped and the
                    // title shows something other than no_track, new text is blanked so the
                    // stopped state is not overwritten. Example: stopped with "Error" shown, an
                    // incoming "Song A" sets the title to "".
                    String text = intent.getStringExtra("com.dorvarel.reggaetonradio.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            // Don't overwrite other messages while stopped
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.dorvarel.reggaetonradio.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.dorvarel.reggaetonradio.broadcast.ERROR".equals(action)) {
                    // Service error messages replace the track title; a missing message changes
                    // nothing.
                    final String message = intent.getStringExtra("com.dorvarel.reggaetonradio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are received, but neither branch does anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvarel.reggaetonradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dorvarel.reggaetonradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies; a new playlist always gets repeat OFF and the default shuffle
     * mode, is matched to the service's current track and given to the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldLoadIntoService is worked out before the playlist field is replaced, so it compares
                // the service's playlist with the old activity playlist. It is true only when the
                // service has no playlist or the same one, so another playlist playing in the
                // service is never replaced.
                boolean shouldLoadIntoService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        shouldLoadIntoService = true;
                    }
                }

                Playlist.RepeatMode activityRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode activityShuffleMode = getDefaultPlaylistMode();

                final Playlist loadedPlaylist = Radio52196_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // After replacing the field, the service's current position is carried over,
                    // the adapter is refreshed and the playlist is written to file before it may
                    // be loaded into the service.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = activityRepeatMode;
                    playlist.shuffleMode = activityShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistToFile();
                    if (shouldLoadIntoService) {
                        // Load the playlist into the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are refreshed, and the time blinks again if the service is
                    // paused on this playlist.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist is rebuilt by asking the manager to expand it.
                loadExpandedPlaylist();
            }
            else if ("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: the service only receives the expanded
                // playlist when it has none or the same one.
                boolean shouldLoadIntoService = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        shouldLoadIntoService = true;
                    }
                }

                Playlist.RepeatMode activityRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode activityShuffleMode = getDefaultPlaylistMode();

                final Playlist loadedPlaylist = Radio52196_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = activityRepeatMode;
                    playlist.shuffleMode = activityShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (shouldLoadIntoService) {
                        // Load the playlist into the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshIndicator();
            }
            else if ("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
            else if ("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, ending the spinner; PlaylistStatus.valueOf
                // throws on a status name that is not a constant.
                final String statusStr = intent.getStringExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // ////////////////////////////////////////
    // _Utilities
    // ////////////////////////////////////////

    private void setTrackTitle(final String text) {
        // statusText is updated even when the title view cannot be found, so it is still saved and
        // compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        // The time view is looked up on first use and kept; later calls only change its text.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the row as current, then, if the adapter has an item at that row and the service is
     * connected, hands the playlist to the service and sends a play intent with the index; without
     * the service only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final RadioListAdapter adapter = (RadioListAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.getItem(index) : null) : null;
        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.startPlayback(false);

            // Start the target item
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvarel.reggaetonradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Prevent the previous track's title from showing until the UI is updated
            trackTitleView = null;

            // Without a bound service the play intent is also used to bind, and serviceStarting
            // blocks a second bind; once bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and, for a ringtone, that the device has telephony; each failure
     * shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void setTrackAsRingtone(final int itemIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Rule out RingtoneManager.TYPE_RINGTONE if the phone does not have telephony (eg, tablet)
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dorvarel.reggaetonradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dorvarel.reggaetonradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dorvarel.reggaetonradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The adapter is created on first use and otherwise only given the new playlist; the scroll
     * position saved by savePlaylistState under "listIndex" is restored, defaulting to the top.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // Create a new adapter to bind the list items
                adapter = new RadioListAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);
            }
            else {
                // Assign new playlist
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((RadioListAdapter) adapter).setPlaylist(playlist);
                }
            }

            // Restore scroll position if any
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays the first track when the service is stopped, or paused on
            // some other playlist; a paused service on this playlist keeps its place. The flag is
            // cleared either way.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean serviceHasThisPlaylist = false;
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                serviceHasThisPlaylist = (!isPlayingCurrentPlaylist ? false : true);
                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused()) {
                    if (!serviceHasThisPlaylist) {
                        playTrackAt(0);
                    }
                }
                refreshPending = false;
            }
        }
    }

    /**
     * A swatch of -1 takes the default text color for the toolbar theme, dark or light; any other
     * value is used as given. The accent is then adjusted for the theme, and play, pause, stop,
     * title and time are tinted with themeColor.
     */
    private void applyThemeColor(int swatchAccent) {
        if (swatchAccent == -1) {
            int textThemeResId =
                    ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (textThemeResId != 0) {
                themeColor =
                        ThemeUtils.getDefaultTextColor(ThemeUtils.isDarkTheme(this, textThemeResId));
            }
        }
        else {
            themeColor = swatchAccent;
        }

        themeAccentColor = themeColor;
        int textThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (textThemeResId != 0) {
            themeAccentColor =
                    ThemeUtils.adjustAccentColor((ThemeUtils
                            .isDarkTheme(this, textThemeResId)), themeColor);
        }

        ImageView imageView = null;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the manager an empty playlist with this activity's defaults, passes the ids of the
     * four resource arrays to fill it, and asks for the result to be saved to the same JSON file
     * that LOAD and SAVE use. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void loadExpandedPlaylist() {
        final Intent intent =
                new Intent("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.action.EXPAND",
                           null, this.getApplicationContext(), Radio52196_PlaylistManager.class);

        // Set up the defaults that the expanded version of the playlist will use
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52196/radio_playlist_320858_137436_52196";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio52196_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio52196_track_files);
        intent.putExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio52196_track_titles);
        intent.putExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio52196_track_descriptions);
        intent.putExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio52196_track_types);
        intent.putExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.FILENAME", "Radio52196_playlist.json");
        // Save the playlist when all done
        intent.putExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Save list position, player state and current index
     */
    private void savePlaylistState() {
        int firstItemIndex;
        // Nothing is saved without a layout manager. commit writes synchronously, so the values
        // are on disk before the activity goes further.
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no entry is fully visible; that
            // is stored as 0.
            if ((firstItemIndex =
                         layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                // For example, mid-scroll with no row fully visible, the list reopens at the top.
                firstItemIndex = 0;
            }
            SharedPreferences preferences;
            if ((preferences = getPreferences(MODE_PRIVATE)) != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        // The player state is stored by its enum name, next to the current index.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist counts as the same as this
     * activity's by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Records the request, then, if storage writing is already granted, applies it at once and
     * clears it; otherwise shows an explanation dialog first when Android asks for one, or asks
     * directly, and onRequestPermissionsResult finishes the job with the same request code.
     */
    private void requestWriteStoragePermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                                      "android" +
                                                                              ".permission" +
                                                                              ".WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            switch (pendingRequestCode) {
                case 1:
                    setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
        else {
            if (ActivityCompat
                        .shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is used as the permission request
                                // code, so the result maps back to the sound type.
                                ActivityCompat
                                        .requestPermissions(Radio52196.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat
                        .requestPermissions(this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            requestCode);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing how old the file may be; the
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        final Intent intent =
                new Intent("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.action.LOAD",
                           null, this, Radio52196_PlaylistManager.class);
        intent.putExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.FILENAME", "Radio52196_playlist.json");
        intent.putExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventCategory() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result;
        if ((tm == null) || (TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType())) {
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Before Android M apps need no special grant to write system settings, so the check only asks
     * Settings.System.canWrite from M on.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = (Settings.System.canWrite(this) ? true : false);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Records the request and explains why settings access is needed; OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles,
     * and any other button or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvarel.reggaetonradio"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same listener handles both OK and Cancel, so it must branch on the button id; cancelling
     * by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only when playback is on and the service plays this playlist;
     * in every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode is set on the activity's playlist and on the service's playlist, which may be a
     * different object, and saved by name under PLAYLIST_MODE; a toast appears only for non-empty
     * text.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastStatus) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = getSharedPreferences("com.dorvarel.reggaetonradio.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ((toastStatus != null) && (toastStatus.length() > 0)) {
            showToast(toastStatus);
        }
    }

    /**
     * The service applies the repeat mode itself, the activity's playlist is updated, and the name
     * is saved under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastStatus) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getSharedPreferences("com.dorvarel.reggaetonradio.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((toastStatus != null) && (toastStatus.length() > 0)) {
            showToast(toastStatus);
        }
    }

    /**
     * Returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode activityShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (activityShuffleMode == null) {
            if (playlist != null) {
                activityShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                activityShuffleMode = audioService.getShuffleMode();
            }
            else {
                activityShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return activityShuffleMode;
    }

    /**
     * Shows the spinner now if the refresh item exists; otherwise sets refreshSpinning so
     * onCreateOptionsMenu shows it when the menu is built.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshIndicator() {
        // Also clears refreshSpinning, so a later menu rebuild does not bring the spinner back.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    private void updatePlaybackUi() {
        // Only acts when the service plays this playlist. The title is rewritten only while
        // trackTitleView is still null, the time shows the service position or "0:00", and the
        // progress loop is posted one second ahead while playing.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showToast(final String text) {
        // Empty or null text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        final Intent intent =
                new Intent("com.dorvarel.reggaetonradio.Radio52196.PlaylistManager.action.SAVE",
                           null, this, Radio52196_PlaylistManager.class);
        intent.putExtra("com.dorvarel.reggaetonradio.PlaylistManager.extra.FILENAME", "Radio52196_playlist.json");
        Radio52196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then adds the URI for web
     * links; without a title it uses the URI alone. Example: title "Song", artist "A", year "1999"
     * gives "Song (A, 1999)". The result is always wrapped in the listening_to string, even when
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            s = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                s += " (";
                if (hasArtist) {
                    s += artist;
                    if (hasAlbum) {
                        s += ", " + album;
                    }
                    if (hasYear) {
                        s += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    s += album;
                    if (hasYear) {
                        s += ", " + year;
                    }
                }
                else if (hasYear) {
                    s += year;
                }
                s += ")";
            }
            if (item.isWebLink()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            s = item.uri;
        }
        return getString(R.string.listening_to, s);
    }

    private boolean isNewHtml(final String html) {
        // A null URI never counts as new, so such an item gets empty metadata without a lookup.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * May run on the lookup's callback thread, so the dialog switch is posted to the handler; the
     * task and pending item are cleared first so a cancel or onDestroy no longer touches a
     * finished lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Without usable metadata the dialog shows only the item's title and description. With a
        // song title, the item title, a blank line and the song title are joined, for example
        // "Station", two line separators, then "Track".
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Only a live stream has a server status; a file's metadata gives just its title.
            trackInfoShoutcast = !item.type.isLiveStream() ? "" : new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are reset here, and the description always comes from the
        // playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void clearTrackInfoProgressIntent() {
        // Drops the finished lookup and its pending item, as showTrackInfo does.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void showPlaylistToast() {
        // Repeats the current status text as a toast; an empty text shows nothing.
        showToast(statusText);
    }

    void showMoreTrackInfoButtons() {
        // New track info opens scrolled to the top, so its first sections show.
        trackInfoScrollY = 0;
    }

    /**
     * Takes over the service's current track position into a newly loaded playlist and hands the playlist to the service.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Only acts when the service is connected and the new playlist exists; the service always
        // ends up holding the new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                final Playlist current = playlist;
                boolean same;
                // The activity's old playlist counts as the service's when it is the same object
                // or all its listed fields match; then the index already in place is kept.
                if (current == servicePlaylist) {
                    same = true;
                }
                else if (current instanceof Playlist) {
                    same = ObjectUtilities.areEqual(servicePlaylist.title, current.title)
                            && ObjectUtilities.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtilities.areEqual(servicePlaylist.expandMode, current.expandMode)
                            && ObjectUtilities.areEqual(servicePlaylist.folder, current.folder)
                            && ObjectUtilities.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtilities.areEqual(servicePlaylist.sortMode, current.sortMode)
                            && ObjectUtilities.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtilities.areEqual(servicePlaylist.lastUpdated, current.lastUpdated)
                            && ObjectUtilities.areEqual(servicePlaylist.items, current.items)
                            && ObjectUtilities.areEqual(servicePlaylist.name, current.name);
                }
                else {
                    same = false;
                }
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it points at the item the service
                    // is playing; otherwise the item is searched in the new playlist first by
                    // equals and then by URI ignoring case, and -1 results when nothing matches.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex:
                    {
                        if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            final AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                findItem:
                                {
                                    if ((newPlaylist.items != null) && (currentItem != null)) {
                                        final int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Fall back to matching by URI
                                    final String uri = currentItem.uri;
                                    if ((newPlaylist.items != null) && (uri != null)) {
                                        final int size = newPlaylist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                                index = i;
                                                break findIndex;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                    }
                    // An index that does not fit the new playlist, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Removes any pending blink tick and forces the time back to visible so it never stays hidden;
     * this only runs once the time view has been found.
     */
    private void stopBlinking() {
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            final BlinkHelper helper = blinkHelper;
            helper.handler.removeCallbacks(helper.blinkRunnable);
            helper.blinking = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first tick runs after the helper's interval, and the blinking flag stops a second call
     * from posting another chain of ticks.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            final BlinkHelper helper = blinkHelper;
            if (!helper.blinking) {
                helper.handler.postDelayed(helper.blinkRunnable, helper.intervalMillis);
                helper.blinking = true;
            }
        }
    }

}
