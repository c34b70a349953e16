// Stand-in for Twitter Kit's OAuth token (com.twitter.sdk.android): see Twitter. OAuth 1.0a user
// tokens do not expire: they end when the user revokes them.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public boolean isExpired() {
        return false;
    }
}
