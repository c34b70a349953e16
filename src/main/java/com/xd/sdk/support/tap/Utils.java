package com.xd.sdk.support.tap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.xd.sdk.common.utils.DeviceUtils;
import com.xd.sdk.common.utils.NetworkUtils;

/**
 * Device and network figures for the support page.
 */
public class Utils {

    /**
     * 网络状态：0 无网络，1 Wi-Fi，2 移动网络，3 其他（以太网等）；大于 0 即已连接
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;
    public static final int NETWORK_OTHER = 3;

    @SuppressWarnings("deprecation")
    public static int getNetworkState(Context context) {
        if (context == null) {
            return NETWORK_NONE;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_MOBILE : NETWORK_OTHER;
    }

    /**
     * "NONE", "WIFI", the mobile generation ("4G", ...) or "OTHER".
     */
    public static String getNetworkStateString(Context context) {
        switch (getNetworkState(context)) {
            case NETWORK_WIFI:
                return "WIFI";
            case NETWORK_MOBILE:
                return NetworkUtils.INSTANCE.getNetworkType(context);
            case NETWORK_OTHER:
                return "OTHER";
            default:
                return "NONE";
        }
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getScreenResolution(Context context) {
        return DeviceUtils.getScreenResolution(context);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
