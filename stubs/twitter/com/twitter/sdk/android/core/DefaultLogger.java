// Stand-in for Twitter Kit's logger (com.twitter.sdk.android): see Twitter.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger {
    private final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }

    public void log(int priority, String message) {
        if (priority >= level) Log.println(priority, "Twitter", message);
    }
}
