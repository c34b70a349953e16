package com.xd.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.xd.example.GameHost;
import com.xd.sdk.common.XDCommonCore;
import com.xd.sdk.common.XDGCommon;
import com.xd.sdk.common.data.model.InitParams;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.stub.server.BackendServer;

import java.util.concurrent.Callable;

/**
 * Inits the SDK in this test's app as the game does, against the process's backend stand-in (no
 * agreement screen). The SDK inits once a process, and Robolectric gives each test a new app: the
 * flag that says it is done is cleared first, so the modules set themselves up in this app.
 */
public final class SdkInit {
    public static synchronized BackendServer init(Activity activity) throws Exception {
        BackendServer backend = GameHost.startBackend(activity);
        TestGame.field(XDCommonCore.class, "initialized").set(XDCommonCore.Companion.getInstance(), false);
        boolean agreementUI = EnvHelper.isIsAgreementUIEnable();
        EnvHelper.setAgreementUIEnable(false);
        XDGCommon.initSDK(activity, new InitParams.Builder().setLanguage(2).build(), null);
        settle(() -> XDGCommon.isInitialized());
        EnvHelper.setAgreementUIEnable(agreementUI);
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
