package com.xd.sdk.payment.wallet

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingFlowParams
import com.xd.sdk.payment.entities.GoogleProductDetails
import com.xd.sdk.payment.entities.GoogleProductWrapper
import com.xd.sdk.payment.entities.PayResult
import com.xd.sdk.payment.entities.PurchaseDetails
import com.xd.sdk.payment.entities.PurchasesResultWrapper
import com.xd.sdk.payment.models.ConsumePurchaseParams
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * Google Play Billing operations exposed as Rx streams. Every query and action returns a Single,
 * except connect, which returns a Flowable of the client. consumePurchase and acknowledgePurchase
 * take the order id together with the Play purchase token. acknowledgeOrConsumePurchase returns
 * nothing, so its outcome never reaches the caller through this interface.
 */
interface IBillingPay {

    /**
     * 连接 Google Play
     *
     * @return
     */
    fun connect(): Flowable<BillingClient>

    /**
     * 查询商品详情
     *
     * @param skuId
     * @return
     */
    fun queryWithProduct(skuId: String?): Single<GoogleProductDetails>

    /**
     * 查询商品详情列表
     *
     * @param skuIds
     * @return
     */
    fun queryWithProducts(skuIds: List<String>?): Single<GoogleProductWrapper>

    /**
     * 获取购买历史
     *
     * @return
     */
    fun queryPurchases(skuType: String?): Single<PurchasesResultWrapper>

    /**
     * 未消耗的商品
     *
     * @return
     */
    fun queryRestoredPurchases(): Single<List<PurchaseDetails>>

    /**
     * 拉取支付页面
     *
     * @param activity
     * @param params
     * @return
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Single<PayResult>

    /**
     * 消耗商品
     *
     * @param xdOrderId
     * @param purchaseToken
     * @return
     */
    fun consumePurchase(xdOrderId: String?, purchaseToken: String?): Single<String>

    /**
     * 核实订单
     *
     * @param xdOrderId
     * @param purchaseToken
     * @return
     */
    fun acknowledgePurchase(xdOrderId: String?, purchaseToken: String?): Single<String>

    /**
     * 消耗或核实订单
     *
     * @param consumePurchaseParams
     */
    fun acknowledgeOrConsumePurchase(consumePurchaseParams: ConsumePurchaseParams)

    /**
     * 获取 Google Play Billing 支付配置信息
     *
     * @return
     */
    fun getBillingConfig(): Single<BillingConfig>
}
