/*
 * Starts a WeChat payment from an order string and reports the outcome through
 * LegacyPaymentCallback. goRealPay checks the app id and the order string. It then resets and
 * registers a listener on the WX_BROAD_CAST_NAME channel before sending the PayReq, so the result
 * that WXPayEntryActivity.onResp broadcasts later is caught and mapped to a result code. The
 * IWXAPI is created and registered once per task instance and then reused. parseOrderInfoStr turns
 * the URL-encoded key=value string into a PayReq.
 */
package com.xd.sdk.payment.impl.wechatpay

import android.app.Activity

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.payment.api.AbsPayTask
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.wallet.LegacyPaymentResult

import java.net.URLDecoder

class WechatPayTaskImpl : AbsPayTask() {

    // 微信支付API网关
    private var wxApi: IWXAPI? = null

    override fun getPayChannelType(): Int {
        return 3
    }

    override fun getPayChannelName(): String {
        return "WeChatPay"
    }

    override fun goRealPay(
        activity: Activity,
        orderInfoStr: String?,
        paymentCallback: LegacyPaymentCallback<Any?>?
    ) {
        val xdConfig = XDConfigManager.getInstance().xdConfig
        val appId = xdConfig?.weChatConfig?.appId
        // The config and order checks report their failures synchronously, before any listener is
        // registered or any request is sent.
        if (appId.isNullOrEmpty()) {
            paymentCallback?.onPaymentCallbackReal(
                LegacyPaymentResult(
                    60020,
                    "the wx_app_id is null or empty, please check your XDConfig.json file"
                ), purchaseEventParametersBean
            )
            return
        }
        if (orderInfoStr.isNullOrEmpty()) {
            paymentCallback?.onPaymentCallbackReal(
                LegacyPaymentResult(
                    60001,
                    "made a exception while start WechatPay, the orderInfoStr is null or empty"
                ), purchaseEventParametersBean
            )
            return
        }
        val broadCastManager = SimpleLocalBroadcastManager.getBroadCastManager(
            WXPayEntryActivity.WX_BROAD_CAST_NAME
        )
        // Runs before registerReceiver, so the listener added next handles this payment's result.
        broadCastManager.unRegisterReceiver()
        broadCastManager.registerReceiver { resultAction, resConfigMap ->
            val msg: String? = try {
                resConfigMap["msg"] as? String
            } catch (e: Exception) {
                XDLogger.e(e.message)
                ""
            }
            // Success reports 60000 with no message and cancel reports 60010; every other action,
            // including RESULT_ACTION_FAILED, reports 60001 with the broadcast message.
            when (resultAction) {
                WXPayEntryActivity.RESULT_ACTION_SUCCESS -> {
                    paymentCallback?.onPaymentCallbackReal(
                        LegacyPaymentResult(
                            60000, null
                        ), purchaseEventParametersBean
                    )
                }

                WXPayEntryActivity.RESULT_ACTION_CANCEL -> {
                    paymentCallback?.onPaymentCallbackReal(
                        LegacyPaymentResult(
                            60010,
                            "user cancel"
                        ), purchaseEventParametersBean
                    )
                }
                else -> {
                    paymentCallback?.onPaymentCallbackReal(
                        LegacyPaymentResult(
                            60001, msg
                        ), purchaseEventParametersBean
                    )
                }
            }
        }
        try {
            // Creation and registration sit inside the try, so any exception they throw is
            // reported as 60001 with its message.
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(activity, appId, true)
                wxApi?.registerApp(appId)
            }
            // Only an explicit false counts as not installed; a null wxApi makes sendReq below
            // yield null, which the != true check reports as a failed send.
            if (wxApi != null && wxApi?.isWXAppInstalled == false) {
                paymentCallback?.onPaymentCallbackReal(
                    LegacyPaymentResult(60001, "WeChat not installed"),
                    purchaseEventParametersBean
                )
                return
            }
            // True only means the request was sent; the payment result arrives later through the
            // listener, so nothing is reported here on success.
            if (wxApi?.sendReq(parseOrderInfoStr(orderInfoStr)) != true) {
                paymentCallback?.onPaymentCallbackReal(
                    LegacyPaymentResult(
                        60001,
                        "WechatPay send request return false"
                    ), purchaseEventParametersBean
                )
            }
        } catch (e: Throwable) {
            XDLogger.e("wxApi sendReq fail: ${e.message}")
            paymentCallback?.onPaymentCallbackReal(
                LegacyPaymentResult(60001, e.message),
                purchaseEventParametersBean
            )
        }
    }

    /**
     * 微信订单信息generate
     *
     * @param orderInfoStr orderInfoStr
     */
    private fun parseOrderInfoStr(orderInfoStr: String): PayReq {
        val req = PayReq()
        val paramsMap = HashMap<String, String>()
        // Example: "appid=a&noncestr=x%3Dy" gives appid → a and noncestr → x=y. An item without
        // '=' throws on keyValue[1] and is logged and skipped; a repeated key keeps its last
        // value.
        val orderInfoStrArray = orderInfoStr.split("&")
        for (item in orderInfoStrArray) {
            try {
                val keyValue = item.split("=")
                val key = URLDecoder.decode(keyValue[0], "UTF-8")
                val value = URLDecoder.decode(keyValue[1], "UTF-8")
                paramsMap[key] = value
            } catch (e: Exception) {
                XDLogger.e("parseOrderInfoStr error: ${e.message}")
            }
        }
        try {
            // Keys must match exactly and in lower case; a missing key leaves that field null, and
            // the request is still returned.
            req.appId = paramsMap["appid"]
            req.partnerId = paramsMap["partnerid"]
            req.prepayId = paramsMap["prepayid"]
            req.packageValue = paramsMap["package"]
            req.nonceStr = paramsMap["noncestr"]
            req.timeStamp = paramsMap["timestamp"]
            req.sign = paramsMap["sign"]
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("payreq params: appId=${req.appId}, partnerId=${req.partnerId}, prepayId=${req.prepayId}, packageValue=${req.packageValue}, nonceStr=${req.nonceStr}, timeStamp=${req.timeStamp}, sign=${req.sign}")
            }
        } catch (e: Exception) {
            XDLogger.e("parseOrderInfoStr generate request error: ${e.message}")
        }
        return req
    }
}
