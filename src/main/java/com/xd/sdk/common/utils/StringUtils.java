package com.xd.sdk.common.utils;

/**
 * Number parsing that answers 0 for a missing or malformed value.
 */
public class StringUtils {
    public static double toDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
