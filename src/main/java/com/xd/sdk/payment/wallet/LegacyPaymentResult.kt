package com.xd.sdk.payment.wallet;

/**
 * A legacy payment outcome: 60000 success, 60001 failure, 60002 not initialized, 60003 no user,
 * 60010 cancelled, 60020 bad params, 60030 unsupported, 60040 network or upload failure, 63002
 * processing, 63003 risk control.
 */
public class LegacyPaymentResult {
    public final int code;
    public final String debugMessage;

    public LegacyPaymentResult(int code, String debugMessage) {
        this.code = code;
        this.debugMessage = debugMessage;
    }

    @Override
    public String toString() {
        return "LegacyPaymentResult{code=" + code + ", debugMessage='" + debugMessage + "'}";
    }
}
