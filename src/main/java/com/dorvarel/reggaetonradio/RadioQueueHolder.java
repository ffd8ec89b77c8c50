package com.dorvarel.reggaetonradio;

/**
 * Holds the cache records of queued and downloaded audio, keyed by the item's url.
 */
public interface RadioQueueHolder {
    /**
     * Told of every change of an item's status.
     */
    interface Listener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    CacheItem getItem(String url);

    String getCachePath();

    void setListener(Listener listener);

    void setProgress(String url, int progress);

    void setStatus(String url, int progress, CacheItem.Status status);

    void setStatus(String url, CacheItem.Status status);

    void setPath(String url, String path);

    void setDownloaded(String url, boolean downloaded);

    boolean contains(String url);

    boolean isDownloaded(String url);

    CacheItem.Status getStatus(String url);

    String getLocalPath(String url);

    String getTempPath(String url);

    String createPath(String url);
}
