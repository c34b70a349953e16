// Placeholder for com.xd.sdk.payment.ui.CNWebPayDialogFragment (src/main/java/...) while CN web pay
// is left out of the build; it lets XDPaymentCore compile. It shows no page: once shown it answers
// payFailed(60030) and closes. Delete this folder and its pom.xml entry when CN payment (issue 11) comes into the build.
package com.xd.sdk.payment.ui;

import android.app.DialogFragment;
import android.os.Bundle;

public class CNWebPayDialogFragment extends DialogFragment {
    private WebPayCallback webPayCallback;

    public static CNWebPayDialogFragment newInstance(String title, String url) {
        return new CNWebPayDialogFragment();
    }

    public void setWebPayCallback(WebPayCallback payCallback) {
        webPayCallback = payCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (webPayCallback != null) {
            webPayCallback.payFailed(60030, "CN web pay is not in this build yet");
        }
        dismissAllowingStateLoss();
    }

    public interface WebPayCallback {
        void payCompleted();

        void payCancel();

        void payFailed(int errorCode, String msg);
    }
}
