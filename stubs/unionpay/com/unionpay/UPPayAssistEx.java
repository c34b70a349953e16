// Stand-in for the UnionPay SDK's UPPayAssistEx (the UPPay control, not served by any registry): startPay opens
// the control's pay screen (com.unionpay.uppay.PayActivity) for a result; the caller gets the outcome in
// onActivityResult, extra "pay_result" ("success", "fail" or "cancel").
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {
    public static final int REQUEST_PAY = 10;

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        if (!(context instanceof Activity)) return -1;
        Intent intent = new Intent(context, PayActivity.class)
                .putExtra(PayActivity.EXTRA_TN, orderInfo)
                .putExtra(PayActivity.EXTRA_MODE, mode);
        ((Activity) context).startActivityForResult(intent, REQUEST_PAY);
        return 0;
    }
}
