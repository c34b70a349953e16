// Stand-in for Twitter Kit's core (com.twitter.sdk.android): see Twitter. The active session is kept
// in the app's preferences until cleared, as the kit keeps it; an error before Twitter.initialize.
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

public class TwitterCore {
    private static TwitterCore instance;
    private final Context context;
    private final SessionManager<TwitterSession> sessionManager;

    private TwitterCore(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("com.twitter.sdk.android:session_store", Context.MODE_PRIVATE);
        sessionManager = new SessionManager<TwitterSession>() {
            @Override
            public TwitterSession getActiveSession() {
                String token = prefs.getString("token", null);
                return token == null ? null : new TwitterSession(new TwitterAuthToken(token, prefs.getString("secret", null)),
                        prefs.getLong("user_id", 0), prefs.getString("user_name", null));
            }

            @Override
            public void setActiveSession(TwitterSession session) {
                prefs.edit().putString("token", session.getAuthToken().token).putString("secret", session.getAuthToken().secret)
                        .putLong("user_id", session.getUserId()).putString("user_name", session.getUserName()).apply();
            }

            @Override
            public void clearActiveSession() {
                prefs.edit().clear().apply();
            }
        };
    }

    public static synchronized TwitterCore getInstance() {
        Context context = Twitter.getConfig().context;
        // A new instance, with a new session store over the same preferences, is made whenever the
        // configured context differs from the one held; the kit makes its instance only once.
        if (instance == null || instance.context != context) instance = new TwitterCore(context);
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    /** The API client of the active session. */
    public TwitterApiClient getApiClient() {
        return new TwitterApiClient(sessionManager.getActiveSession());
    }
}
