package com.xd.sdk.payment.entities

/**
 * A product as the server's SKU queries answer it. salePrice is a decimal string such as "6.00".
 */
data class ProductSkuInfo(
    @JvmField val productSkuCode: String?,
    @JvmField val productSkuName: String?,
    @JvmField val salePrice: String?,
    @JvmField val currency: String?,
    @JvmField val displayPrice: String?,
    @JvmField val desc: String?
)
