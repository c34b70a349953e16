// Stand-in for the QQ Open SDK's Tencent entry class (com.tencent.tauth), the maker's, not served by a
// registry: only the privacy flag the SDK sets after the user agrees.
package com.tencent.tauth;

public class Tencent {
    private static volatile boolean permissionGranted;

    /** Whether the user has agreed to the privacy policy, so the SDK may read device data. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static boolean isPermissionGranted() {
        return permissionGranted;
    }
}
