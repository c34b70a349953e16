/*
 * Runs a Twitter sign-in and reports the outcome on the "twitter" channel of
 * SimpleLocalBroadcastManager. onCreate initialises the Twitter SDK with the configured consumer
 * key and secret, then starts authorization on a new TwitterAuthClient. The SDK's result comes
 * back through onActivityResult, which hands it to the client so the callback fires. The callback
 * broadcasts the token and secret on success or the error message on failure, and finishes the
 * activity either way.
 */
package com.xd.third.login.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.xd.sdk.common.entities.TwitterConfig;
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;

import java.util.Collections;
import java.util.HashMap;

/**
 * twitter ui
 *
 */
public class TwitterAuthActivity extends Activity {

    /**
     * Stays null when configuration is missing, which is why onActivityResult checks it.
     */
    private TwitterAuthClient twitterAuthClient = null;

    public static final String TWITTER_TOKEN = "xdg_twitter_token";
    public static final String TWITTER_SECRET = "xdg_twitter_secret";

    /**
     * Success is 0 here, unlike LineAuthActivity's success code of 1.
     */
    public static final int TWITTER_AUTH_SUCCESS = 0x00;
    public static final int TWITTER_AUTH_FAIL = 0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwitterConfig twitterConfig = XDConfigManager.getInstance().getXdConfig() != null
                ? XDConfigManager.getInstance().getXdConfig().twitterConfig : null;
        if (twitterConfig != null) {
            // The SDK is initialised on every creation, with debug logging on, before the auth
            // client is built.
            Twitter.initialize(new com.twitter.sdk.android.core.TwitterConfig.Builder(this)
                    .logger(new DefaultLogger(Log.DEBUG))
                    .twitterAuthConfig(new TwitterAuthConfig(twitterConfig.consumerKey, twitterConfig.consumerSecret))
                    .debug(true)
                    .build());

            twitterAuthClient = new TwitterAuthClient();
            // Cancels any authorization still pending before a new one starts.
            twitterAuthClient.cancelAuthorize();
            XDLogger.i("[AuthorizationLogger] Twitter SignIn");
            twitterAuthClient.authorize(TwitterAuthActivity.this, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    TwitterSession session = result.data;
                    XDLogger.i("[AuthorizationLogger] Twitter SignIn Success");
                    HashMap<String, Object> data = new HashMap<>();
                    // Token and secret come from the session's auth token and go out under the
                    // keys above.
                    data.put(TWITTER_TOKEN, session.getAuthToken().token);
                    data.put(TWITTER_SECRET, session.getAuthToken().secret);

                    SimpleLocalBroadcastManager.getBroadCastManager("twitter")
                            .sendBroadcast(TWITTER_AUTH_SUCCESS, data);
                    finish();
                }

                @Override
                public void failure(TwitterException exception) {
                    Log.e("Twitter", "Failed to authenticate user " + exception.getMessage());
                    HashMap<String, Object> data = new HashMap<>();
                    // Failure payloads use the key "errMsg", as does the missing-config case
                    // below.
                    data.put("errMsg", exception.getMessage());
                    SimpleLocalBroadcastManager.getBroadCastManager("twitter")
                            .sendBroadcast(TWITTER_AUTH_FAIL, data);
                    finish();
                }
            });
        } else {
            // No SDK setup happens on this path, so twitterAuthClient stays null.
            SimpleLocalBroadcastManager.getBroadCastManager("twitter")
                    .sendBroadcast(TWITTER_AUTH_FAIL, Collections.<String, Object>singletonMap("errMsg", "twitter cnofig is empty, please check XDConfig.json file"));
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (twitterAuthClient != null) {
            // The auth client receives the sign-in result through this call, so the callback above
            // depends on it.
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
