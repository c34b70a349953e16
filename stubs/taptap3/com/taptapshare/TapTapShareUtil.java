// Stand-in for the TapTap SDK v3 share helpers (the maker's SDK): whether a TapTap client is
// installed on the device.
package com.taptapshare;

import android.content.Context;

import com.tds.common.utils.TapGameUtil;

public class TapTapShareUtil {
    public static boolean checkTapTapInstall(Context context) {
        return TapGameUtil.isTapTapInstalled(context);
    }
}
