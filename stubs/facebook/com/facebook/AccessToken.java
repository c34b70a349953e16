// Stand-in for the Facebook SDK's access token (see FacebookSdk): the token a Facebook sign-in
// leaves as current; a refresh extends an active token's expiry on the device.
package com.facebook;

public class AccessToken {
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final long expires;

    public AccessToken(String token, String userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public static boolean isCurrentAccessTokenActive() {
        return current != null && !current.isExpired();
    }

    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        if (!isCurrentAccessTokenActive()) {
            callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            return;
        }
        current = new AccessToken(current.token, current.userId, System.currentTimeMillis() + LIFETIME_MS);
        callback.OnTokenRefreshed(current);
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
