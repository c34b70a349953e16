// Stand-in for Twitter Kit (com.twitter.sdk.android), which the registry does not serve (it was
// only ever published on JCenter): keeps the configuration the composer needs.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    /** The configuration, or an error before initialize. */
    public static TwitterConfig getConfig() {
        if (config == null) throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        return config;
    }
}
