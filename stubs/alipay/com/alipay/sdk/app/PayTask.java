// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android). The registry serves the SDK, but
// its pay reaches its maker's servers (its log upload, its security gateway, its web cashier when the app is
// missing), which no run may reach. This one does what the SDK does with the Alipay app installed: it hands the
// order string to the app (the sandbox app in the sandbox environment) through the SDK's entrance screen and
// waits for the app's answer, which it gives back as the result map (resultStatus, memo, result). Without the
// app the order is not paid (4000). Alipay's payment service behind the app can't be had: an answer of paid (9000)
// comes back as not paid (4000), unless a test sets the service to pay. Call it off the main thread, as the SDK asks.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PayTask {
    static final String ONLINE_APP = "com.eg.android.AlipayGphone";
    static final String SANDBOX_APP = "com.eg.android.AlipayGphoneRC";
    /** The answer of the order in progress, handed over by the entrance screen. */
    static final BlockingQueue<Map<String, String>> answers = new LinkedBlockingQueue<>();
    /** Whether Alipay's payment service pays the orders the app answers paid; only a test sets it. */
    static volatile boolean servicePays;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        String app = EnvUtils.isSandBox() ? SANDBOX_APP : ONLINE_APP;
        try {
            activity.getPackageManager().getPackageInfo(app, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return result("4000", "Alipay (" + app + ") is not installed", "");
        }
        Intent intent = new Intent(activity, APayEntranceActivity.class)
                .putExtra(APayEntranceActivity.EXTRA_APP, app)
                .putExtra(APayEntranceActivity.EXTRA_ORDER, orderInfo);
        activity.runOnUiThread(() -> activity.startActivity(intent));
        try {
            return answers.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return result("6001", "interrupted", "");
        }
    }

    static Map<String, String> result(String status, String memo, String result) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", status);
        map.put("memo", memo);
        map.put("result", result);
        return map;
    }
}
