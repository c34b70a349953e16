/*
 * Starts LINE login in LineAuthActivity and waits for the result on the "line" local broadcast
 * channel; onActivityResult is left empty. Each login clears any earlier receiver before it
 * registers a new one, so only the latest attempt gets the result. The receiver removes itself
 * after handling the first result.
 */
package com.xd.third.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;

import com.xd.sdk.account.base.AbstractSignInTask;
import com.xd.sdk.account.callback.AuthorizationCallback;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.third.login.ui.LineAuthActivity;

import java.util.Map;

public class LineSignInImpl extends AbstractSignInTask {
    private static final String TAG = "LineSignInImpl";

    public LineSignInImpl(Fragment fragment, AuthorizationCallback callback) {
        super(fragment, callback);
    }

    @Override
    public void login() {
        super.login();
        XDLogger.i("[AuthorizationLogger] Line SignIn");
        if (mFragment == null || mFragment.getActivity() == null) {
            return;
        }
        final SimpleLocalBroadcastManager eventBus = SimpleLocalBroadcastManager.getBroadCastManager("line");
        // Dropping a receiver left by an earlier unfinished login keeps that attempt from also
        // reporting this result.
        eventBus.unRegisterReceiver();
        eventBus.registerReceiver(new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int resultCode, Map<String, Object> params) {
                // Result codes are 1 for success, -1 for cancel and anything else for failure; for
                // example, 0 reports a failure with an empty message.
                if (resultCode == 1) {
                    Log.d(TAG, "line sign in success");
                    // Both xdg_line_token and xdg_line_secret must be present in params, since
                    // each one is read with toString.
                    mCallback.signInSuccess(LoginEntryType.LINE, new SignInToken(LoginEntryType.LINE.getType(),
                            params.get("xdg_line_token").toString(),
                            params.get("xdg_line_secret").toString()));
                } else if (resultCode == -1) {
                    Log.d(TAG, "line sign in cancel");
                    mCallback.signInCancel(LoginEntryType.LINE);
                } else {
                    Log.d(TAG, "line sign in error");
                    mCallback.signInFailed(LoginEntryType.LINE, "");
                }
                eventBus.unRegisterReceiver();
            }
        });
        final Activity activity = mFragment.getActivity();
        Intent intent = new Intent(activity, LineAuthActivity.class);
        // Started with startActivity rather than for a result, because the outcome comes back
        // through the broadcast.
        activity.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
