/*
 * Reads a guest ID left by an earlier SDK from its own preferences file, so LifeUtil must already
 * hold the Application.
 */
package com.xd.sdk.common.utils;

/**
 * 旧版 SDK 保存的访客 ID，没有时返回 null
 */
public class OldSdkGuestIDHelper {
    private static final String OLD_SP_NAME = "tds_guest_id";
    private static final String OLD_KEY = "guest_id";

    public static String getOldGuestID() {
        return SP.getSP(OLD_SP_NAME).getString(OLD_KEY, null);
    }
}
