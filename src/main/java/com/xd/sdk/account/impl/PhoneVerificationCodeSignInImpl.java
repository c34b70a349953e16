/*
 * Shows the phone verification-code dialog as a child of the task's fragment and leaves the
 * outcome to that dialog, which reports through the callback. Bind mode is used when the callback
 * is an AuthorizationSaveThirdTokenStub flagged for binding; every other case opens the login
 * flow.
 */
package com.xd.sdk.account.impl;

import android.app.Fragment;
import android.content.Intent;

import com.xd.sdk.account.base.AbstractSignInTask;
import com.xd.sdk.account.callback.AuthorizationCallback;
import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.sdk.account.ui.PhoneVerificationCodeSignInFragment;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.utils.XDLogger;

public class PhoneVerificationCodeSignInImpl extends AbstractSignInTask {
    public PhoneVerificationCodeSignInImpl(Fragment fragment, AuthorizationCallback callback) {
        super(fragment, callback);
    }

    @Override
    public void login() {
        super.login();
        XDLogger.i("[AuthorizationLogger] PhoneVerificationCode Sign In start");
        // Without a fragment attached to an activity the dialog cannot be shown, so error 60001 is
        // sent through onPhoneSignInResult with a null token and user.
        if (mFragment == null || mFragment.getActivity() == null) {
            XDLogger.e("PhoneVerificationCode Sign In error, fragment or it not attached an activity");
            if(mCallback != null) {
                mCallback.onPhoneSignInResult(null, null, new XDGError(60001, "PhoneVerificationCode Sign In error, fragment or it not attached an activity"));
            }
            return;
        }
        PhoneVerificationCodeSignInFragment phoneVerificationCodeSignInFragment = null;
        if(mCallback instanceof AuthorizationSaveThirdTokenStub) {
            AuthorizationSaveThirdTokenStub thirdPartStub = (AuthorizationSaveThirdTokenStub) mCallback;
            if(thirdPartStub.isAuthorization4Bind()) {
                phoneVerificationCodeSignInFragment = PhoneVerificationCodeSignInFragment.Companion.newBindProcessInstance(true,null, mCallback);
            }
        }

        // Covers both a plain AuthorizationCallback and a stub that is not in bind mode.
        if(phoneVerificationCodeSignInFragment == null) {
            phoneVerificationCodeSignInFragment = PhoneVerificationCodeSignInFragment.Companion.newLoginProcessInstance(mCallback);
        }

        if (!phoneVerificationCodeSignInFragment.isAdded()) {
            // It uses the child fragment manager, so the dialog's lifetime follows mFragment
            // rather than the activity.
            phoneVerificationCodeSignInFragment.show(mFragment.getChildFragmentManager(), "PhoneVerificationCodeSignInFragment");
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
