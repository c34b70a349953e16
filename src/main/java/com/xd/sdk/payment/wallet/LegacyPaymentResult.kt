package com.xd.sdk.payment.wallet

/**
 * A legacy payment outcome: 60000 success, 60001 failure, 60002 not initialized, 60003 no user,
 * 60010 cancelled, 60020 bad params, 60030 unsupported, 60040 network or upload failure, 63002
 * processing, 63003 risk control.
 */
class LegacyPaymentResult(
    @JvmField val code: Int,
    @JvmField val debugMessage: String?
) {
    override fun toString(): String {
        return "LegacyPaymentResult{code=$code, debugMessage='$debugMessage'}"
    }
}
