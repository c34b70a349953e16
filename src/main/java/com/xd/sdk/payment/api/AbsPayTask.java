package com.xd.sdk.payment.api;

import android.app.Activity;

import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.entities.XDGPurchaseEventParametersBean;

/**
 * A native pay channel (Alipay, WeChat Pay, UnionPay): pays a server order string through the
 * channel's SDK and reports on the callback.
 */
public abstract class AbsPayTask {
    private XDGPurchaseEventParametersBean purchaseEventParametersBean;

    public XDGPurchaseEventParametersBean getPurchaseEventParametersBean() {
        return purchaseEventParametersBean;
    }

    public void setPurchaseEventParametersBean(XDGPurchaseEventParametersBean purchaseEventParametersBean) {
        this.purchaseEventParametersBean = purchaseEventParametersBean;
    }

    public abstract String getPayChannelName();

    public abstract int getPayChannelType();

    public abstract void goRealPay(Activity activity, String orderInfoStr, LegacyPaymentCallback<Object> paymentCallback);
}
