// Stand-in for the TapTap SDK v3 sign-in (the maker's sign-in service, which can't be reached):
// with no TapTap client or page to sign in with, a sign-in makes a plain local token with the asked
// scopes for this device and answers on the main thread. When a phone sign-in is registered
// (TapPhoneLoginManager), the client is asked first and continues it.
package com.taptap.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

public class TapLoginHelper {
    private static final String KID = UUID.randomUUID().toString();
    private static TapLoginResultCallback callback;

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError accountGlobalError);
    }

    public static synchronized void registerLoginCallback(TapLoginResultCallback loginCallback) {
        callback = loginCallback;
    }

    public static synchronized void unregisterLoginCallback() {
        callback = null;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        if (!TapPhoneLoginManager.getInstance().askClient(permissions)) {
            signIn(permissions);
        }
    }

    static void signIn(String... permissions) {
        final TapLoginResultCallback answer;
        synchronized (TapLoginHelper.class) {
            answer = callback;
        }
        if (answer == null) return;
        AccessToken token = new AccessToken(KID, UUID.randomUUID().toString(),
                UUID.randomUUID().toString().replace("-", ""), new HashSet<>(Arrays.asList(permissions)));
        AccessToken.setCurrentAccessToken(token);
        post(() -> answer.onLoginSuccess(token));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
