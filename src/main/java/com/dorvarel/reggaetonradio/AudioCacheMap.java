/*
 * Keeps one CacheItem per url in a HashMap. Setters create the entry on first write through
 * obtain, and getters read through getItem. For an unknown url, getItem gives CacheItem.empty(),
 * so readers never see null. Only status changes reach the listener, and only when the status
 * actually differs. File paths join the external-storage cache directory with a name URLUtil
 * guesses from the url. writeToParcel and CREATOR share one field order, which AudioCacheSaver and
 * AudioCacheLoader depend on.
 */
package com.dorvarel.reggaetonradio;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records by url. Parcelled (without its listener) to be saved and loaded.
 */
public class AudioCacheMap implements RadioQueueHolder, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private RadioQueueHolder.Listener listener;

    public AudioCacheMap() { }

    /**
     * Every setter goes through here, so writing any single field is enough to make contains(url)
     * true.
     */
    private CacheItem obtain(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Reading never adds an entry: an unknown url keeps contains false and gets the shared empty
     * record.
     */
    @Override
    public CacheItem getItem(final String url) {
        final CacheItem item = items.get(url);
        return (item != null ? item : CacheItem.empty());
    }

    /**
     * The app's own directory on external storage, beside its other external files.
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorvarel.reggaetonradio/cache").getPath();
    }

    @Override
    public void setListener(final RadioQueueHolder.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String url, final int progress) {
        obtain(url).progress = progress;
    }

    @Override
    public void setStatus(final String url, final int progress, final CacheItem.Status status) {
        // Progress is stored before the status, so a listener that reads the item when notified
        // already finds the new progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(final String url, final CacheItem.Status status) {
        final CacheItem item = obtain(url);
        // Setting the same status again changes nothing and sends no notification.
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(url, status);
        }
    }

    @Override
    public void setPath(final String url, final String path) {
        obtain(url).path = path;
    }

    @Override
    public void setDownloaded(final String url, final boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    @Override
    public boolean contains(final String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isDownloaded(final String url) {
        return getItem(url).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(final String url) {
        return getItem(url).status;
    }

    @Override
    public String getLocalPath(final String url) {
        return getItem(url).path;
    }

    @Override
    public String getTempPath(final String url) {
        // The temp path is the final path plus ".tmp"; when the guessed name is ep1.mp3 it ends in
        // cache/ep1.mp3.tmp.
        return createPath(url) + ".tmp";
    }

    @Override
    public String createPath(final String url) {
        // The name depends only on what URLUtil guesses from the url, so two urls with the same
        // guessed name share one path.
        return new File(getCachePath(), URLUtil.guessFileName(url, null, null)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Layout: the entry count, then for each entry its url, path, downloaded as 1 or 0, status
        // name and progress; CREATOR reads them back in this order.
        dest.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            // Status is stored by name, so reordering the Status constants keeps saved files
            // readable, while a removed name makes valueOf throw on load.
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // Counts down from the stored count, so a count of zero or less gives an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                // Reading goes through obtain, so a url that appears twice ends as one record
                // holding the later values; the listener is never restored.
                final CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                item.downloaded = (in.readInt() != 0);
                item.status = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
