/*
 * Starts Twitter login in TwitterAuthActivity and takes the result from the "twitter" local
 * broadcast channel, so onActivityResult does nothing. The receiver is replaced on each login and
 * removes itself after the first result.
 */
package com.xd.third.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.xd.sdk.account.base.AbstractSignInTask;
import com.xd.sdk.account.callback.AuthorizationCallback;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.third.login.ui.TwitterAuthActivity;

import java.util.Map;

public class TwitterSignInImpl extends AbstractSignInTask {


    public TwitterSignInImpl(Fragment fragment, AuthorizationCallback callback) {
        super(fragment, callback);
    }

    @Override
    public void login() {
        super.login();
        XDLogger.i("[AuthorizationLogger] Twitter SignIn");
        if (mFragment == null
                || mFragment.getActivity() == null) {
            return;
        }
        final SimpleLocalBroadcastManager eventBus = SimpleLocalBroadcastManager.getBroadCastManager("twitter");
        eventBus.unRegisterReceiver();
        eventBus.registerReceiver(new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int resultCode, Map<String, Object> params) {
                // Here 0 means success and any other code means failure. There is no separate
                // cancel, so -1, for example, is reported as a failure.
                if (resultCode == 0) {
                    // Both xdg_twitter_token and xdg_twitter_secret must be present in params,
                    // since each one is read with toString.
                    mCallback.signInSuccess(LoginEntryType.TWITTER, new SignInToken(LoginEntryType.TWITTER.getType(),
                            params.get("xdg_twitter_token").toString(), params.get("xdg_twitter_secret").toString()));
                } else {
                    String err = "";
                    // errMsg is optional; without it, or with null params, the failure message is
                    // an empty string.
                    if (params != null && params.containsKey("errMsg")) {
                        err = (String) params.get("errMsg");
                    }
                    mCallback.signInFailed(LoginEntryType.TWITTER, err);
                }
                eventBus.unRegisterReceiver();
            }
        });
        final Activity activity = mFragment.getActivity();
        Intent intent = new Intent(activity, TwitterAuthActivity.class);
        // Started with startActivity rather than for a result, because the outcome comes back
        // through the broadcast receiver above.
        activity.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
