package com.xd.sdk.account.callback;

import com.xd.sdk.account.bean.BindStatusBean;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.entities.LoginEntryType;

/**
 * Outcome of one authorization: a third-party token, a failure or a cancel. Phone sign-in ends
 * with the user already resolved, and a phone bind or unbind with its bind status.
 */
public interface AuthorizationCallback {
    void signInStart();

    void signInSuccess(LoginEntryType loginType, SignInToken token);

    void signInFailed(LoginEntryType loginType, String message);

    void signInCancel(LoginEntryType loginType);

    void onPhoneSignInResult(SignInToken token, XDGUser user, XDGError error);

    void onPhoneBindStatusResult(BindStatusBean bindStatus, XDGError error);
}
