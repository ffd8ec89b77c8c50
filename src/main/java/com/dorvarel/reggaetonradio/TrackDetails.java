package com.dorvarel.reggaetonradio;

/**
 * Tag details of a track.
 */
class TrackDetails {
    String artist;
    String album;
    String year;
}
