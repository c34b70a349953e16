// Stand-in for the Facebook SDK's access token (com.facebook): see FacebookSdk. The current token is
// the one the last sign-in gave (see com.facebook.login.LoginManager), kept in the app's preferences
// until logout, as the SDK keeps it; a refresh gives the same user a new token, as no server can be asked.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AccessToken {
    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    /** A token lasts 60 days, as a long-lived user token does. */
    private static final long LIFETIME_MS = 60L * 24 * 3600 * 1000;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions, Date expirationTime) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = permissions == null ? new HashSet<>() : new HashSet<>(permissions);
        this.expires = expirationTime;
    }

    /** A new token of this app for this user, made for a refresh. */
    static AccessToken issue(String userId, Collection<String> permissions) {
        return new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), FacebookSdk.getApplicationId(), userId,
                permissions, new Date(System.currentTimeMillis() + LIFETIME_MS));
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    private static SharedPreferences prefs() {
        Context context = FacebookSdk.getApplicationContext();
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The current token, or null; an error before the SDK is initialized, as the SDK's. */
    public static AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        if (token == null) return null;
        return new AccessToken(token, prefs.getString("application_id", null), prefs.getString("user_id", null),
                prefs.getStringSet("permissions", null), new Date(prefs.getLong("expires_at", 0)));
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        SharedPreferences.Editor editor = prefs().edit().clear();
        if (accessToken != null) {
            editor.putString("token", accessToken.token).putString("application_id", accessToken.applicationId)
                    .putString("user_id", accessToken.userId).putStringSet("permissions", accessToken.permissions)
                    .putLong("expires_at", accessToken.expires.getTime());
        }
        editor.apply();
    }

    public static boolean isCurrentAccessTokenActive() {
        AccessToken current = getCurrentAccessToken();
        return current != null && !current.isExpired();
    }

    /** Gives the current user a new token; fails without a current token. Answers at once. */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        AccessToken current = getCurrentAccessToken();
        if (current == null) {
            if (callback != null) callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            return;
        }
        AccessToken refreshed = issue(current.userId, current.permissions);
        setCurrentAccessToken(refreshed);
        if (callback != null) callback.OnTokenRefreshed(refreshed);
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
