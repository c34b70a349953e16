/*
 * Holds process-wide SDK environment settings: a debuggable check derived from the Application,
 * the name of the config asset, and two volatile values that other threads set and read.
 */
package com.xd.sdk.common.utils;

import android.content.pm.ApplicationInfo;

/**
 * SDK 运行环境设置
 */
public class EnvHelper {
    private static final String CONFIG_FILE_NAME = "XDConfig.json";
    /**
     * Null until setTargetCountryOrRegion is called.
     */
    private static volatile String targetCountryOrRegion;
    /**
     * True until setAgreementUIEnable changes it.
     */
    private static volatile boolean agreementUIEnable = true;

    /**
     * 调试日志开关：随应用的 debuggable 标记
     */
    public static boolean isLogDebuggable() {
        // False before LifeUtil holds an Application, so early calls behave as release.
        return LifeUtil.getApp() != null
                && (LifeUtil.getApp().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isReleaseEnv() {
        return !isLogDebuggable();
    }

    /**
     * assets 中的游戏配置文件名
     */
    public static String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    public static String getTargetCountryOrRegion() {
        return targetCountryOrRegion;
    }

    public static void setTargetCountryOrRegion(String countryOrRegion) {
        targetCountryOrRegion = countryOrRegion;
    }

    public static boolean isIsAgreementUIEnable() {
        return agreementUIEnable;
    }

    public static void setAgreementUIEnable(boolean enable) {
        agreementUIEnable = enable;
    }
}
