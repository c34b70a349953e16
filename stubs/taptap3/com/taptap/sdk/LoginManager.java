// Stand-in for the TapTap SDK v3 sign-in settings (the maker's SDK): whether the player already
// agreed to sign in (the stand-in's sign-in has no confirm step to skip).
package com.taptap.sdk;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private boolean preApproved;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void setPreApproved(boolean preApproved) {
        this.preApproved = preApproved;
    }
}
