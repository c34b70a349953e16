// Stand-in for the UnionPay SDK's pay screen (the UPPay control, not served by any registry): it runs a
// PayController for the transaction number and returns what it reports (extras "pay_result" and, on an
// error, "error"). Back cancels.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.payment.PayController;

public class PayActivity extends Activity {
    public static final String EXTRA_TN = "tn";
    public static final String EXTRA_MODE = "mode";
    private PayController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new PayController(this, getIntent().getStringExtra(EXTRA_TN), getIntent().getStringExtra(EXTRA_MODE));
        controller.start();
    }

    /** The control's outcome: this screen's result, then it closes. */
    public void finishWith(Bundle outcome) {
        if (isFinishing()) return;
        setResult(RESULT_OK, new Intent().putExtras(outcome));
        finish();
    }

    @Override
    public void onBackPressed() {
        Bundle outcome = new Bundle();
        outcome.putString("pay_result", "cancel");
        finishWith(outcome);
    }

    @Override
    protected void onDestroy() {
        controller.stop();
        super.onDestroy();
    }
}
