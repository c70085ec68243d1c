/* Stand-in for Twitter Kit (twitter-core), which no registry serves: the kit's set-up, which keeps the app's configuration. */
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    static TwitterConfig getConfig() {
        return config;
    }
}
