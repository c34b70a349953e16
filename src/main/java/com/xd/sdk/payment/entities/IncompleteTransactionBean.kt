package com.xd.sdk.payment.entities

/**
 * A Google purchase started and not yet settled: kept by IncompleteTransactionManager until its
 * token has reached the server and the purchase is consumed.
 */
class IncompleteTransactionBean(orderInfo: LegacyOrderInfo?) {
    @JvmField var gameOrderId: String? = null
    @JvmField var productId: String? = null
    @JvmField var roleId: String? = null
    @JvmField var serverId: String? = null
    @JvmField var ext: String? = null
    @JvmField var orderType: Int = 0
    @JvmField var xdTradeNo: String? = null

    init {
        if (orderInfo != null) {
            gameOrderId = orderInfo.gameOrderId
            productId = orderInfo.productId
            roleId = orderInfo.roleId
            serverId = orderInfo.serverId
            ext = orderInfo.ext
            orderType = orderInfo.orderType
        }
    }

    fun setXdTradeNo(xdTradeNo: String?) {
        this.xdTradeNo = xdTradeNo
    }
}
