/*
 * Headless fragment that passes activity results to the current sign-in task and owns that task's
 * release. `start` posts the task's `login` to the main looper, so login runs after the current
 * call returns. `destroy`, also called from `onDestroy`, releases the task and clears the
 * reference.
 */
package com.xd.sdk.account.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.xd.sdk.account.base.ISignInLifecycle;
import com.xd.sdk.account.base.ISignInTask;

public class SignInFragment extends Fragment implements ISignInLifecycle {

    public static final String TAG = "XDG_SignInFragment";

    private ISignInTask mSignIn;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    public void updateSignInTask(ISignInTask signIn) {
        mSignIn = signIn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSignIn != null) {
            // The task sees the result before the base fragment handles it.
            mSignIn.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
    }

    @Override
    public void start() {
        if (mSignIn == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mSignIn != null) {
                    mSignIn.login();
                }
            }
        });
    }

    @Override
    public void destroy() {
        if (mSignIn != null) {
            mSignIn.release();
            // Clearing the field makes a repeated `destroy`, a later `start` or a later result a
            // no-op instead of touching a released task.
            mSignIn = null;
        }
    }

}
