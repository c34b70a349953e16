/*
 * Builds a region record from the device's locale and default time zone, tagged with the type
 * "local".
 */
package com.xd.sdk.common.utils

import android.app.Activity
import com.xd.sdk.common.bean.XDGRegionInfo
import java.util.Locale
import java.util.TimeZone

/**
 * 由设备语言地区与时区推算的地区信息，IP 定位失败时使用
 */
object LocationUtils {
    private const val LOCATION_INFO_TYPE_LOCAL = "local"

    @JvmStatic
    fun getLocalLocationParam(activity: Activity): XDGRegionInfo {
        val locale = activity.resources.configuration.locales[0]
        // For a device set to ja_JP with the Asia/Tokyo zone, this gives "JP", null, "Asia/Tokyo"
        // and "local".
        return XDGRegionInfo(locale.country, null, TimeZone.getDefault().id, LOCATION_INFO_TYPE_LOCAL)
    }

    @JvmStatic
    fun getLocalLocationParamWithoutDeviceInfo(): XDGRegionInfo {
        // Reads the process default locale instead of an Activity's resources, so no Activity is
        // needed.
        return XDGRegionInfo(Locale.getDefault().country, null, TimeZone.getDefault().id, LOCATION_INFO_TYPE_LOCAL)
    }
}
