/*
 * Runs a LINE sign-in and reports its outcome on the "line" channel of SimpleLocalBroadcastManager
 * rather than through an activity result. onCreate builds a login intent from the configured
 * channel id, asking only for the profile scope, and launches it. onActivityResult turns the
 * returned LineLoginResult into a success, cancel or fail broadcast and closes the activity.
 * Missing configuration sends a fail broadcast with an error message at once and finishes without
 * launching anything.
 */
package com.xd.third.login.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.xd.sdk.common.entities.LineConfig;
import com.xd.sdk.common.utils.AppUtils;
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;

import java.util.Collections;
import java.util.HashMap;

/**
 * line ui
 *
 */
public class LineAuthActivity extends Activity {

    private static final int REQUEST_CODE = 0x01;
    /**
     * Keys of the success payload map sent to listeners.
     */
    public static final String LINE_TOKEN = "xdg_line_token";
    /**
     * Despite its name, this key carries the LINE user id from the profile.
     */
    public static final String LINE_SECRET = "xdg_line_secret";

    /**
     * These codes differ from TwitterAuthActivity's, where success is 0 and fail is 1, so
     * listeners must read them per channel.
     */
    public static final int LINE_AUTH_SUCCESS = 0x01;
    public static final int LINE_AUTH_FAIL = 0x00;
    public static final int LINE_AUTH_CANCEL = -0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing overall config is treated the same as a missing LINE section.
        LineConfig lineConfig = XDConfigManager.getInstance().getXdConfig() != null
                ? XDConfigManager.getInstance().getXdConfig().lineConfig : null;
        if (lineConfig != null) {
            Intent loginIntent;
            // When the LINE app package is installed the standard login intent is used; otherwise
            // the SDK is asked for a login that does not go through the app.
            if (AppUtils.checkApkExist(this, "jp.naver.line.android")) {
                loginIntent = LineLoginApi.getLoginIntent(
                        this, lineConfig.channelId,
                        new LineAuthenticationParams.Builder()
                                .scopes(Collections.singletonList(Scope.PROFILE))
                                .build());
            } else {
                loginIntent = LineLoginApi.getLoginIntentWithoutLineAppAuth(
                        this, lineConfig.channelId,
                        new LineAuthenticationParams.Builder()
                                .scopes(Collections.singletonList(Scope.PROFILE))
                                .build());
            }
            startActivityForResult(loginIntent, REQUEST_CODE);
        } else {
            SimpleLocalBroadcastManager.getBroadCastManager("line")
                    .sendBroadcast(LINE_AUTH_FAIL, Collections.<String, Object>singletonMap("error", "line config is empty, please check XDConfig.json file"));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes skip the broadcast but still reach finish below.
        if (requestCode == REQUEST_CODE) {
            try {
                LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);
                switch (loginResult.getResponseCode()) {
                    case SUCCESS:
                        LineCredential lineCredential = loginResult.getLineCredential();
                        LineProfile lineProfile = loginResult.getLineProfile();
                        // Success needs both credential and profile; if either is null, a failure
                        // with an empty map is sent instead.
                        if (lineCredential != null && lineProfile != null) {
                            HashMap<String, Object> info = new HashMap<>();
                            info.put(LINE_TOKEN, lineCredential.getAccessToken().getTokenString());
                            info.put(LINE_SECRET, lineProfile.getUserId());
                            SimpleLocalBroadcastManager.getBroadCastManager("line")
                                    .sendBroadcast(LINE_AUTH_SUCCESS, info);
                        } else {
                            SimpleLocalBroadcastManager.getBroadCastManager("line")
                                    .sendBroadcast(LINE_AUTH_FAIL, new HashMap<String, Object>());
                        }
                        break;
                    case CANCEL:
                        SimpleLocalBroadcastManager.getBroadCastManager("line")
                                .sendBroadcast(LINE_AUTH_CANCEL, new HashMap<String, Object>());
                        break;
                    // Any response code other than SUCCESS or CANCEL counts as a failure.
                    default:
                        SimpleLocalBroadcastManager.getBroadCastManager("line")
                                .sendBroadcast(LINE_AUTH_FAIL, new HashMap<String, Object>());
                        break;
                }
            } catch (Exception e) {
                // Any error while reading the result still ends in a fail broadcast, so listeners
                // on this request code always hear back.
                XDLogger.e(e.getMessage());
                SimpleLocalBroadcastManager.getBroadCastManager("line")
                        .sendBroadcast(LINE_AUTH_FAIL, new HashMap<String, Object>());
            }
        }
        // Runs for every request code, so the activity never outlives the first result it
        // receives.
        finish();
    }
}
