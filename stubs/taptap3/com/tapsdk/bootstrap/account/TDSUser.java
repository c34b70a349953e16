// Stand-in for the TapTap SDK v3 signed-in user (the maker's sign-in service): logging out drops
// the current TapTap token.
package com.tapsdk.bootstrap.account;

import com.taptap.sdk.AccessToken;

public class TDSUser {
    public static void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
