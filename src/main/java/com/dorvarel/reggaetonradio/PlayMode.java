package com.dorvarel.reggaetonradio;

/**
 * How a track that is not a live stream is played (preference DEFAULT_PLAY_MODE holds the name).
 */
public enum PlayMode {
    /** Play the file from its web address. */
    STREAM,
    /** Download the file first, then play the local copy. */
    DOWNLOAD
}
