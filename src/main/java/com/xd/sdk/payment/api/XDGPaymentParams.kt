/*
 * Payment request parameters are assembled by a Builder. Every field is turned into a non-null
 * string at build time. An order id is generated when none is given.
 */
package com.xd.sdk.payment.api

import java.util.UUID

/**
 * The constructor is private, so every instance comes from Builder.build(). That method always
 * passes all six values, so these defaults never decide the result.
 */
class XDGPaymentParams private constructor(
    val gameOrderId: String = "",
    val productId: String = "",
    val roleId: String = "",
    val serverId: String = "",
    val ext: String = "",
    val pendingPurchaseToken: String = ""
) {

    /**
     * The setters store nullable values and return the same builder. Null-to-empty conversion
     * happens only in build().
     */
    class Builder {
        private var gameOrderId: String? = null
        private var productId: String? = null
        private var productName: String? = null
        private var payAmount = 0.0
        private var roleId: String? = null
        private var serverId: String? = null
        private var ext: String? = null
        private var pendingPurchaseToken: String? = null

        fun setGameOrderId(orderId: String?): Builder {
            gameOrderId = orderId
            return this
        }

        fun setProductId(productId: String?): Builder {
            this.productId = productId
            return this
        }

        fun setProductName(productName: String?): Builder {
            this.productName = productName
            return this
        }

        fun setPayAmount(payAmount: Double): Builder {
            this.payAmount = payAmount
            return this
        }

        fun setRoleId(roleId: String?): Builder {
            this.roleId = roleId
            return this
        }

        fun setServerId(serverId: String?): Builder {
            this.serverId = serverId
            return this
        }

        fun setExt(ext: String?): Builder {
            this.ext = ext
            return this
        }

        fun setPendingPurchaseToken(pendingPurchaseToken: String?): Builder {
            this.pendingPurchaseToken = pendingPurchaseToken
            return this
        }

        fun build(): XDGPaymentParams {
            return XDGPaymentParams(
                run {
                    // A null or empty order id is replaced by a random UUID. For example,
                    // setGameOrderId("") gives a 36-character id like "xxxxxxxx-xxxx-…". Each
                    // build() call generates a different one.
                    if (gameOrderId.isNullOrEmpty()) {
                        return@run UUID.randomUUID().toString();
                    }
                    // The elvis operator is needed because a mutable property cannot be smart-cast
                    // after the null check above.
                    return@run gameOrderId ?: ""
                },
                productId ?: "",
                roleId ?: "",
                serverId ?: "",
                ext ?: "",
                pendingPurchaseToken ?: ""
            )
        }
    }

    companion object {
        /**
         * JvmStatic exposes newBuilder() as a static method for Java callers.
         */
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
