// Stand-in for Twitter Kit's session store (com.twitter.sdk.android): see TwitterCore.
package com.twitter.sdk.android.core;

public interface SessionManager<T> {
    T getActiveSession();

    void setActiveSession(T session);

    void clearActiveSession();
}
