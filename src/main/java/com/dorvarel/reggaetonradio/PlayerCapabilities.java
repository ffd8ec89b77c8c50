package com.dorvarel.reggaetonradio;

/**
 * What a player can do with the track it holds.
 */
public interface PlayerCapabilities {

    enum Capability {
        /** The position can be moved; a live stream cannot. */
        SEEK_TO
    }

    boolean hasCapability(Capability capability);
}
