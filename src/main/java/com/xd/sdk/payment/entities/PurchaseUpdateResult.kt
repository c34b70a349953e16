package com.xd.sdk.payment.entities

import com.android.billingclient.api.Purchase

/**
 * 支付更新结果 / Purchase update result
 * 支付状态变更回调结果封装类 / Payment status update callback result wrapper class
 * 成功、失败和取消三种状态 / Success, failure and cancel statuses
 */
sealed class PurchaseUpdateResult(
    open val respCode: Int,  // 响应码 / Response code
    open val purchases: Purchase? // 支付数据 / Payment data
) {
    /**
     * 支付成功结果 / Payment success result
     */
    data class Success(
        override val respCode: Int,
        override val purchases: Purchase
    ) : PurchaseUpdateResult(respCode, purchases)
    
    /**
     * 支付失败结果 / Payment failure result
     */
    data class Failed(
        override val respCode: Int,
        val debugMsg: String  // 错误调试信息 / Debug message
    ) : PurchaseUpdateResult(respCode, null)
    
    /**
     * 支付取消结果 / Payment cancel result
     */
    data class Canceled(
        override val respCode: Int,
    ) : PurchaseUpdateResult(respCode, null)
}
