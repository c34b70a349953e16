// Stand-in for the TapTap SDK v3 regions (the maker's SDK). The stand-in signs in without a web
// page; its authorize URL is a loopback address, only used to find the sign-in cookies to clear.
package com.taptap.sdk;

public enum RegionType {
    CN;

    public String authorizeUrl() {
        return "http://127.0.0.1/oauth2/authorize";
    }
}
