/*
 * Answers the getDeviceInfo bridge call with a flat string map of device and SDK parameters, or
 * with a Failed response when the SDK is not initialized. The map starts from the common header
 * parameters, built with the calibrated server time. It then gets locale, SDK language and fixed
 * version entries, and last the optional app id, client id, country code and region type.
 */
package com.xd.sdk.web.function

import android.os.LocaleList
import com.xd.sdk.common.XDGCommon
import com.xd.sdk.common.net.CommonParameterManager
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ServerTimeManager
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction

/**
 * 功能：获取设备信息
 */
class DeviceInfoWebFunction : IWebFunction {

    override fun getName() = "getDeviceInfo"

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name ${getName()} \n with data: $data ")
        if (XDGCommon.isInitialized().not()) {
            callbackFunction.callback(
                WebBridgeResponse.Failed(message = "sdk not initialized")
            )
            return
        }
        // If no arguments loader is set, an empty mutable map is used, so the later entries are
        // still filled in.
        val commonDataMap: MutableMap<String, String> = (CommonParameterManager.getInstance()
            .argumentsLoader
            ?.convertToHeadMap(ServerTimeManager.instance.getCalibrationTime())
            ?: mutableMapOf())

        commonDataMap["lang"] = getLangValue()
        commonDataMap["sdkLang"] = Res.lang
        commonDataMap["sdkVer"] = "7.3.3"
        commonDataMap["sdkVerCode"] = "7030030"

        // Blank app and client ids are skipped, so these keys appear only when the config holds
        // non-empty values.
        XDConfigManager.getInstance().xdConfig?.let {
            it.appId?.takeIf { the -> the.isEmpty().not() }
                ?.let { appId -> commonDataMap["appId"] = appId }
            it.clientId?.takeIf { the -> the.isEmpty().not() }
                ?.let { clientId -> commonDataMap["clientId"] = clientId }
        }
        EnvHelper.getTargetCountryOrRegion().takeIf { it?.isEmpty() == false }?.let {
            commonDataMap["countryCode"] = it // 环境国家
        }
        // regionType is written only for CN; otherwise the key is absent rather than set to
        // another value.
        if (XDConfigManager.getInstance().isRegionTypeCN) {
            commonDataMap["regionType"] = "CN" // 是否CN
        }
        callbackFunction.callback(
            WebBridgeResponse.Success(
                data = commonDataMap
            )
        )
    }

    /**
     * 获取系统语言，格式为 language_country
     */
    private fun getLangValue(): String {
        // Uses the first entry of the default locale list, so English in the United States gives
        // en_US.
        val locale = LocaleList.getDefault()[0]

        return "${locale.language}_${locale.country}"
    }
}
