package com.xd.third.login;

import android.content.Context;

/**
 * Entry of the third-party login module: the ISC service "XDThirdLogin" starts it at module load.
 */
public class XDGThirdLogin {

    public static void init(Context context) {
        XDThirdLoginCore.getInstance().init(context);
    }
}
