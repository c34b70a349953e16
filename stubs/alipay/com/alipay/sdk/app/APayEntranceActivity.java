// Stand-in for the Alipay SDK's entrance screen (com.alipay.sdk:alipaysdk-android, see PayTask): it sends the
// order to the Alipay app for a result and hands the app's answer to the waiting PayTask. An answer without data
// (the player backed out of the app) is a cancel (6001); a paid one (9000) is not paid (4000) while Alipay's
// payment service does not pay (see PayTask).
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public class APayEntranceActivity extends Activity {
    static final String EXTRA_APP = "alipay_app";
    static final String EXTRA_ORDER = "alipay_order";
    private static final int REQUEST_PAY = 1010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent pay = new Intent("com.alipay.sdk.action.PAY")
                .setPackage(getIntent().getStringExtra(EXTRA_APP))
                .putExtra("order_info", getIntent().getStringExtra(EXTRA_ORDER));
        startActivityForResult(pay, REQUEST_PAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PAY) return;
        Bundle extras = data == null ? null : data.getExtras();
        Map<String, String> answer = extras == null || extras.get("resultStatus") == null
                ? PayTask.result("6001", "canceled", "")
                : PayTask.result(String.valueOf(extras.get("resultStatus")), text(extras.get("memo")), text(extras.get("result")));
        if ("9000".equals(answer.get("resultStatus")) && !PayTask.servicePays) answer = PayTask.result("4000", "the order was not paid", "");
        PayTask.answers.offer(answer);
        finish();
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
