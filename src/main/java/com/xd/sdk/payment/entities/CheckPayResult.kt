package com.xd.sdk.payment.entities

/**
 * The server's order: tradeNo is its number; payUrl, paymentEnvCode (1 sandbox), pollingTime and
 * timeExpire are for the CN channels.
 */
data class CheckPayResult(
    @JvmField val tradeNo: String,
    @JvmField val payUrl: String,
    @JvmField val paymentEnvCode: Int,
    @JvmField val pollingTime: Int,
    @JvmField val timeExpire: Long
)
