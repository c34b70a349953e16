/*
 * Reports whether the device is online and which mobile generation it is on, and turns failed
 * Retrofit calls into the SDK's NetworkError or XDGError by reading the code, msg, detail and data
 * fields of the JSON error body. Callers first map a Throwable or Response to an error object,
 * then pass it to checkNetworkBlock or parseResponseErrorBody. When the code is 40040 and the data
 * map converts to NetBlockTips, a dialog is shown on the top activity and the continuation runs
 * from its button callbacks; otherwise the continuation runs at once. Parsed data objects become
 * nested maps of strings, numbers, booleans and arrays, and the object keeps no state between
 * calls.
 */
package com.xd.sdk.common.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.entities.NetBlockTips
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.widget.XDCommonDialog
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/**
 * 网络请求工具类
 */
object NetworkUtils {
    /**
     * 判断网络是否可用
     *
     * @param context 上下文
     *
     * @return 是否可用
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context reports true; only a missing ConnectivityManager or a missing or
        // unavailable active network reports false.
        if (context == null) return true
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val info = connectivityManager.activeNetworkInfo
        return info?.isAvailable ?: false
    }

    /**
     * 获取当前网络类型，2G、3G、4G、5G、unknown
     *
     * @param context 上下文
     */
    fun getNetworkType(context: Context): String {
        // 检查是否有 ACCESS_NETWORK_STATE 权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The ConnectivityManager queries below require this permission, so the method stops
            // before making them.
            return "unknown"
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "unknown"

        // 当前网络没有可识别的传输类型且未通过验证时，返回 unknown
        connectivityManager.activeNetwork?.let { network ->
            connectivityManager.getNetworkCapabilities(network)?.let { capabilities ->
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) &&
                    !capabilities.hasTransport(7) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    // Reached only when an active network has capabilities but none of the listed
                    // transports and is not validated; with no active network or no capabilities
                    // the check is skipped and the telephony lookup still runs.
                    return "unknown"
                }
            }
        }

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return "unknown"
        // The result comes from telephony data even when the active network is Wi-Fi or Ethernet,
        // so a device on Wi-Fi with a SIM can still report, for example, "4G".
        return matchMobileNetworkType(context, telephonyManager, connectivityManager)
    }

    /**
     * 根据不同的系统版本，判断获取手机卡网络类型
     */
    @Suppress("DEPRECATION")
    private fun matchMobileNetworkType(context: Context, telephonyManager: TelephonyManager, connectivityManager: ConnectivityManager): String {
        // 针对 Android 11+ 的 SIM 信息获取
        val networkType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later the data network type is read only with READ_PHONE_STATE or
            // carrier privileges; otherwise the deprecated networkType is tried, and any exception
            // it throws becomes NETWORK_TYPE_UNKNOWN.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ||
                telephonyManager.hasCarrierPrivileges()) {
                // 如果有 READ_PHONE_STATE 权限或具备运营商特权，使用 dataNetworkType
                telephonyManager.dataNetworkType
            } else {
                // 否则使用 networkType
                runCatching {
                    telephonyManager.networkType
                }.getOrDefault(TelephonyManager.NETWORK_TYPE_UNKNOWN)
            }
        } else {
            // Before Android 11 the deprecated networkType is used, again with exceptions mapped
            // to NETWORK_TYPE_UNKNOWN.
            runCatching {
                telephonyManager.networkType
            }.getOrDefault(TelephonyManager.NETWORK_TYPE_UNKNOWN)
        }

        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            // 降级获取网络类型
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android 11 and later an unknown type ends here, so the activeNetworkInfo
                // fallback is used only on older releases.
                return "unknown"
            }
            val networkInfo = connectivityManager.activeNetworkInfo
            // The subtype of the active network is mapped with the same table as below; with no
            // active network info the code falls through to the final when, which returns
            // "unknown" for NETWORK_TYPE_UNKNOWN.
            networkInfo?.subtype?.let {
                return when (it) {
                    TelephonyManager.NETWORK_TYPE_GPRS, //(2G)
                    TelephonyManager.NETWORK_TYPE_EDGE, // (2G)
                    TelephonyManager.NETWORK_TYPE_CDMA, // (2G)
                    TelephonyManager.NETWORK_TYPE_1xRTT, // (2G)
                    TelephonyManager.NETWORK_TYPE_IDEN -> "2G"

                    TelephonyManager.NETWORK_TYPE_UMTS, // (3G)
                    TelephonyManager.NETWORK_TYPE_EVDO_0, // (3G)
                    TelephonyManager.NETWORK_TYPE_EVDO_A, // (3G)
                    TelephonyManager.NETWORK_TYPE_HSDPA, // (3G)
                    TelephonyManager.NETWORK_TYPE_HSUPA, // (3G)
                    TelephonyManager.NETWORK_TYPE_HSPA, // (3G)
                    TelephonyManager.NETWORK_TYPE_EVDO_B, // (3G)
                    TelephonyManager.NETWORK_TYPE_EHRPD, // (3G)
                    TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"

                    TelephonyManager.NETWORK_TYPE_LTE, // (4G)
                    TelephonyManager.NETWORK_TYPE_IWLAN, // (4G)
                    19 -> "4G"

                    20 -> "5G"
                    else -> "unknown"
                }
            }
        }

        // 根据网络类型返回对应的网络类型
        return when (networkType) {
            // Example: NETWORK_TYPE_HSPAP yields "3G", NETWORK_TYPE_LTE yields "4G", the raw value
            // 20 yields "5G", and any value not listed, such as NETWORK_TYPE_UNKNOWN, yields
            // "unknown".
            TelephonyManager.NETWORK_TYPE_GPRS, //(2G)
            TelephonyManager.NETWORK_TYPE_EDGE, // (2G)
            TelephonyManager.NETWORK_TYPE_CDMA, // (2G)
            TelephonyManager.NETWORK_TYPE_1xRTT, // (2G)
            TelephonyManager.NETWORK_TYPE_IDEN -> "2G"

            TelephonyManager.NETWORK_TYPE_UMTS, // (3G)
            TelephonyManager.NETWORK_TYPE_EVDO_0, // (3G)
            TelephonyManager.NETWORK_TYPE_EVDO_A, // (3G)
            TelephonyManager.NETWORK_TYPE_HSDPA, // (3G)
            TelephonyManager.NETWORK_TYPE_HSUPA, // (3G)
            TelephonyManager.NETWORK_TYPE_HSPA, // (3G)
            TelephonyManager.NETWORK_TYPE_EVDO_B, // (3G)
            TelephonyManager.NETWORK_TYPE_EHRPD, // (3G)
            TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"

            TelephonyManager.NETWORK_TYPE_LTE, // (4G)
            TelephonyManager.NETWORK_TYPE_IWLAN, // (4G)
            19 -> "4G"

            20 -> "5G"
            else -> "unknown"
        }
    }

    /**
     * Parses the error body into an XDGError; for code 40040 with a data map that converts to
     * NetBlockTips, continueFunc waits for a dialog button callback, and the same error object is
     * passed either way.
     */
    fun parseResponseErrorBody(response: Response<*>?, continueFunc: (error: XDGError) -> Unit) {
        val error = convertErrorBody2XDGError(response)
        if (error.code == 40040) {
            error.errorDataMap?.let {
                // The map is serialized back to JSON and read as NetBlockTips; a null result falls
                // through to the direct call below.
                val netBlockTips = GsonUtils.json2Obj(GsonUtils.obj2Json(it), NetBlockTips::class.java)
                if (netBlockTips != null) {
                    showCommonBlockTipsDialog(netBlockTips) { continueFunc(error) }
                    // The early return keeps continueFunc from running twice, because the dialog
                    // path calls it instead.
                    return
                }
            }
        }
        continueFunc(error)
    }

    /**
     * HTTP errors keep their status code and parsed body; IOException maps to 1029 and any other
     * throwable to 1028, both carrying the throwable's message.
     */
    fun throwableMap2NetworkError(throwable: Throwable): NetworkError {
        return when (throwable) {
            is HttpException -> convertErrorBody2NetworkError(throwable.response())
            is IOException -> NetworkError(1029, 1029, throwable.message)
            else -> NetworkError(1028, 1028, throwable.message)
        }
    }

    fun convertErrorBody2NetworkError(response: Response<*>?): NetworkError {
        // Without a response the status code falls back to 1028, the same default as bizCode.
        var statusCode = response?.code() ?: 1028
        var bizCode = 1028
        // tipMsg starts as the localized retry string and also seeds bizMsg, so both stay set when
        // the body is missing or cannot be parsed.
        var tipMsg = Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
        var bizMsg: String? = tipMsg
        var errorData: Map<String, Any>? = null
        val responseBody = response?.errorBody()
        if (response != null && responseBody != null) {
            val jsonReader = GsonUtils.getGson().newJsonReader(responseBody.charStream())

            try {
                jsonReader?.let {
                    // A null parse result leaves every default in place.
                    val jsonObj = GsonUtils.getGson().fromJson<JsonObject>(it, JsonObject::class.java) ?: return@let
                    jsonObj["code"]?.let { bizCode = it.asInt }
                    // A JSON null msg keeps the retry string, and a detail string replaces tipMsg.
                    // For example, {"code":40040,"msg":null,"detail":"x"} gives bizCode 40040,
                    // bizMsg the retry string and tipMsg "x".
                    jsonObj["msg"]?.let { jsonElement -> bizMsg = if (jsonElement.isJsonNull) tipMsg else jsonElement.asString ?: tipMsg }
                    jsonObj["detail"]?.let { jsonElement -> jsonElement.asString?.let { detail -> tipMsg = detail } }

                    // 解析业务数据
                    jsonObj["data"]?.let { jsonElement ->
                        if (jsonElement.isJsonObject) {
                            errorData = parseErrorData(jsonElement.asJsonObject)
                        }
                    }
                }

            } catch (e: Exception) {
                // Parse failures are only logged; fields assigned before the failure keep their
                // parsed values and the rest keep their defaults.
                XDLogger.w("parseResponseBody error: $e")
            }
        }
        return NetworkError(statusCode, bizCode, bizMsg, tipMsg, errorData)
    }

    /**
     * Uses the same gate as parseResponseErrorBody, but keyed on the bizCode of an existing
     * NetworkError, and the continuation takes no argument.
     */
    fun checkNetworkBlock(networkError: NetworkError, continueFunc: () -> Unit) {
        if (networkError.bizCode == 40040) {
            networkError.errorDataMap?.let {
                val netBlockTips = GsonUtils.json2Obj(GsonUtils.obj2Json(it), NetBlockTips::class.java)
                if (netBlockTips != null) {
                    showCommonBlockTipsDialog(netBlockTips) { continueFunc() }
                    return
                }
            }
        }
        continueFunc()
    }

    private fun showCommonBlockTipsDialog(
        netBlockTips: NetBlockTips,
        continueFunc: () -> Unit
    ) {
        // Without a top activity there is no dialog, so the flow continues right away.
        val activity = LifeUtil.getTopActivity()
        if (activity != null) {
            // Both callbacks passed here call continueFunc, and the right-button one also returns
            // false. Missing texts become empty strings.
            XDCommonDialog.newInstance(
                netBlockTips.title ?: "",
                netBlockTips.content ?: "",
                true,
                "",
                netBlockTips.positiveButton ?: "",
                { continueFunc() },
                rightButtonClickFunc = {
                    continueFunc()
                    false
                },
            ).show(activity.fragmentManager, "XDCommonDialog")
        } else {
            continueFunc()
        }
    }

    /**
     * Unlike the NetworkError variant, only the body's code field sets the error code; the HTTP
     * status is never read, so a missing or unparsable body yields 1028.
     */
    private fun convertErrorBody2XDGError(response: Response<*>?): XDGError {
        var errorCode = 1028
        var tipMsg = Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
        var bizMsg = tipMsg
        var errorData: Map<String, Any>? = null
        val responseBody = response?.errorBody()
        if (response != null && responseBody != null) {
            val jsonReader = GsonUtils.getGson().newJsonReader(responseBody.charStream())

            try {
                GsonUtils.getGson().fromJson<JsonObject>(jsonReader, JsonObject::class.java)?.let {
                    it["code"]?.let { jsonElement -> errorCode = jsonElement.asInt }
                    it["msg"]?.let { jsonElement -> bizMsg = if (jsonElement.isJsonNull) tipMsg else jsonElement.asString ?: tipMsg }
                    it["detail"]?.let { jsonElement -> jsonElement.asString?.let { detail -> tipMsg = detail } }

                    // 解析业务数据
                    it["data"]?.let { jsonElement ->
                        if (jsonElement.isJsonObject) {
                            errorData = parseErrorData(jsonElement.asJsonObject)
                        }
                    }
                }
            } catch (e: Exception) {
                XDLogger.w("parseResponseBody error: $e")
            }
        }
        return XDGError(errorCode, bizMsg, tipMsg).apply {
            errorDataMap = errorData
        }
    }

    /**
     * Recursively converts a JSON object to a map. An empty object returns null, nested objects
     * become maps, non-empty arrays become arrays of parsed objects, and empty arrays are left
     * out. An exception logs a warning and returns null for this level, while the caller's level
     * keeps going.
     */
    private fun parseErrorData(jsonObject: JsonObject): Map<String, Any>? {
        try {
            val jsonElementSet = jsonObject.entrySet()
            if (jsonElementSet != null && jsonElementSet.isNotEmpty()) {
                val resultMap = HashMap<String, Any?>(jsonElementSet.size)
                for (item in jsonElementSet) {
                    val key = item.key
                    val value = item.value
                    if (value.isJsonObject) {
                        resultMap[key] = parseErrorData(value.asJsonObject)
                    } else if (value.isJsonArray) {
                        val jsonArray = value.asJsonArray
                        if (jsonArray != null && jsonArray.size() > 0) {
                            val objectArray = arrayOfNulls<Any>(jsonArray.size())
                            jsonArray.forEachIndexed { index, jsonElement ->
                                val jsonObj = jsonElement.asJsonObject
                                objectArray[index] = parseErrorData(jsonObj)
                            }
                            resultMap[key] = objectArray
                        }
                    } else if (value.isJsonPrimitive) {
                        resultMap[key] = parseJsonPrimitive(value.asJsonPrimitive)
                    } else {
                        // The remaining case is JSON null, stored as the JsonNull element itself
                        // rather than as Kotlin null.
                        resultMap[key] = value.asJsonNull
                    }
                }
                // The cast only changes the static type; values can still be null, for example
                // from an empty nested object.
                @Suppress("UNCHECKED_CAST")
                return resultMap as Map<String, Any>
            }
        } catch (e: Exception) {
            XDLogger.w("parse error data failed: $e")
        }
        return null
    }

    /**
     * Numbers come back as Gson's Number from asNumber, so callers should not assume Int or
     * Double.
     */
    private fun parseJsonPrimitive(jsonPrimitive: JsonPrimitive): Any? {
        return when {
            jsonPrimitive.isString -> jsonPrimitive.asString
            jsonPrimitive.isNumber -> jsonPrimitive.asNumber
            jsonPrimitive.isBoolean -> jsonPrimitive.asBoolean
            else -> null
        }
    }
}
