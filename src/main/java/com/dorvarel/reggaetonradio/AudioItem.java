package com.dorvarel.reggaetonradio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a {@link Playlist}: where the audio is, how it is reached and what to show for it.
 */
public class AudioItem implements Parcelable {

    /**
     * How an item is reached. The names are the entries of R.array.Radio52196_track_types.
     */
    public enum TrackType {
        /** A live stream on the web: a web link, never downloaded. */
        LIVE_STREAM,
        /** A file on the web, e.g. a podcast episode: a web link that can be downloaded. */
        WEB_FILE,
        /** A file in the app's assets, relative to the playlist folder. */
        ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isAsset() {
            return this == ASSET;
        }

        public boolean isWebLink() {
            return this == LIVE_STREAM || this == WEB_FILE;
        }

        public boolean isDownloadable() {
            return this == WEB_FILE;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    AudioItem(final Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        type = builder.type;
    }

    /**
     * @return The shared item with no content.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return The last path segment of {@code uri} ("" when it ends with '/').
     */
    public static String getFileName(final String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    public static boolean isSameItem(final AudioItem a, final AudioItem b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public boolean isLiveStream() {
        return (type != null) && type.isLiveStream();
    }

    public boolean isAsset() {
        return (type != null) && type.isAsset();
    }

    public boolean isWebLink() {
        return (type != null) && type.isWebLink();
    }

    public boolean isDownloadable() {
        return (type != null) && type.isDownloadable();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return eq(uri, other.uri) && eq(title, other.title) && eq(description, other.description)
                && eq(artist, other.artist) && eq(album, other.album) && eq(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    private static boolean eq(final Object a, final Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString((type != null) ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final Builder b = new Builder();
            b.uri = in.readString();
            b.title = in.readString();
            b.description = in.readString();
            b.artist = in.readString();
            b.album = in.readString();
            b.year = in.readString();
            final String typeName = in.readString();
            b.type = (typeName != null) ? TrackType.valueOf(typeName) : null;
            return b.build();
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public TrackType type;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
