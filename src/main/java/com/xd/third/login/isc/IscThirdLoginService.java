/*
 * Exposes the third-party sign-in module through static methods tagged with IscService and
 * IscMethod string names. init hands the context to XDGThirdLogin, and each get*Impl builds a new
 * sign-in implementation for one provider from the caller's Fragment and token-save stub, caching
 * nothing between calls. isTwitterTokenActive forwards to TwitterApiHelper.
 */
package com.xd.third.login.isc;

import android.app.Fragment;
import android.content.Context;

import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.sdk.common.data.model.InitParams;
import com.xd.sdk.core.isc.IscMethod;
import com.xd.sdk.core.isc.IscService;
import com.xd.third.login.XDGThirdLogin;
import com.xd.third.login.impl.FacebookSignInImpl;
import com.xd.third.login.impl.GoogleSignImpl;
import com.xd.third.login.impl.LineSignInImpl;
import com.xd.third.login.impl.TwitterSignInImpl;
import com.xd.third.login.utils.TwitterApiHelper;

@IscService(value = "XDThirdLogin")
public class IscThirdLoginService {

    @IscMethod(value = "init")
    public static void init(Context mContext, InitParams initParams) {
        XDGThirdLogin.init(mContext);
    }

    @IscMethod(value = "getGoogleImpl")
    public static GoogleSignImpl getGoogleImpl(Fragment fragment, AuthorizationSaveThirdTokenStub stub) {
        // A fresh instance is made per call, so callers holding an older one keep their own.
        return new GoogleSignImpl(fragment, stub);
    }

    @IscMethod(value = "getFacebookImpl")
    public static FacebookSignInImpl getFacebookImpl(Fragment fragment, AuthorizationSaveThirdTokenStub stub) {
        return new FacebookSignInImpl(fragment, stub);
    }

    @IscMethod(value = "getLineImpl")
    public static LineSignInImpl getLineImpl(Fragment fragment, AuthorizationSaveThirdTokenStub stub) {
        return new LineSignInImpl(fragment, stub);
    }

    @IscMethod(value = "getTwitterImpl")
    public static TwitterSignInImpl getTwitterImpl(Fragment fragment, AuthorizationSaveThirdTokenStub stub) {
        return new TwitterSignInImpl(fragment, stub);
    }

    @IscMethod(value = "isTwitterTokenActive")
    public static boolean isTwitterTokenActive() {
        // Gives false when no unexpired session token exists, and true if the check itself throws.
        return TwitterApiHelper.isTwitterTokenActive();
    }
}
