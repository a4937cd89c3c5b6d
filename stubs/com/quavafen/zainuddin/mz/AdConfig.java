package com.quavafen.zainuddin.mz;

/**
 * Stand-in for the ad service's settings: where an ad is placed.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
