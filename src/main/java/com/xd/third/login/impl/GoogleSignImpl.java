/*
 * Runs Google sign-in through the Play services sign-in client and reports an ID token to the
 * sign-in callback. login builds the client once from the configured Google client id, signs out,
 * and opens the account picker from the fragment with SIGN_IN_GOOGLE_CODE. onActivityResult then
 * reads the returned account task and maps it to cancel, failure or success. release drops the
 * client, so the next login rebuilds it from config.
 */
package com.xd.third.login.impl;

import android.app.Fragment;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.xd.sdk.account.base.AbstractSignInTask;
import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.common.XDConfig;
import com.xd.sdk.common.entities.GoogleConfig;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;

import java.util.Objects;

public class GoogleSignImpl extends AbstractSignInTask {

    /**
     * The request code passed to startActivityForResult; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int SIGN_IN_GOOGLE_CODE = 9001;
    // 登录被取消的errorCode
    private static final String SIGN_IN_CANCEL = "12501";

    /**
     * Built lazily on the first login and kept until release.
     */
    private GoogleSignInClient mGoogleSignInClient;

    public GoogleSignImpl(Fragment fragment, AuthorizationSaveThirdTokenStub callback) {
        super(fragment, callback);
    }

    @Override
    public void login() {
        super.login();
        XDLogger.i("[AuthorizationLogger] Google SignIn");
        // Without an attached activity there is nothing to start the picker from, so login returns
        // without calling the callback.
        if (mFragment == null || mFragment.getActivity() == null) {
            return;
        }
        if (mGoogleSignInClient == null) {
            String clientId = "";
            XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
            GoogleConfig googleConfig;
            if (xdConfig != null && (googleConfig = xdConfig.googleConfig) != null) {
                clientId = googleConfig.googleClientId;
            }
            // A missing config or empty client id reports failure and leaves the client null, so
            // the next login reads the config again.
            if (TextUtils.isEmpty(clientId)) {
                XDLogger.i("[AuthorizationLogger] Google SignIn unexpected error");
                mCallback.signInFailed(LoginEntryType.GOOGLE, "no google client id");
                return;
            }
            // Requests email and an ID token for the client id, but only the ID token is passed
            // on.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(clientId)
                    .build();


            mGoogleSignInClient = GoogleSignIn.getClient(mFragment.getActivity(), gso);
        }
        // Signing out first keeps the picker from reusing the previously chosen account.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mFragment.startActivityForResult(signInIntent, SIGN_IN_GOOGLE_CODE);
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
        XDLogger.i("[AuthorizationLogger] Google SignIn Result:" + resultCode + "  " + requestCode);
        if (requestCode != SIGN_IN_GOOGLE_CODE) {
            return;
        }
        // The task built from the result intent is already complete, so its state can be read at
        // once without a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isCanceled()) {
            XDLogger.i("[AuthorizationLogger] Google SignIn Cancel");
            mCallback.signInCancel(LoginEntryType.GOOGLE);
            return;
        }
        if (task.getException() != null) {
            XDLogger.i("[AuthorizationLogger] Google SignIn Failed:" + task.getException().getMessage());
            // A message that begins with the SIGN_IN_CANCEL code, such as "12501: ...", is
            // reported as a cancel rather than a failure.
            if (task.getException().getMessage().startsWith(SIGN_IN_CANCEL)) {
                mCallback.signInCancel(LoginEntryType.GOOGLE);
                return;
            }
            mCallback.signInFailed(LoginEntryType.GOOGLE, task.getException().getMessage());
            return;
        }
        if (task.isSuccessful()) {
            XDLogger.i("[AuthorizationLogger] Google SignIn Success");
            // Only the ID token is sent, and the second token field is an empty string.
            // requireNonNull throws rather than pass a null result on.
            mCallback.signInSuccess(LoginEntryType.GOOGLE, new SignInToken(LoginEntryType.GOOGLE.getType(),
                    Objects.requireNonNull(task.getResult()).getIdToken(), ""));
        }
    }

    @Override
    public void release() {
        super.release();
        XDLogger.i("[AuthorizationLogger] Google SignIn Release");
        // Clearing the client makes the next login rebuild it, picking up any change in the client
        // id.
        mGoogleSignInClient = null;
    }
}
