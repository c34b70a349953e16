package com.xd.sdk.payment.entities

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

/**
 * A Play product, from ProductDetails or from the older SkuDetails.
 */
class GoogleProductDetails private constructor(
    val productId: String,
    val name: String,
    val description: String,
    /** Null when the product has no one-time offer. */
    val googleOneTimePurchaseOfferDetails: GoogleOneTimePurchaseOfferDetails?
) {

    companion object {
        @JvmStatic
        fun newBuilder(productDetails: ProductDetails): Builder {
            val offer = productDetails.oneTimePurchaseOfferDetails
            return Builder(
                GoogleProductDetails(
                    productDetails.productId, productDetails.name, productDetails.description,
                    offer?.let {
                        GoogleOneTimePurchaseOfferDetails(it.formattedPrice, it.priceAmountMicros, it.priceCurrencyCode)
                    }
                )
            )
        }

        @JvmStatic
        fun newBuilder(skuDetails: SkuDetails): Builder {
            return Builder(
                GoogleProductDetails(
                    skuDetails.sku, skuDetails.title, skuDetails.description,
                    GoogleOneTimePurchaseOfferDetails(skuDetails.price, skuDetails.priceAmountMicros, skuDetails.priceCurrencyCode)
                )
            )
        }
    }

    class Builder internal constructor(private val details: GoogleProductDetails) {
        fun build(): GoogleProductDetails {
            return details
        }
    }

    data class GoogleOneTimePurchaseOfferDetails(
        val formattedPrice: String?,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String?
    )
}
