// Stand-in for the UnionPay SDK's pay controller (the UPPay control, not served by any registry): it asks the
// UnionPay payment service to pay the transaction and hands the service's messages to its handler, whose
// callback is the SDK's MessageHandler (1 an error, 4 the timeout, 4000 the result). The service can't be
// had: it answers that the order is not paid ("fail"); only a test sets it to pay ("success").
package com.unionpay.payment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.unionpay.UPSEInfoResp;
import com.unionpay.utils.Logger2;
import com.unionpay.uppay.PayActivity;

public final class PayController {
    static final long TIMEOUT_MS = 60_000;
    /** Whether the payment service pays; only a test sets it. */
    static volatile boolean servicePays;

    final Handler handler;
    private final PayActivity screen;
    private final String tn;
    private final String mode;
    private boolean done;

    public PayController(PayActivity screen, String tn, String mode) {
        this.screen = screen;
        this.tn = tn;
        this.mode = mode;
        this.handler = new Handler(Looper.getMainLooper(), new MessageHandler(this));
    }

    public void start() {
        Logger2.log("uppay", "start pay, mode " + mode);
        handler.sendMessageDelayed(handler.obtainMessage(4, 0, 0), TIMEOUT_MS);
        if (tn == null || tn.isEmpty()) {
            handler.obtainMessage(1, 2, 0, "invalid transaction number").sendToTarget();
            return;
        }
        // the payment service's answer for this transaction
        Bundle result = new Bundle();
        result.putString("pay_result", servicePays ? "success" : "fail");
        handler.obtainMessage(4000, result).sendToTarget();
    }

    public void stop() {
        done = true;
        handler.removeCallbacksAndMessages(null);
    }

    static void reportError(PayController controller, int code, String message) {
        if (controller.done) return;
        Bundle outcome = new Bundle();
        outcome.putString("pay_result", "fail");
        outcome.putString("error", code + ": " + message);
        controller.screen.finishWith(outcome);
    }

    static void onTimeout(PayController controller) {
        controller.stop();
    }

    static void handleResult(PayController controller, Bundle result) {
        if (controller.done) return;
        controller.done = true;
        controller.screen.finishWith(result);
    }
}
