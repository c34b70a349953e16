/*
 * Gives payment implementations one shared precheck that rejects a payment when no user is logged
 * in, or when the product id or server id is empty.
 */
package com.xd.sdk.payment.impl

import android.app.Activity

import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.core.base.XDResult
import com.xd.sdk.payment.api.XDGPaymentParams

abstract class BasePayment {

    /**
     * The checks run in this order, so a logged-out user gets the toast and the not-logged-in
     * failure even when the ids are empty too.
     */
    protected fun validatePayment(activity: Activity, paymentParams: XDGPaymentParams) : XDResult<Boolean> {
        // check user is login or not
        if (GlobalUserStore.currentXDUser == null) {
            ToastUtils.showShort(activity, Res.getStringValue(activity, "xdg_no_account_detected"))
            return XDResult.Failure(XDGError.notLoginError())
        }

        if (paymentParams.productId.isEmpty() || paymentParams.serverId.isEmpty()) {
            return XDResult.Failure(XDGError(60020, "productId or serverId can't be null or empty"))
        }

        return XDResult.Success(true)
    }

}
