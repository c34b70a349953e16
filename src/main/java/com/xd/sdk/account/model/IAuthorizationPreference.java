package com.xd.sdk.account.model;

import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.common.entities.LoginEntryType;

/**
 * Storage of the third-party sign-in tokens, one per login type, plus the last one saved.
 */
public interface IAuthorizationPreference {
    void saveToken(LoginEntryType type, SignInToken token);

    SignInToken getToken(int type);

    SignInToken getCurrentThirdToken();

    void clearToken(LoginEntryType type);

    void clearCurrentThirdToken();

    void clearToken();
}
