package com.dorvarel.reggaetonradio;

/**
 * When InterstitialHelperBase.show runs the caller's action; with no ad to show it runs at once.
 */
public enum AdPolicy {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
