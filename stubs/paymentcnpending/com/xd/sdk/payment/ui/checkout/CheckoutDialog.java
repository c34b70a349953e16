// Placeholder for com.xd.sdk.payment.ui.checkout.CheckoutDialog (the CN checkout, not written yet)
// while CN payment is left out of the build; it lets XDPaymentCore compile. It offers no channel:
// once shown it answers 60030 and closes. Delete this folder and its pom.xml entry when CN payment (issue 11) comes into the build.
package com.xd.sdk.payment.ui.checkout;

import android.app.DialogFragment;
import android.os.Bundle;

import com.xd.sdk.payment.api.PayDetailsParams;
import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.entities.ProductSkuInfo;
import com.xd.sdk.payment.wallet.LegacyPaymentResult;

public class CheckoutDialog extends DialogFragment {
    private LegacyPaymentCallback<Object> callback;

    public static CheckoutDialog newInstance(PayDetailsParams params, ProductSkuInfo productSkuInfo, LegacyPaymentCallback<Object> callback) {
        CheckoutDialog dialog = new CheckoutDialog();
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback != null) {
            callback.onPaymentCallbackReal(new LegacyPaymentResult(60030, "CN checkout is not in this build yet"), null);
        }
        dismissAllowingStateLoss();
    }
}
