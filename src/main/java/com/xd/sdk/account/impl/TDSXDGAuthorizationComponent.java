/*
 * An enum singleton that starts authorization tasks and stores their tokens. Each with() call
 * builds a new AuthorizationTask for the given activity or fragment, so no state passes between
 * tasks through this enum. Token storage goes to one preference implementation created on first
 * use and shared by every caller.
 */
package com.xd.sdk.account.impl;

import android.app.Activity;
import android.app.Fragment;

import com.xd.sdk.account.base.AuthorizationTask;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.account.model.AuthorizationPreferenceImpl;
import com.xd.sdk.account.model.IAuthorizationPreference;
import com.xd.sdk.common.entities.LoginEntryType;

public enum TDSXDGAuthorizationComponent implements IAuthorizationPreference {
    INSTANCE;

    private IAuthorizationPreference mPreference;

    /**
     * The sign-in presenter starts third-party and guest login through this overload.
     */
    public AuthorizationTask with(Activity activity) {
        return new AuthorizationTask(activity);
    }

    public AuthorizationTask with(Fragment fragment) {
        return new AuthorizationTask(fragment);
    }

    /**
     * Built on the first token call and then reused, so saves and reads go to the same store.
     */
    private IAuthorizationPreference getAuthorizationPreferenceImpl() {
        if(mPreference == null) {
            mPreference = new AuthorizationPreferenceImpl();
        }
        return mPreference;
    }

    @Override
    public void saveToken(LoginEntryType type, SignInToken token) {
        getAuthorizationPreferenceImpl().saveToken(type, token);
    }

    @Override
    public SignInToken getToken(int type) {
        return getAuthorizationPreferenceImpl().getToken(type);
    }

    @Override
    public SignInToken getCurrentThirdToken() {
        return getAuthorizationPreferenceImpl().getCurrentThirdToken();
    }

    @Override
    public void clearToken(LoginEntryType type) {
        getAuthorizationPreferenceImpl().clearToken(type);
    }

    @Override
    public void clearCurrentThirdToken() {
        getAuthorizationPreferenceImpl().clearCurrentThirdToken();
    }

    /**
     * The no-argument form works on all types, unlike the overload that takes a LoginEntryType.
     */
    @Override
    public void clearToken() {
        getAuthorizationPreferenceImpl().clearToken();
    }
}
