/*
 * Runs Facebook login and reports the outcome to the account sign-in callback. The constructor
 * registers a Facebook callback on a new CallbackManager. login opens the Facebook login screen
 * from the fragment. The host must forward onActivityResult so the manager can dispatch the result
 * to that callback. After release unregisters the manager, results are no longer forwarded.
 */
package com.xd.third.login.impl;

import android.app.Fragment;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.xd.sdk.account.base.AbstractSignInTask;
import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.common.XDConfig;
import com.xd.sdk.common.entities.FacebookConfig;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;

import java.util.ArrayList;
import java.util.List;

public class FacebookSignInImpl extends AbstractSignInTask {

    /**
     * Created in the constructor and set to null by release; once it is null, onActivityResult
     * drops results.
     */
    private CallbackManager mCallbackManager;

    public FacebookSignInImpl(Fragment fragment, AuthorizationSaveThirdTokenStub callback) {
        super(fragment, callback);
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                XDLogger.i("[AuthorizationLogger] Facebook SignIn Success");
                // On success, the SignInToken carries the Facebook access token string and the
                // Facebook user id.
                mCallback.signInSuccess(LoginEntryType.FACEBOOK, new SignInToken(LoginEntryType.FACEBOOK.getType(), loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getUserId()));
            }

            @Override
            public void onCancel() {
                XDLogger.i("[AuthorizationLogger] Facebook SignIn onCancel");
                mCallback.signInCancel(LoginEntryType.FACEBOOK);
            }

            @Override
            public void onError(FacebookException e) {
                XDLogger.i("[AuthorizationLogger] Facebook SignIn onFailed" + e.getMessage());
                mCallback.signInFailed(LoginEntryType.FACEBOOK, e.getMessage());
            }
        });
    }

    @Override
    public void login() {
        super.login();
        XDLogger.i("[AuthorizationLogger] Facebook SignIn");
        // Logging out first clears the current access token, so logIn starts without an earlier
        // session.
        LoginManager.getInstance().logOut();
        List<String> permissionList = null;
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        FacebookConfig facebookConfig;
        if (xdConfig != null && (facebookConfig = xdConfig.facebookConfig) != null) {
            permissionList = facebookConfig.permissionList;
        }
        // Falls back to public_profile when the config gives no permissions; for example, a null
        // config and an empty list both yield [public_profile].
        if (permissionList == null || permissionList.size() == 0) {
            permissionList = new ArrayList<>(1);
            permissionList.add("public_profile");
        }
        LoginManager.getInstance().logIn(mFragment, permissionList);
    }

    /**
     * 调起登录的页面返回后，等待登录成功的回调
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        XDLogger.i("[AuthorizationLogger] Facebook SignIn result");
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void release() {
        super.release();
        if (mCallbackManager != null) {
            // Removes this task's callback from the LoginManager singleton so later logins do not
            // reach it.
            LoginManager.getInstance().unregisterCallback(mCallbackManager);
            mCallbackManager = null;
        }
    }

}
