/*
 * Runs Radio52196_PlaylistManager as a service and checks the broadcasts it sends and the playlist
 * state it keeps: save and load round trips, the reasons a file is not loaded, expanding from
 * resource arrays with an optional save, cancelling, and the sequence a screen causes on its first
 * and later starts. A receiver registered in setUp collects every manager event into received, and
 * await polls that list while idling the main looper until the wanted event arrives. The manager's
 * current playlist is static, so setUp clears it and the tests set it before each action that
 * needs it.
 */
package com.dorvarel.reggaetonradio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.dorvarel.reggaetonradio.Radio52196_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Passed as EXTRA_FILENAME in every action and read back with openFileOutput, so it names a
     * file in the app's private files directory.
     */
    private static final String FILE = "Radio52196_playlist.json";
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 60L * 60 * 1000;

    private Application app;
    /**
     * Filled by the receiver and cleared at the start of each wait, so it holds only the events of
     * one run.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist outlives a test, so it is cleared to stop one test from seeing
        // another's playlist.
        Radio52196_PlaylistManager.setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter(EVENT_LOADED);
        for (String action : new String[]{EVENT_NOT_LOADED, EVENT_EXPANDED, EVENT_SAVED, EVENT_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter lists all of its categories, so adding the
        // default category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** A playlist as the screen builds it before an expand, with two items and the given date. */
    private Playlist playlist(final long lastUpdated) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The folder is expected to come from the part of this path before the slash,
        // "Radio52196", as the round-trip test asserts.
        expander.path = "Radio52196/radio_playlist_320858_137436_52196";
        expander.items = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            final AudioItem.Builder b = new AudioItem.Builder();
            b.uri = name;
            b.title = "Title " + name;
            b.description = "About " + name;
            b.type = AudioItem.TrackType.ASSET;
            expander.items.add(b.build());
        }
        expander.timestamp = lastUpdated;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    private void writeFile(final Playlist p) throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.Loader(p).write(out);
        }
    }

    /**
     * An explicit intent aimed at the manager class, always naming FILE.
     */
    private static Intent action(final String action) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(), Radio52196_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE);
    }

    /** Starts a new manager with {@code intent} and waits for the broadcast {@code event}. */
    private Intent run(final Intent intent, final String event) throws Exception {
        // Each run builds a new manager, so no state is carried over in the service instance.
        return await(Robolectric.buildIntentService(Radio52196_PlaylistManager.class, intent).create().get(), intent, event);
    }

    /** Hands {@code intent} to {@code service} as the system does and waits for {@code event}. */
    private Intent await(final Radio52196_PlaylistManager service, final Intent intent, final String event) throws Exception {
        received.clear();
        service.onStartCommand(intent, 0, 1);
        // Polls up to 400 times with a 10 ms sleep, about four seconds, idling the main looper
        // each time so that broadcasts posted from background work are delivered.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent broadcast : received) {
                if (event.equals(broadcast.getAction())) {
                    return broadcast;
                }
            }
            Thread.sleep(10);
        }
        // The failure message lists everything that was received, to show which event came
        // instead.
        fail("no " + event + " in " + received);
        return null;
    }

    private PlaylistStatus status() {
        return Radio52196_PlaylistManager.getStatus(app);
    }

    @Test
    public void saveThenLoadKeepsItemsFolderModesAndTimestamp() throws Exception {
        // One hour old, so it counts as fresh under the 24 hour maximum used when loading.
        final Playlist saved = playlist(System.currentTimeMillis() - HOUR);
        Radio52196_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(FILE, run(action(ACTION_SAVE), EVENT_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());

        Radio52196_PlaylistManager.setCurrentPlaylist(null);
        run(action(ACTION_LOAD).putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, 24 * HOUR), EVENT_LOADED);
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = Radio52196_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals("Radio52196", loaded.folder);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ExpandMode.AUTOMATIC, loaded.expandMode);
        // The timestamp is kept as saved, not set again when the file is loaded.
        assertEquals(saved.lastUpdated, loaded.lastUpdated);
        assertTrue(loaded.isSamePlaylist(saved));
    }

    @Test
    public void oldFutureMissingAndBrokenFilesAreNotLoaded() throws Exception {
        // 25 hours old: stale under the one-day default, taken when no maximum (0) is given
        writeFile(playlist(System.currentTimeMillis() - 25 * HOUR));
        Intent event = run(action(ACTION_LOAD), EVENT_NOT_LOADED);
        assertEquals("STALE", event.getStringExtra(EXTRA_STATUS));
        assertEquals(FILE, event.getStringExtra(EXTRA_FILENAME));
        assertNull(Radio52196_PlaylistManager.getCurrentPlaylist());
        // A maximum of 0 disables the age check, so the same 25 hour old file now loads with both
        // items.
        run(action(ACTION_LOAD).putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, 0L), EVENT_LOADED);
        assertEquals(2, Radio52196_PlaylistManager.getCurrentPlaylist().getItemCount());

        // A timestamp an hour in the future is reported as STALE too.
        writeFile(playlist(System.currentTimeMillis() + HOUR));
        event = run(action(ACTION_LOAD), EVENT_NOT_LOADED);
        assertEquals("STALE", event.getStringExtra(EXTRA_STATUS));

        // deleteFile returning true shows the file existed before the missing-file case.
        assertTrue(app.deleteFile(FILE));
        event = run(action(ACTION_LOAD), EVENT_NOT_LOADED);
        assertEquals("NOT_FOUND", event.getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // Truncated JSON: the file exists but cannot be parsed, giving ERROR_LOADING in a
        // NOT_LOADED event.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        event = run(action(ACTION_LOAD), EVENT_NOT_LOADED);
        assertEquals("ERROR_LOADING", event.getStringExtra(EXTRA_STATUS));

        // An empty file name gives an ERROR event instead of NOT_LOADED, with the same
        // ERROR_LOADING status.
        event = run(action(ACTION_LOAD).putExtra(EXTRA_FILENAME, ""), EVENT_ERROR);
        assertEquals("ERROR_LOADING", event.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandWithSaveBroadcastsExpandedThenSaved() throws Exception {
        final Playlist start = playlist(0L);
        // Dated 0 and emptied, so every item after the expand comes from the resource arrays.
        start.items.clear();
        Radio52196_PlaylistManager.setCurrentPlaylist(start);
        final Intent expand = action(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Radio52196_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Radio52196_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio52196_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio52196_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        // SAVED is waited for because it follows EXPANDED; both are then in received, and their
        // order is checked.
        run(expand, EVENT_SAVED);
        assertEquals(Arrays.asList(EVENT_EXPANDED, EVENT_SAVED),
                     Arrays.asList(received.get(0).getAction(), received.get(1).getAction()));
        // The EXPANDED event names the id of the playlist that was expanded, which the expanded
        // playlist keeps.
        assertEquals(start.id, received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.SAVED, status());

        final Playlist expanded = Radio52196_PlaylistManager.getCurrentPlaylist();
        final String[] files = app.getResources().getStringArray(R.array.Radio52196_track_files);
        final String[] types = app.getResources().getStringArray(R.array.Radio52196_track_types);
        assertEquals(files.length, expanded.getItemCount());
        assertEquals(files[1], expanded.getItem(1).uri);
        assertEquals(AudioItem.TrackType.valueOf(types[1]), expanded.getItem(1).type);
        assertEquals(start.id, expanded.id);
        assertEquals("Radio52196", expanded.folder);

        // The saved file is what a later start loads
        Radio52196_PlaylistManager.setCurrentPlaylist(null);
        run(action(ACTION_LOAD), EVENT_LOADED);
        assertEquals(expanded.items, Radio52196_PlaylistManager.getCurrentPlaylist().items);

        // Without a current playlist there is nothing to expand onto
        Radio52196_PlaylistManager.setCurrentPlaylist(null);
        // The same expand intent now fails with ERROR_EXPANDING because there is no current
        // playlist.
        assertEquals("ERROR_EXPANDING", run(expand, EVENT_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelledManagerExpandsNoMore() throws Exception {
        Radio52196_PlaylistManager.setCurrentPlaylist(playlist(0L));
        final Radio52196_PlaylistManager service =
                Robolectric.buildIntentService(Radio52196_PlaylistManager.class).create().get();
        // The cancel goes to the same service instance that then gets the expand, so it is the
        // cancelled one that refuses.
        service.onStartCommand(action(ACTION_CANCEL), 0, 1);
        final Intent error = await(service, action(ACTION_EXPAND), EVENT_ERROR);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expand leaves the current playlist in place.
        assertNotNull(Radio52196_PlaylistManager.getCurrentPlaylist());
    }

    /** Runs the work that the screen starts until none is left; gives the manager's broadcasts. */
    private List<String> runScreensManager() throws Exception {
        received.clear();
        // Runs the work the screen started; events from any source end up in received.
        AppHost.settle(200);
        return received.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void screenFirstStartExpandsListsAndSavesThenLaterStartLoads() throws Exception {
        // Services are bound before the screen is built, as the launcher tool does.
        AppHost.bindServices();
        final ActivityController<Radio52196> screen = Robolectric.buildActivity(Radio52196.class).setup();
        final Radio52196 first = screen.get();
        // With no file yet, the first start fails to load, expands from the arrays and then saves.
        assertEquals(Arrays.asList(EVENT_NOT_LOADED, EVENT_EXPANDED, EVENT_SAVED), runScreensManager());
        final String[] titles = app.getResources().getStringArray(R.array.Radio52196_track_titles);
        final RadioListAdapter rows = (RadioListAdapter) first.recyclerView.getAdapter();
        assertEquals(titles.length, rows.getItemCount());
        assertEquals(titles[titles.length - 1], rows.playlist.getItem(titles.length - 1).title);
        // The saved file is read directly and turned into a playlist, to compare it with what the
        // list shows.
        final Playlist.Loader file = new Playlist.Loader();
        file.load(app, FILE);
        assertEquals(rows.playlist.items, new Playlist(file, app).items);

        screen.pause().stop();
        // Settling after stop lets any work the stop started finish before the second screen is
        // built.
        runScreensManager();
        final Radio52196 later = Robolectric.buildActivity(Radio52196.class).setup().get();
        final List<String> events = runScreensManager();
        // The later start finds the saved file, so loading comes first and no expand happens.
        assertEquals(EVENT_LOADED, events.get(0));
        assertFalse(events.contains(EVENT_EXPANDED));
        assertEquals(titles.length, later.recyclerView.getAdapter().getItemCount());
    }
}
