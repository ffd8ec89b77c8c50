package com.dorvarel.reggaetonradio;

/**
 * What a metadata lookup found for a track: the song title, and for a live stream the figures of
 * its SHOUTcast status page.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);
    private final String songTitle;
    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;

    public TrackMetadata(final String songTitle, final int currentListeners, final int status, final int peakListeners,
                         final int maxListeners, final int uniqueListeners, final int bitrate) {
        this.songTitle = songTitle;
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null: a track without a title gives "".
     */
    public String getSongTitle() {
        return (songTitle != null) ? songTitle : "";
    }
}
