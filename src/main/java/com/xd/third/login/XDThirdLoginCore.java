/*
 * Sets up the Facebook and Twitter SDKs from the shared XD configuration, then starts background
 * checks on tokens that are already stored. getInstance lazily builds one shared object using
 * double-checked locking. init must run before the sign-in tasks use those SDKs. Each SDK setup
 * sits in its own try block that catches Throwable, so a failure in one is only logged and the
 * other setup and both token checks still run.
 */
package com.xd.third.login;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.xd.sdk.common.XDConfig;
import com.xd.sdk.common.entities.FacebookConfig;
import com.xd.sdk.common.entities.TwitterConfig;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.third.login.utils.TwitterApiHelper;

class XDThirdLoginCore extends AbsThirdLoginLib {

    /**
     * volatile lets other threads see the fully built instance once the unlocked null check in
     * getInstance reads it.
     */
    private volatile static XDThirdLoginCore instance;

    public static XDThirdLoginCore getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (XDThirdLoginCore.class) {
                if (instance == null) {
                    instance = new XDThirdLoginCore();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        // 初始化 Facebook sdk
        try {
            // Skips setup when Facebook is already initialized, so a repeated init does not set
            // the app id or client token again.
            if (!FacebookSdk.isInitialized()) {
                XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
                // Facebook is set up only when a config with a non-empty appId exists; otherwise
                // this block is skipped without logging.
                if (xdConfig != null && xdConfig.facebookConfig != null && !TextUtils.isEmpty(xdConfig.facebookConfig.appId)) {
                    FacebookConfig facebookConfig = xdConfig.facebookConfig;
                    final String appStringId = facebookConfig.appId;
                    String clientToken = facebookConfig.clientToken;
                    // The app id and client token are set before sdkInitialize and fullyInitialize
                    // so those calls start with these values.
                    FacebookSdk.setApplicationId(appStringId);
                    FacebookSdk.setClientToken(clientToken);
                    FacebookSdk.sdkInitialize(context.getApplicationContext());
                    FacebookSdk.setAutoLogAppEventsEnabled(true);
                    FacebookSdk.setAdvertiserIDCollectionEnabled(true);
                    FacebookSdk.fullyInitialize();


                    Context applicationContext = context.getApplicationContext();
                    // activateApp needs an Application, so any other context type skips app-event
                    // activation.
                    if (applicationContext instanceof Application) {
                        AppEventsLogger.activateApp((Application) applicationContext);
                    }
                }
            }

        } catch (Throwable t) {
            XDLogger.e("init FacebookSdk error: " + t.getMessage());
        }
        // Sits outside the try block, so it runs even when Facebook setup threw or was skipped.
        requestFBMeRequestForCheckAccessTokenActive();

        // 初始化 Twitter sdk
        try {
            TwitterConfig twitterConfig = XDConfigManager.getInstance().getXdConfig().twitterConfig;
            // A null twitterConfig leaves Twitter uninitialized, but the token check below still
            // runs.
            if (twitterConfig != null) {
                com.twitter.sdk.android.core.TwitterConfig config = new com.twitter.sdk.android.core.TwitterConfig.Builder(context)
                        .logger(new DefaultLogger(Log.DEBUG))
                        .twitterAuthConfig(new TwitterAuthConfig(twitterConfig.consumerKey, twitterConfig.consumerSecret))
                        .debug(true)
                        .build();

                Twitter.initialize(config);
            }

        } catch (Throwable t) {
            XDLogger.e("init Twitter error: " + t.getMessage());
        }
        // Called whether or not Twitter.initialize ran.
        TwitterApiHelper.requestForCheckTwitterToken();

    }

    /**
     * Sends an async Graph GET to /me with the cached access token, asking only for the name
     * field, to see whether that token still works. The response is only logged, and only when
     * EnvHelper.isLogDebuggable is true; no state changes.
     */
    private void requestFBMeRequestForCheckAccessTokenActive() {
        // 验证 FB accessToken 是否正常
        try {
            XDConfig config = XDConfigManager.getInstance().getXdConfig();
            // No Facebook config means Facebook was never set up here, so no request is sent.
            if (config.facebookConfig == null) {
                return;
            }
            if (AccessToken.getCurrentAccessToken() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("fields", "name");
                GraphRequest graphRequest = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me",
                        bundle,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse graphResponse) {
                                if (EnvHelper.isLogDebuggable()) {
                                    XDLogger.d("requestFBMeRequestForCheckAccessTokenActive onCompleted: " + graphResponse.toString());
                                }
                            }
                        });
                graphRequest.executeAsync();
            }
        } catch (Throwable throwable) {
            XDLogger.w("requestFBMeRequestForCheckAccessTokenActive catch an error: " + throwable.getMessage());
        }
    }
}
