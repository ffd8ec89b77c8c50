package com.dorvarel.reggaetonradio;

/**
 * Receives the details loaded for a track; null when none could be loaded.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackDetails trackDetails);
}
