package com.xd.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.xd.example.GameHost;
import com.xd.sdk.common.XDGCommon;
import com.xd.sdk.common.data.model.InitParams;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.stub.server.BackendServer;

import java.util.concurrent.Callable;

/**
 * The SDK inits once a process, as in the game: the first caller inits it with its activity against
 * the backend stand-in (no agreement screen), later callers find it done.
 */
public final class InitOnce {
    public static synchronized BackendServer init(Activity activity) throws Exception {
        BackendServer backend = GameHost.startBackend(activity);
        if (!XDGCommon.isInitialized()) {
            boolean agreementUI = EnvHelper.isIsAgreementUIEnable();
            EnvHelper.setAgreementUIEnable(false);
            XDGCommon.initSDK(activity, new InitParams.Builder().setLanguage(2).build(), null);
            settle(() -> XDGCommon.isInitialized());
            EnvHelper.setAgreementUIEnable(agreementUI);
        }
        return backend;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static boolean settle(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.call();
    }
}
