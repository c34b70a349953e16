package com.xd.sdk.payment.exceptions

/**
 * A Play Billing call that answered [resultCode] (BillingClient.BillingResponseCode) instead of OK.
 */
class PayFlowException(val resultCode: Int, msg: String?) : Exception(msg)
