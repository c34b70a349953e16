// Stand-in for the TapTap SDK v3 device-id (Themis) callback (the maker's SDK).
package com.taptap.sdk.themis.lite;

public interface ThemisLiteCallback {
    void tdidCallback(String tdid);

    void gidDataCallback(String gidData);
}
