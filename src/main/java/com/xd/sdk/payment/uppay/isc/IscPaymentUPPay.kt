/*
 * Exposes UnionPayTaskImpl through the IscService/IscMethod annotations, typed as Any; each call
 * builds a new instance.
 */
package com.xd.sdk.payment.uppay.isc

import com.xd.sdk.core.isc.IscMethod
import com.xd.sdk.core.isc.IscService
import com.xd.sdk.payment.uppay.UnionPayTaskImpl

import kotlin.jvm.JvmStatic

@IscService("XDPaymentUPPay")
object IscPaymentUPPay {
    @JvmStatic
    @IscMethod("getUPPayTaskImpl")
    fun getUPPayTaskImpl(): Any {
        return UnionPayTaskImpl()
    }
}
