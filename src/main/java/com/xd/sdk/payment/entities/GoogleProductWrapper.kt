/*
 * Sealed wrapper that carries either a ProductDetails list or a SkuDetails list, so callers can
 * handle each kind with a when check.
 */
package com.xd.sdk.payment.entities

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

sealed class GoogleProductWrapper {

    data class ProductDetailsWrapper(val list: List<ProductDetails>) : GoogleProductWrapper()

    data class SkuDetailsWrapper(val list: List<SkuDetails>) : GoogleProductWrapper()

}
