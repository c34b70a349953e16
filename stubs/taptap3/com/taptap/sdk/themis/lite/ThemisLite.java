// Stand-in for the TapTap SDK v3 device-id (Themis) service (the maker's service, which can't be
// reached): the tdid it answers is an id made on this device for this run; there is no gid data.
package com.taptap.sdk.themis.lite;

import java.util.UUID;

public class ThemisLite {
    private static final String TDID = UUID.randomUUID().toString();

    public static void InitThemis_v3(String clientId, ThemisLiteCallback callback, String extra, long timeout) {
        callback.tdidCallback(TDID);
    }
}
