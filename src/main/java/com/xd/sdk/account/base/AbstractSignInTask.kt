package com.xd.sdk.account.base;

import android.app.Fragment;

import com.xd.sdk.account.callback.AuthorizationCallback;

/**
 * Base of the sign-in tasks that run inside a fragment (phone, and the third-party ones of the
 * login module). login reports the start to the callback; release drops the fragment and the
 * callback, so a late result of a released task goes nowhere.
 */
public abstract class AbstractSignInTask implements ISignInTask {
    protected Fragment mFragment;
    protected AuthorizationCallback mCallback;

    protected AbstractSignInTask(Fragment fragment, AuthorizationCallback callback) {
        this.mFragment = fragment;
        this.mCallback = callback;
    }

    @Override
    public void login() {
        if (mCallback != null) {
            mCallback.signInStart();
        }
    }

    @Override
    public void release() {
        mFragment = null;
        mCallback = null;
    }
}
