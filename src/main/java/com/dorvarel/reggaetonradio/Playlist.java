package com.dorvarel.reggaetonradio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a station's list with their identity, folder, play modes and the current track.
 */
public class Playlist {

    public enum ExpandMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortMode { NONE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the current track changes: a user's next/previous, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    /* Identity */
    public String id;
    public String url;
    public String title;
    public String name;
    public String ownerClassName;
    /** Assets folder of the items that are assets. */
    public String folder;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public SortMode sortMode = SortMode.NONE;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the tracks were put together (milliseconds since the epoch); saved as the file's timestamp. */
    public long lastUpdated;
    public List<AudioItem> items = new ArrayList<>();
    /* The raw track arrays the items were expanded from */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that {@code loader} read from its file.
     */
    public Playlist(final Loader loader, final Context context) {
        final Playlist p = loader.playlist;
        id = p.id;
        url = p.url;
        title = p.title;
        name = p.name;
        ownerClassName = p.ownerClassName;
        folder = p.folder;
        expandMode = p.expandMode;
        shuffleMode = p.shuffleMode;
        sortMode = p.sortMode;
        repeatMode = p.repeatMode;
        items = p.items;
        lastUpdated = loader.timestamp;
    }

    /** Identity from a path such as "Radio52196/radio_playlist": folder "Radio52196", name "radio_playlist". */
    private void setPath(final String path) {
        id = path;
        if (path != null) {
            final int slash = path.lastIndexOf('/');
            folder = (slash >= 0) ? path.substring(0, slash) : "";
            name = path.substring(slash + 1);
        }
    }

    /**
     * Whether the app's playlist goes through the playlist manager (load, expand, save) rather than
     * being read straight from the arrays.
     */
    public static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.Radio52196_playlist_expandable);
    }

    /** Nothing to check: the playlist keeps no state that can go out of step. */
    public static void checkState() {
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < getItemCount());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A stable key of the item at {@code index} (its uri, which the cache is keyed by). */
    public String getItemKey(final int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public boolean isSamePlaylist(final Playlist other) {
        return (other != null) && eq(id, other.id) && eq(ownerClassName, other.ownerClassName);
    }

    /**
     * Contract: returns true with the current index on the track to play next, or false (index kept) when playback ends: COMPLETED with ONE_TRACK stays on the track; SHUFFLE picks another track at random; else the next track, after the last wrapping to the first only with ALL_TRACKS; no current track goes to the first.
     */
    public boolean moveToNext(final AdvanceReason reason) {
        final int count = getItemCount();
        if (count == 0) {
            return false;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return moveToRandom(count);
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
        }
        else if (currentIndex + 1 < count) {
            currentIndex++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Like {@link #moveToNext} for a user's "previous": SHUFFLE picks at random, else the track
     * before, from the first wrapping to the last only with ALL_TRACKS (false when it stays).
     */
    public boolean moveToPrevious() {
        final int count = getItemCount();
        if (count == 0) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return moveToRandom(count);
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
        }
        else if (currentIndex > 0) {
            currentIndex--;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = count - 1;
        }
        else {
            return false;
        }
        return true;
    }

    private boolean moveToRandom(final int count) {
        if (count == 1) {
            currentIndex = 0;
            return true;
        }
        int next;
        do {
            next = RANDOM.nextInt(count);
        } while (next == currentIndex);
        currentIndex = next;
        return true;
    }

    private static boolean eq(final Object a, final Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    private static String str(final JSONObject json, final String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds the app's playlist from a path and items (the screen's "array as data source" and the
     * manager's starting point for an expand).
     */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String path;
        public volatile State status = State.PENDING;
        public List<AudioItem> items;
        public long timestamp;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        public PlaylistExpander(final Context context) {
            ownerClassName = context.getClass().getName();
        }

        public Playlist build() {
            final Playlist p = new Playlist();
            p.setPath(path);
            p.url = path;
            if (items != null) {
                p.items = new ArrayList<>(items);
            }
            p.lastUpdated = timestamp;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            return p;
        }
    }

    /**
     * Builds a playlist with the given identity from four parallel track arrays (files, titles,
     * descriptions and TrackType names).
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private final String id;
        private final String url;

        public Expander(final String id, final String url) {
            this.id = id;
            this.url = url;
        }

        public Expander setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return The expanded playlist, or {@code null} when the arrays are missing or of unequal
         * length, or the expander was cancelled.
         */
        public Playlist build() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            if ((files == null) || (titles == null) || (descriptions == null) || (trackTypes == null)
                    || (titles.length != files.length) || (descriptions.length != files.length)
                    || (trackTypes.length != files.length)) {
                return null;
            }
            final Playlist p = new Playlist();
            p.setPath(id);
            p.url = url;
            p.expandMode = ExpandMode.AUTOMATIC;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                final AudioItem.Builder b = new AudioItem.Builder();
                b.uri = files[i];
                b.title = titles[i];
                b.description = descriptions[i];
                b.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                p.items.add(b.build());
            }
            p.files = files;
            p.titles = titles;
            p.descriptions = descriptions;
            p.trackTypes = trackTypes;
            p.lastUpdated = System.currentTimeMillis();
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, and writes one to, a JSON file in the app's private files.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile State state = State.PENDING;
        /** The playlist's timestamp (its lastUpdated), as read or to be written. */
        public long timestamp;
        private Playlist playlist;

        /** A loader for {@link #load}. */
        public Loader() {
        }

        /** A loader that {@link #write}s {@code playlist}. */
        public Loader(final Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.lastUpdated;
        }

        /** True when this load was cancelled. */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file {@code filename} that {@link #write} wrote.
         *
         * @throws java.io.FileNotFoundException When there is no such file.
         * @throws IOException When the file cannot be read or is not a playlist.
         */
        public void load(final Context context, final String filename) throws IOException {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    final byte[] buffer = new byte[8192];
                    int n;
                    while (((n = in.read(buffer)) != -1) && (state != State.CANCELLED)) {
                        bytes.write(buffer, 0, n);
                    }
                }
                if (state == State.CANCELLED) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist p = new Playlist();
                p.id = str(json, "id");
                p.url = str(json, "url");
                p.title = str(json, "title");
                p.name = str(json, "name");
                p.ownerClassName = str(json, "ownerClassName");
                p.folder = str(json, "folder");
                p.expandMode = json.isNull("expandMode") ? null : ExpandMode.valueOf(json.getString("expandMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.sortMode = SortMode.valueOf(json.getString("sortMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    final AudioItem.Builder b = new AudioItem.Builder();
                    b.uri = str(o, "uri");
                    b.title = str(o, "title");
                    b.description = str(o, "description");
                    b.artist = str(o, "artist");
                    b.album = str(o, "album");
                    b.year = str(o, "year");
                    b.type = o.isNull("type") ? null : AudioItem.TrackType.valueOf(o.getString("type"));
                    p.items.add(b.build());
                }
                timestamp = json.getLong("timestamp");
                playlist = p;
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor as JSON.
         */
        public void write(final DataOutputStream out) throws IOException {
            final Playlist p = playlist;
            try {
                final JSONObject json = new JSONObject();
                json.put("id", p.id);
                json.put("url", p.url);
                json.put("title", p.title);
                json.put("name", p.name);
                json.put("ownerClassName", p.ownerClassName);
                json.put("folder", p.folder);
                json.put("expandMode", (p.expandMode != null) ? p.expandMode.name() : null);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("sortMode", p.sortMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("timestamp", timestamp);
                final JSONArray array = new JSONArray();
                for (final AudioItem item : p.items) {
                    final JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", (item.type != null) ? item.type.name() : null);
                    array.put(o);
                }
                json.put("items", array);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
