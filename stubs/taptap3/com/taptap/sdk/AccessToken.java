// Stand-in for the TapTap SDK v3 access token (the maker's SDK): the current one is held in memory
// until logout.
package com.taptap.sdk;

import java.util.Set;

public class AccessToken {
    private static AccessToken current;

    public final String kid;
    public final String access_token;
    public final String mac_key;
    public final Set<String> scopeSet;

    AccessToken(String kid, String accessToken, String macKey, Set<String> scopeSet) {
        this.kid = kid;
        this.access_token = accessToken;
        this.mac_key = macKey;
        this.scopeSet = scopeSet;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
