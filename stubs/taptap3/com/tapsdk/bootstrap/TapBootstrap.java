// Stand-in for the TapTap SDK v3 entry point (the maker's SDK, not served by a registry): keeps
// the config it is started with. There is no com.tds.common.TapCommon here, so TapSDKWrapper
// runs the v4 stand-in; this one is only compiled.
package com.tapsdk.bootstrap;

import android.content.Context;

import com.tds.common.entities.TapConfig;
import com.xd.sdk.common.utils.XDLogger;

public class TapBootstrap {
    static TapConfig config;

    public static void init(Context context, TapConfig tapConfig) {
        config = tapConfig;
        XDLogger.i("TapBootstrap stand-in started, client " + tapConfig.clientId + ", region " + tapConfig.regionType);
    }
}
