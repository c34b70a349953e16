package com.xd.sdk.account.base;

import android.content.Intent;

/**
 * One sign-in attempt run by a SignInFragment: login starts it, activity results are passed on,
 * release drops what it holds once the fragment goes away.
 */
public interface ISignInTask {
    void login();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void release();
}
