package com.xd.sdk.payment

import android.app.Activity

import com.xd.sdk.payment.api.XDGPaymentParams
import com.xd.sdk.payment.callback.PaymentResultCallback
import com.xd.sdk.payment.entities.XDGOrderInfo
import com.xd.sdk.payment.entities.XDGPendingPurchase
import com.xd.sdk.payment.entities.XDGProductInfo

/**
 * 支付功能接口
 */
interface IPaymentFeatures {

    /**
     * 查询商品信息
     * @param productIds 商品ID
     * @param callback 回调
     */
    fun queryWithProductIds(productIds: List<String>, callback: PaymentResultCallback<List<XDGProductInfo>>)

    /**
     * 发起支付
     * @param activity 当前Activity
     * @param paymentParams 支付参数
     * @param callback 回调
     */
    fun payWithParams(activity: Activity, paymentParams: XDGPaymentParams, callback: PaymentResultCallback<XDGOrderInfo>)

    /**
     * 查询未完成订单
     * @param callback 回调
     */
    fun queryPendingPurchases(callback: PaymentResultCallback<List<XDGPendingPurchase>>)

    /**
     * 处理未完成订单
     * @param activity 当前Activity
     * @param paymentParams 支付参数
     * @param callback 回调
     */
    fun handlePendingPurchase(activity: Activity, paymentParams: XDGPaymentParams, callback: PaymentResultCallback<Any>)

}
