/*
 * Shows the CN scan-to-pay dialog: a QR code for the order's pay URL and the amount. It polls the
 * order status until the order succeeds, fails, is cancelled, or expires. Polling is a chain of
 * single delayed runs on the main handler. Each answer or error schedules the next run only while
 * the order is still pending and not expired, so at most one status request is in flight. The
 * finished flag is shared by every step and stops the chain. The callback fires once, through
 * finish().
 */
package com.xd.sdk.payment.ui.checkout.qr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.ui.BaseDialogFragment;
import com.xd.sdk.payment.R;
import com.xd.sdk.payment.entities.OrderStatusData;
import com.xd.sdk.payment.entities.ScanQRCodePayInfo;
import com.xd.sdk.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.utils.PaymentApiManager;
import com.xd.sdk.payment.utils.QRCodeUtils;
import com.xd.sdk.payment.wallet.LegacyPaymentResult;

import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 国内扫码支付：展示订单的支付二维码与金额，按 pollingTime（秒）轮询订单状态：
 * 0 成功、3 失败、4 取消即结束；订单过期（按服务端时间算）后停止轮询并提示过期。关闭或返回为用户取消。
 */
public class DialogCNScanQRCodePay extends BaseDialogFragment {
    public static final String TAG = "DialogCNScanQRCodePay";
    /**
     * Used when the server sends no positive polling interval.
     */
    private static final long DEFAULT_POLLING_MILLIS = 3000L;

    private ScanQRCodePayInfo payInfo;
    private XDGPurchaseEventParametersBean purchaseEventParametersBean;
    private LegacyPaymentCallback<Object> paymentCallback;
    /**
     * Bound to the main looper, so polls and their results run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so removeCallbacks can cancel exactly the pending poll.
     */
    private final Runnable pollTask = this::queryOrderStatus;
    private Disposable statusRequest;
    /** 订单过期的本地时刻（elapsedRealtime），0 为不过期 */
    private long expireAt;
    /**
     * Once set, no step polls or reports again. finish() and onDestroy both set it.
     */
    private boolean finished;
    private View qrCodeView;
    private View expiredTipsView;

    public static DialogCNScanQRCodePay newInstance(ScanQRCodePayInfo payInfo, XDGPurchaseEventParametersBean purchaseEventParametersBean,
                                                    LegacyPaymentCallback<Object> paymentCallback) {
        DialogCNScanQRCodePay dialog = new DialogCNScanQRCodePay();
        dialog.payInfo = payInfo;
        dialog.purchaseEventParametersBean = purchaseEventParametersBean;
        dialog.paymentCallback = paymentCallback;
        return dialog;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_cn_scan_qr_code_pay;
    }

    @Override
    public void initView(View view) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity) || payInfo == null) {
            return;
        }
        view.findViewById(R.id.iv_close).setOnClickListener(v -> cancel());
        ((TextView) view.findViewById(R.id.tv_open_scan_pay_title)).setText(Res.getStringValue(activity, scanTitle(payInfo.getPayType())));
        ((TextView) view.findViewById(R.id.tv_price)).setText(String.format(Locale.US, "¥%.2f", payInfo.getAmount()));
        // The code is drawn at 152 dp converted to pixels, as a square.
        int size = Res.dip2px(activity, 152F);
        Bitmap qrCode = QRCodeUtils.generateQRCode4CNPay(payInfo.getPayUrl(), size, size, 0);
        qrCodeView = view.findViewById(R.id.iv_pay_qr_code);
        ((ImageView) qrCodeView).setImageBitmap(qrCode);
        expiredTipsView = view.findViewById(R.id.ll_order_expired_tips);
        // The expired notice is built now but only shown later by onOrderPending.
        TextView expiredTips = new TextView(activity);
        expiredTips.setText(Res.getStringValue(activity, "xdg_scan_pay_order_expired"));
        ((android.view.ViewGroup) expiredTipsView).addView(expiredTips);

        // 服务端时间算出的剩余时间，换成本地时刻
        long now = payInfo.getNowTime() > 0 ? payInfo.getNowTime() : System.currentTimeMillis();
        // Prefers the server's clock so a wrong device clock does not move the deadline. The
        // remaining time is then anchored to elapsedRealtime, which ignores wall-clock changes.
        // For example, timeExpire 1,000,900,000 and nowTime 1,000,000,000 give 900,000 ms, so the
        // order expires 15 minutes from now. A negative remainder becomes 0, which means already
        // expired, not never.
        expireAt = payInfo.getTimeExpire() > 0 ? SystemClock.elapsedRealtime() + Math.max(0, payInfo.getTimeExpire() - now) : 0;
        // The first query runs only after one interval, not immediately.
        scheduleNextPoll();
    }

    /**
     * Returns a string resource key, not text. Any pay type other than Alipay or WeChatPay gets
     * the UnionPay title.
     */
    private static String scanTitle(String payType) {
        if ("Alipay".equals(payType)) return "xdg_scan_pay_title_alipay";
        if ("WeChatPay".equals(payType)) return "xdg_scan_pay_title_wechat";
        return "xdg_scan_pay_title_union_pay";
    }

    private void scheduleNextPoll() {
        // pollingTime is in seconds. For example, 5 becomes 5000 ms, while 0 or less falls back to
        // 3000 ms.
        long interval = payInfo.getPollingTime() > 0 ? payInfo.getPollingTime() * 1000L : DEFAULT_POLLING_MILLIS;
        handler.postDelayed(pollTask, interval);
    }

    private void queryOrderStatus() {
        if (finished) return;
        // Runs the request on the IO scheduler and handles the answer on the main thread. The
        // disposable is kept so onDestroy can cancel an answer that is still pending.
        statusRequest = PaymentApiManager.queryOrderStatus(payInfo.getTradeNo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderStatus, error -> {
                    // 查询失败不结束，继续轮询
                    XDLogger.w("query scan pay order status error: " + error.getMessage());
                    // A failed query counts as still pending, so polling goes on until the order
                    // expires.
                    onOrderPending();
                });
    }

    /**
     * Maps the server status to results: success to 60000, failure to 60001, cancel to 60010. Any
     * other status keeps polling.
     */
    private void onOrderStatus(OrderStatusData status) {
        if (finished) return;
        XDLogger.i("scan pay order " + payInfo.getTradeNo() + " status: " + status.getOrderStatus());
        if (status.isSuccess()) {
            finish(new LegacyPaymentResult(60000, null));
        } else if (status.isFailure()) {
            finish(new LegacyPaymentResult(60001, "支付失败"));
        } else if (status.isCancel()) {
            finish(new LegacyPaymentResult(60010, "用户取消"));
        } else {
            onOrderPending();
        }
    }

    private void onOrderPending() {
        if (finished) return;
        // An expired order hides the QR code and shows the notice but reports nothing. The dialog
        // stays until the user closes it, which reports 60010.
        if (expireAt > 0 && SystemClock.elapsedRealtime() >= expireAt) {
            // 订单已过期：不再轮询，提示过期
            qrCodeView.setVisibility(View.INVISIBLE);
            expiredTipsView.setVisibility(View.VISIBLE);
            return;
        }
        scheduleNextPoll();
    }

    /**
     * Setting finished first makes any later answer, cancel or back press do nothing. The pending
     * poll is removed before the callback runs.
     */
    private void finish(LegacyPaymentResult result) {
        if (finished) return;
        finished = true;
        handler.removeCallbacks(pollTask);
        dismissAllowingStateLoss();
        if (paymentCallback != null) {
            paymentCallback.onPaymentCallbackReal(result, purchaseEventParametersBean);
        }
    }

    /**
     * A user close after expiry is also reported as cancelled.
     */
    private void cancel() {
        finish(new LegacyPaymentResult(60010, "用户取消"));
    }

    @Override
    protected void onDialogBackPressed() {
        cancel();
    }

    @Override
    public void onDestroy() {
        // Stops the chain when the dialog goes away without finish(). No callback is sent in that
        // case.
        finished = true;
        handler.removeCallbacks(pollTask);
        if (statusRequest != null) statusRequest.dispose();
        super.onDestroy();
    }
}
