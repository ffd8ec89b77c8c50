package com.dorvarel.reggaetonradio;

/**
 * The cache record of one audio item: where its file is, whether it is downloaded, its status and
 * the stored progress.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;

    /**
     * @return the shared record standing for an item the cache does not hold
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
