// Stand-in for the UnionPay SDK's logger (the UPPay control, not served by any registry).
package com.unionpay.utils;

import android.util.Log;

public class Logger2 {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
