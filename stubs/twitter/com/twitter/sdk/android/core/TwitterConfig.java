// Stand-in for Twitter Kit's configuration (com.twitter.sdk.android): see Twitter.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    public final Context context;
    public final DefaultLogger logger;
    public final TwitterAuthConfig authConfig;
    public final boolean debug;

    private TwitterConfig(Builder builder) {
        context = builder.context;
        logger = builder.logger;
        authConfig = builder.authConfig;
        debug = builder.debug;
    }

    public static class Builder {
        private final Context context;
        private DefaultLogger logger;
        private TwitterAuthConfig authConfig;
        private boolean debug;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder logger(DefaultLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
