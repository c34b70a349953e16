/*
 * Declares the payment operations the SDK exposes: setup with an Activity, product lookup,
 * purchase launch through several entry points, restoring unfinished purchases and checking refund
 * status. Every operation is asynchronous in shape: it returns nothing and delivers its outcome
 * through a LegacyPaymentCallback typed to the expected result, such as a product list, a
 * transaction list or a plain Object. The static getInstance hands callers the single concrete
 * implementation from XDPaymentCore, so code in this package talks to that object only through
 * this contract.
 */
package com.xd.sdk.payment;

import android.app.Activity;

import com.xd.sdk.payment.api.PayDetailsParams;
import com.xd.sdk.payment.api.XDGPaymentParams;
import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.entities.GoogleProductDetails;
import com.xd.sdk.payment.entities.ProductSkuInfo;
import com.xd.sdk.payment.entities.XDGTransactionInfo;

import java.util.List;

/**
 * Package-private, so only classes in com.xd.sdk.payment can name this type; outside code reaches
 * payment features through other public classes.
 */
abstract class AbsPaymentLib {

    /**
     * Delegates to XDPaymentCore.getInstance(); because the declared return type is AbsPaymentLib,
     * that object must be an implementation of this class, and every caller shares whatever
     * instance it hands back.
     */
    public static AbsPaymentLib getInstance(){
        return XDPaymentCore.getInstance();
    };

    /**
     * 初始化支付库
     *
     * @param activity Current Activity
     */
    public abstract void init(Activity activity);


    /**
     * 查询商品列表
     *
     * @param ids               商品id列表
     * @param queryProdListener 查询商品返回监听器
     */
    public abstract void queryWithProductIds(List<String> ids, LegacyPaymentCallback<List<GoogleProductDetails>> queryProdListener);

    /**
     * 查询所有补单
     *
     * @param queryRestoredListener 查询结果回调
     */
    public abstract void queryRestoredPurchases(LegacyPaymentCallback<List<XDGTransactionInfo>> queryRestoredListener);

    /**
     * 发起支付
     *
     * @param activity      Current activity
     * @param paymentParams 支付参数封装
     */
    public abstract void initiatePayment(Activity activity, XDGPaymentParams paymentParams, LegacyPaymentCallback<Object> callback);


    /**
     * 补单
     *
     * @param transactionInfo 购买凭证
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public abstract void restorePurchase(XDGTransactionInfo transactionInfo, String transactionId, String orderId, String currencySymbol, String currencyAmount, String currencyCode, LegacyPaymentCallback<Object> listener);


    /**
     *  检查ios订单退款状态
     */
    public abstract void checkRefundStatus(LegacyPaymentCallback<Object> listener);

    /**
     * 检查退款状态并展示提示
     */
    public abstract void checkRefundStatusWithUI(LegacyPaymentCallback<Object> listener);

    /**
     * Kept apart from queryWithProductIds: both take a list of product ids, but this one reports
     * ProductSkuInfo entries, while the other reports GoogleProductDetails.
     */
    public abstract void queryProductList(List<String> productIds, LegacyPaymentCallback<List<ProductSkuInfo>> queryResultListener);

    /**
     * 拉起商品支付
     *
     * @param prodName            商品名称
     * @param prodDescription     商品描述
     * @param serverId            区服id
     * @param roleId              角色id
     * @param extra               透传数据
     * @param legacyPaymentCallback 结果回调
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public abstract void payWithProduct(String prodName, String prodDescription,String serverId, String roleId, String extra, LegacyPaymentCallback<Object> legacyPaymentCallback);

    /**
     * 拉起支付，用户选择的支付渠道在web页完成
     *
     * @param serverId 服务器id
     * @param roleId  角色id
     * @param legacyPaymentCallback  支付结果回调
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public abstract void payWithWeb(String gameOrderId, String productId, String productName, double productPrice, String roleId, String serverId, String extras, LegacyPaymentCallback<Object> legacyPaymentCallback);

    /**
     * 拉起支付
     */
    public abstract void pay(PayDetailsParams params, LegacyPaymentCallback<Object> legacyPaymentCallback);


    /**
     * 拉起对应渠道分支
     */
    public abstract void pay(String channel, PayDetailsParams params, LegacyPaymentCallback<Object> legacyPaymentCallback);
}
