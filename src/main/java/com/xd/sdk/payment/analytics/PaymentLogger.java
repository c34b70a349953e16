package com.xd.sdk.payment.analytics;

import android.content.pm.ResolveInfo;

import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.analytics.aliyun.CloudLogHelper;
import com.xd.sdk.core.analytics.aliyun.CloudLogProperties;

import java.util.UUID;

/**
 * Singleton that reports the steps of one payment to the cloud log under the tag "sdkpay".
 * paymentStart opens a new event_session_id; every later step of that payment, and the orders and
 * pages it creates (as their eventSessionId), carry the same id, with the trade numbers and the
 * channel the process has learnt so far.
 */
public class PaymentLogger {
    private static final PaymentLogger instance = new PaymentLogger();
    private static final String log_tag = "sdkpay";
    private String event_session_id = "";
    private String productId = "";
    private int paymentType = -1;
    private String tradeNo = "";
    private String bankTradeNo = "";
    private String payChannel = "";

    private PaymentLogger() {
    }

    public static PaymentLogger getInstance() {
        return instance;
    }

    public String getEvent_session_id() {
        return event_session_id;
    }

    /**
     * @param type 0 Google Play, 1 web pay, 2 CN native, 3 restore
     */
    public void paymentStart(String productId, int type) {
        event_session_id = UUID.randomUUID().toString();
        this.productId = productId == null ? "" : productId;
        paymentType = type;
        tradeNo = "";
        bankTradeNo = "";
        payChannel = "";
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("paymentStart call: " + event_session_id);
        }
        logEvent("sdkpay_start", properties());
    }

    public void paymentComplete() {
        logEvent("sdkpay_success", properties());
    }

    public void paymentFailed(String code, String msg) {
        logCode("sdkpay_failed", code, msg);
    }

    public void restoreStart() {
        logEvent("sdkpay_restore_start", properties());
    }

    public void restoreTip() {
        logEvent("sdkpay_restore_tip", properties());
    }

    public void setPaymentProcessTradeNo(String tradeNo) {
        this.tradeNo = tradeNo == null ? "" : tradeNo;
    }

    public void setPaymentProcessChooseChannel(String channel) {
        payChannel = channel == null ? "" : channel;
    }

    public void setPaymentProcessBankTradeNo(String bankTradeNo) {
        this.bankTradeNo = bankTradeNo == null ? "" : bankTradeNo;
    }

    public void createOrder() {
        logEvent("sdkpay_create_order", properties());
    }

    public void orderCreateSuccess() {
        logEvent("sdkpay_create_order_success", properties());
    }

    public void orderCreateFailed(String code, String msg) {
        logCode("sdkpay_create_order_failed", code, msg);
    }

    public void checkThird() {
        logEvent("sdkpay_check_third", properties());
    }

    public void openWeb() {
        logEvent("sdkpay_open_third_web", properties());
    }

    public void checkThirdFailed(String reason) {
        logCode("sdkpay_check_third_failed", "-1", reason);
    }

    public void callPaymentPage() {
        logEvent("sdkpay_call_payment_page", properties());
    }

    public void callCCTPageInfo(ResolveInfo resolveInfo) {
        CloudLogProperties logProperties = properties();
        logProperties.set("cct_package", resolveInfo == null || resolveInfo.activityInfo == null ? "" : resolveInfo.activityInfo.packageName);
        logEvent("sdkpay_cct_page_info", logProperties);
    }

    public void receivePurchaseToken() {
        logEvent("sdkpay_receive_purchase_token", properties());
    }

    public void uploadPurchaseToken(String productId, String orderId, String purchaseOrderId) {
        logEvent("sdkpay_upload_token", orderProperties(productId, orderId, purchaseOrderId));
    }

    public void uploadPurchaseTokenSuccess(String productId, String orderId, String purchaseOrderId) {
        logEvent("sdkpay_upload_token_success", orderProperties(productId, orderId, purchaseOrderId));
    }

    public void uploadPurchaseTokenFailed(String productId, String orderId, String purchaseOrderId, String code, String msg) {
        CloudLogProperties logProperties = orderProperties(productId, orderId, purchaseOrderId);
        logProperties.set("code", code == null ? "" : code);
        logProperties.set("reason", msg == null ? "" : msg);
        logEvent("sdkpay_upload_token_failed", logProperties);
    }

    public void startConsumePurchase(String productId, String orderId, String purchaseOrderId) {
        logEvent("sdkpay_consume", orderProperties(productId, orderId, purchaseOrderId));
    }

    public void consumePurchaseSuccess(String productId, String orderId, String purchaseOrderId) {
        logEvent("sdkpay_consume_success", orderProperties(productId, orderId, purchaseOrderId));
    }

    public void consumePurchaseFailed(String productId, String orderId, String purchaseOrderId, String msg) {
        CloudLogProperties logProperties = orderProperties(productId, orderId, purchaseOrderId);
        logProperties.set("reason", msg == null ? "" : msg);
        logEvent("sdkpay_consume_failed", logProperties);
    }

    public void receivedWebSchemeData(String url) {
        logWithReason("sdkpay_web_scheme_data", url);
    }

    public void cancelByCreateDirectly() {
        logEvent("sdkpay_web_cancel_create_directly", properties());
    }

    public void cancelByNoActivityException(String url) {
        logWithReason("sdkpay_web_cancel_no_activity", url);
    }

    public void refreshByReceivedBroadcast(String url) {
        logWithReason("sdkpay_web_refresh_by_broadcast", url);
    }

    public void webPaymentCancelByResume() {
        logEvent("sdkpay_web_cancel_by_resume", properties());
    }

    public void logWebCreateOrder(String orderId, String userId, String method) {
        logWebOrder("sdkpay_web_create_order", orderId, userId, method, null);
    }

    public void logWebOrderCreateSuccess(String orderId, String userId, String method) {
        logWebOrder("sdkpay_web_create_order_success", orderId, userId, method, null);
    }

    public void logWebOrderCreateFailed(String orderId, String userId, String error, String details) {
        logWebOrder("sdkpay_web_create_order_failed", orderId, userId, error, details);
    }

    private void logWebOrder(String eventName, String orderId, String userId, String method, String reason) {
        CloudLogProperties logProperties = properties();
        logProperties.set("web_order_id", orderId == null ? "" : orderId);
        logProperties.set("user_id", userId == null ? "" : userId);
        logProperties.set("pay_method", method == null ? "" : method);
        if (reason != null) {
            logProperties.set("reason", reason);
        }
        logEvent(eventName, logProperties);
    }

    private void logCode(String eventName, String code, String reason) {
        CloudLogProperties logProperties = properties();
        logProperties.set("code", code == null ? "" : code);
        logProperties.set("reason", reason == null ? "" : reason);
        logEvent(eventName, logProperties);
    }

    private void logWithReason(String eventName, String reason) {
        CloudLogProperties logProperties = properties();
        logProperties.set("reason", reason == null ? "" : reason);
        logEvent(eventName, logProperties);
    }

    private CloudLogProperties orderProperties(String productId, String orderId, String purchaseOrderId) {
        CloudLogProperties logProperties = properties();
        logProperties.set("product_id", productId == null ? "" : productId);
        logProperties.set("trade_no", orderId == null ? "" : orderId);
        logProperties.set("bank_trade_no", purchaseOrderId == null ? "" : purchaseOrderId);
        return logProperties;
    }

    private void logEvent(String eventName, CloudLogProperties logProperties) {
        logProperties.set("logid", event_session_id + eventName + System.currentTimeMillis());
        logProperties.set("name", eventName);
        CloudLogHelper.logEvent(logProperties);
        XDLogger.i("send log event : " + eventName);
    }

    private CloudLogProperties properties() {
        CloudLogProperties properties = new CloudLogProperties();
        properties.set("tag", log_tag);
        properties.set("event_session_id", event_session_id);
        properties.set("product_id", productId);
        properties.set("payment_type", paymentType);
        properties.set("trade_no", tradeNo);
        properties.set("bank_trade_no", bankTradeNo);
        properties.set("pay_channel", payChannel);
        return properties;
    }
}
