/*
 * Routes handler messages for a PayController into its static reporting methods. Errors and
 * delivered result bundles first cancel any queued timeout message, while a timeout reports an
 * error code and then runs the controller's timeout handling.
 */
package com.unionpay.payment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unionpay.UPSEInfoResp;
import com.unionpay.utils.Logger2;

final class MessageHandler implements Handler.Callback {
    final PayController controller;

    MessageHandler(PayController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        int what = msg.what;
        // 1 = error reported, 4 = timeout, 4000 = bundle delivered
        if (what == 1) {
            // Dropping the queued what=4 message stops a later timeout from reporting a second
            // error after this one.
            this.controller.handler.removeMessages(4);
            Logger2.log("uppay", "msg error");
            PayController.reportError(this.controller, msg.arg1, (String) msg.obj);
        } else if (what == 4) {
            Logger2.log("uppay", "timeout");
            PayController.reportError(this.controller, msg.arg1, UPSEInfoResp.ERROR_TIMEOUT);
            PayController.onTimeout(this.controller);
        } else if (what == 4000) {
            this.controller.handler.removeMessages(4);
            PayController.handleResult(this.controller, (Bundle) msg.obj);
        }
        // Returning false lets the Handler still run its own handleMessage after this callback.
        return false;
    }
}
