package com.xd.third.login;

import android.content.Context;

/**
 * The third-party login module's setup, done once when the module is loaded.
 */
abstract class AbsThirdLoginLib {

    public abstract void init(Context context);
}
