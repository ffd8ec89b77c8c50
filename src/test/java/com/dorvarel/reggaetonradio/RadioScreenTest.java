/*
 * Drives the Radio52196 list screen under Robolectric and checks its rows, its transport buttons
 * against the AudioService state, the shuffle and repeat choices stored in shared preferences, the
 * go-to-current and preferences menu items, and how a playback error reaches the title line. Every
 * track file in the resource array is registered with the shadow media player before each test.
 * setUp then binds the services and lets them settle, so each test starts from a screen that is
 * already built.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private String[] files;
    private Radio52196 activity;

    @Before
    public void setUp() throws Exception {
        // The same array supplies the expected row count and the data sources the shadow player
        // knows about.
        files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio52196_track_files);
        for (final String file : files) {
            // Each file gets a duration of 60000 ms and no preparation delay, so preparing
            // completes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // AppHost binds the services before the screen is built, and the settle afterwards lets
        // start-up work finish before any test looks at the rows.
        AppHost.bindServices();
        activity = Robolectric.buildActivity(Radio52196.class).setup().get();
        AppHost.settle(300);
    }

    @Test
    public void startListsTheStationRows() {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // There is one row per file in the array, and row 0's title is read from its laid-out
        // holder.
        assertEquals(files.length, list.getAdapter().getItemCount());
        assertEquals("Reggaeton Radio Live", ((TextView) row(0).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void rowTapPlaysThenPauseAndStopReset() throws Exception {
        // Tapping a row plays that entry: pause replaces play while playing, and the title line
        // shows the entry's title.
        row(1).performClick();
        AppHost.settle(200);
        assertEquals(AudioService.PlaybackState.Playing, AppHost.service(AudioService.class).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Reggaeton Hits, Episode 1", text(R.id.track_title));

        activity.findViewById(R.id.pause).performClick();
        AppHost.settle(100);
        assertEquals(AudioService.PlaybackState.Paused, AppHost.service(AudioService.class).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Stop does more than pause: it resets the elapsed time to 0:00 and clears the title.
        activity.findViewById(R.id.stop).performClick();
        AppHost.settle(100);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousWithoutPlaybackMoveTheCurrentEntry() throws Exception {
        // No entry is current at first; next makes the first one current.
        activity.findViewById(R.id.next).performClick();
        // The second next moves the current entry to row 1; neither press starts playback, as the
        // final Stopped check shows.
        activity.findViewById(R.id.next).performClick();
        AppHost.settle(100);
        assertTrue(row(1).isActivated());
        // prev moves the activated row back one, and only the current row stays activated.
        activity.findViewById(R.id.prev).performClick();
        AppHost.settle(100);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertEquals(AudioService.PlaybackState.Stopped, AppHost.service(AudioService.class).getState());
    }

    @Test
    public void shuffleAndRepeatChoicesAreStored() {
        // Menu choices are stored as enum names in the preferences file named after AudioActivity,
        // and the repeat choice also reaches the service's playlist.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        final SharedPreferences preferences = activity.getSharedPreferences(
                "com.dorvarel.reggaetonradio.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.service(AudioService.class).getPlaylist().repeatMode);
    }

    @Test
    public void indicatorsToggleShuffleAndCycleRepeat() {
        final SharedPreferences preferences = activity.getSharedPreferences(
                "com.dorvarel.reggaetonradio.AudioActivity", Context.MODE_PRIVATE);
        // Each tap on the shuffle indicator flips the playlist mode, so the first tap gives
        // SHUFFLE and the second gives SEQUENTIAL.
        for (final String mode : new String[]{"SHUFFLE", "SEQUENTIAL"}) {
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(mode, preferences.getString("PLAYLIST_MODE", null));
        }
        // The repeat indicator steps ONE_TRACK, ALL_TRACKS, OFF, one value per tap.
        for (final String mode : new String[]{"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, preferences.getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void gotoCurrentTrackBringsTheCurrentRowIntoView() throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // With no current entry, the item is still reported as handled and only shows the
        // no_current_track toast.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Three presses of next make row 2 current without playing it.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.next).performClick();
        }
        AppHost.settle(100);
        // Before the menu item, the one-row-high list still shows row 0; afterwards it has
        // scrolled so that row 2 is the first visible row.
        assertEquals(0, firstVisibleRowOfOneRowHighList(list));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(2, firstVisibleRowOfOneRowHighList(list));
    }

    /** Lays the list out one row high, so that row 2 is out of sight until the list scrolls to it. */
    private int firstVisibleRowOfOneRowHighList(final RecyclerView list) {
        // Exact specs of 480 by 1 pixels leave room for at most one row, so the first visible
        // position equals the scroll position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void preferencesItemOpensThePreferencesScreen() {
        // onCreateOptionsMenu fills a RoboMenu, so the preferences item that gets selected is the
        // one the screen actually inflates.
        final RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.preferences)));
        // The started intent is only recorded, not launched, and its component class name
        // identifies the screen it would open.
        assertEquals(PodcastPreferences.class.getName(),
                     shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackErrorReachesTheTitle() throws Exception {
        // The shadow player throws this IOException when files[2] is set as the source, which is
        // how playing row 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[2]), new IOException("no such file"));
        row(2).performClick();
        AppHost.settle(200);
        // The title line shows the audio_error_playing format filled with the entry's title.
        assertEquals(activity.getString(R.string.audio_error_playing, "Reggaeton Hits, Episode 2"), text(R.id.track_title));
    }

    /**
     * Measuring with 0,0 specs and laying out at 480 by 800 makes the list bind holders for the
     * rows on screen, so findViewHolderForAdapterPosition has a holder for those positions.
     */
    private View row(final int position) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
