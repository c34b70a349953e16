/*
 * Checks the Twitter session held by TwitterCore. requestForCheckTwitterToken asks the server
 * asynchronously to verify the current credentials and clears the active session when the reply is
 * 401, so a later isTwitterTokenActive call returns false for that session. isTwitterTokenActive
 * only inspects the locally stored token and makes no network call.
 */
package com.xd.third.login.utils;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;
import com.xd.sdk.common.entities.TwitterConfig;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitterApiHelper {

    public static void requestForCheckTwitterToken() {
        try {
            // A null overall config throws here and is caught below, logged as a warning.
            TwitterConfig twitterConfig = XDConfigManager.getInstance().getXdConfig().twitterConfig;
            if (twitterConfig == null) {
                return;
            }
            // The three flags are passed straight to verifyCredentials; the callback runs later,
            // after this method has returned.
            TwitterCore.getInstance().getApiClient().getAccountService()
                    .verifyCredentials(true, false, false)
                    .enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (!response.isSuccessful()) {
                                // Only 401 clears the session; other unsuccessful codes leave it
                                // in place.
                                if (response.code() == 401) {
                                    SessionManager<TwitterSession> sessionManager =
                                            TwitterCore.getInstance().getSessionManager();
                                    if (sessionManager != null) {
                                        sessionManager.clearActiveSession();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            XDLogger.w("requestForCheckTwitterToken catch an onFailure: " + t.getMessage());
                        }
                    });
        } catch (Throwable e) {
            XDLogger.w("requestForCheckTwitterToken catch an error: " + e.getMessage());
        }
    }

    /**
     * Returns false when there is no session manager, session or token, and otherwise whether the
     * token is unexpired.
     */
    public static boolean isTwitterTokenActive() {
        try {
            SessionManager<TwitterSession> sessionManager = TwitterCore.getInstance().getSessionManager();
            if (sessionManager != null) {
                TwitterSession session = sessionManager.getActiveSession();
                if (session != null) {
                    TwitterAuthToken token = session.getAuthToken();
                    if (token != null) {
                        return !token.isExpired();
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            // If the lookup throws, the error is logged and the method falls through to return
            // true.
            XDLogger.e("check Twitter token active error:" + e.getMessage());
        }
        return true;
    }
}
