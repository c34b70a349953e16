package com.xd.sdk.payment.callback;

import com.xd.sdk.payment.entities.IncompleteTransactionBean;
import com.xd.sdk.payment.entities.LegacyOrderInfo;
import com.xd.sdk.payment.wallet.LegacyPaymentResult;

/**
 * The caller's callback of a legacy payment flow, carrying the order it pays. A final result goes
 * through onPaymentCallbackReal: first the SDK's inner callback (loading, toast, trackers), then
 * the caller's onPaymentCallback. Early validation errors call onPaymentCallback directly.
 */
public abstract class LegacyPaymentCallback<T> {
    public LegacyOrderInfo originOrderInfo;
    public IncompleteTransactionBean currentIncompleteTransactionBean;
    private InnerCallback<T> innerCallback;

    public LegacyPaymentCallback() {
    }

    public LegacyPaymentCallback(LegacyOrderInfo originOrderInfo) {
        this.originOrderInfo = originOrderInfo;
    }

    public abstract void onPaymentCallback(LegacyPaymentResult result, T data);

    @SuppressWarnings("unchecked")
    public void onPaymentCallbackReal(LegacyPaymentResult result, Object ext) {
        if (innerCallback != null) {
            innerCallback.onPaymentCallback(result, (T) ext);
        }
        onPaymentCallback(result, (T) ext);
    }

    public void fillOrderInfo(LegacyOrderInfo orderInfo) {
        this.originOrderInfo = orderInfo;
    }

    public void setInnerCallBack(InnerCallback<T> innerCallback) {
        this.innerCallback = innerCallback;
    }

    public interface InnerCallback<T> {
        void onPaymentCallback(LegacyPaymentResult paymentResult, T ext);
    }
}
