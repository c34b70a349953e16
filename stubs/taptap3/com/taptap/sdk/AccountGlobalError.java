// Stand-in for the TapTap SDK v3 sign-in error (the maker's SDK).
package com.taptap.sdk;

public class AccountGlobalError extends Exception {
    public AccountGlobalError(String message) {
        super(message);
    }
}
