package com.xd.sdk.payment.entities

/**
 * The order a legacy payment flow works on. orderId starts as the refund trade number (or "") and
 * is replaced by the server's tradeNo once the order is created. orderType: 0 Google and new CN,
 * 1 repay, 3 legacy CN. promotion marks a purchase submitted without a billing flow (promo-code
 * exchange, restore).
 */
class LegacyOrderInfo(
    @JvmField var orderId: String?,
    @JvmField var productId: String?,
    @JvmField var roleId: String?,
    @JvmField var serverId: String?,
    @JvmField var ext: String?,
    @JvmField var orderType: Int,
    @JvmField var orderSource: Int,
    @JvmField var gameOrderId: String?,
    @JvmField var promotion: Boolean
) {
    override fun toString(): String {
        return "LegacyOrderInfo{orderId='$orderId', productId='$productId', roleId='$roleId'" +
                ", serverId='$serverId', ext='$ext', orderType=$orderType" +
                ", orderSource=$orderSource, gameOrderId='$gameOrderId', promotion=$promotion}"
    }
}
