/*
 * Routes xd.web.dispatcher URIs with path /thirdPartyPayment into the custom-tab activity. It logs
 * the full URI and passes it on as the launch URL. buildSchemeUri builds a URI from the same host
 * and SCHEME_PATH, so links it makes pass canHandle.
 */
package com.xd.sdk.payment.scheme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.xd.sdk.common.ui.WebFuncCustomTabActivity
import com.xd.sdk.core.scheme.SchemeDispatcher
import com.xd.sdk.core.scheme.SchemeHandler
import com.xd.sdk.core.scheme.SchemeResult
import com.xd.sdk.payment.analytics.PaymentLogger

/**
 * 处理 xd.web.dispatcher 的 /thirdPartyPayment 跳转
 */
class ThirdPartyPaymentSchemeHandler : SchemeHandler {

    override fun canHandle(uri: Uri): Boolean {
        val host = uri.host
        val path = uri.path
        // Host and path must match exactly, while scheme and query are not checked, so
        // "<scheme>://xd.web.dispatcher/thirdPartyPayment?a=1" is accepted.
        return host == "xd.web.dispatcher" && path == SCHEME_PATH
    }

    override fun handle(activity: Activity, uri: Uri): SchemeResult {
        val redirectUrl = uri.toString()
        PaymentLogger.getInstance().receivedWebSchemeData(
            redirectUrl
        )

        val intent = Intent(activity, WebFuncCustomTabActivity::class.java)
        intent.action = "WebFuncCustomTabActivity.action_cctRedirect"
        intent.putExtra("extra_launch_url", redirectUrl)
        // If that activity is already on the stack, activities above it are cleared and the
        // existing instance gets this intent instead of a new one starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
        // Reports success once startActivity returns; an exception from it propagates.
        return SchemeResult.Success()
    }

    companion object {
        private const val SCHEME_PATH = "/thirdPartyPayment"

        /**
         * 构建第三方支付跳转的 scheme URI
         * @return scheme URI，格式：<commonScheme>://xd.web.dispatcher/thirdPartyPayment
         */
        fun buildSchemeUri(): String {
            return Uri.Builder()
                .scheme(SchemeDispatcher.getCommonScheme())
                .authority("xd.web.dispatcher")
                .path(SCHEME_PATH)
                .toString()
        }
    }
}
