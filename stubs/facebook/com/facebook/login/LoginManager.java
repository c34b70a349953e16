// Stand-in for the Facebook SDK's login (com.facebook.login): see FacebookSdk. A login opens the SDK's
// login screen (FacebookActivity) for a result; the sign-in service behind it can't be had, so the
// screen's answer is played (the example's result line, the tests): RESULT_OK with "access_token",
// "user_id", "expires_in" (seconds) and "granted_permissions", or with "error" for a failure;
// RESULT_CANCELED for a cancel. A token signed in becomes the current one.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    /** The login's request code, as the SDK numbers it (0xface). */
    public static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data == null || data.hasExtra("error") || data.getStringExtra("access_token") == null) {
                callback.onError(new FacebookException(data == null || data.getStringExtra("error") == null
                        ? "Unexpected login result" : data.getStringExtra("error")));
            } else {
                String granted = data.getStringExtra("granted_permissions");
                AccessToken token = new AccessToken(data.getStringExtra("access_token"), FacebookSdk.getApplicationId(),
                        data.getStringExtra("user_id"), granted == null ? new ArrayList<>() : Arrays.asList(granted.split(",")),
                        new Date(System.currentTimeMillis() + data.getLongExtra("expires_in", 0) * 1000));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.registerCallback(REQUEST_CODE, null);
    }

    /** Forgets the current token. */
    public void logOut() {
        if (FacebookSdk.isInitialized()) AccessToken.setCurrentAccessToken(null);
    }

    /** Opens the login screen for these permissions; an error before the SDK is initialized, as the SDK's. */
    public void logIn(Fragment fragment, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        Intent intent = new Intent().setClassName(fragment.getActivity(), "com.facebook.FacebookActivity")
                .setAction("com.facebook.LOGIN").putExtra("app_id", FacebookSdk.getApplicationId())
                .putExtra("permissions", String.join(",", permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }
}
