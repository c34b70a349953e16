/*
 * An immutable, serializable set of order details is filled in step by step through a nested
 * Builder. Build() copies every builder field into a new instance. Changing the builder afterwards
 * never affects parameters that were already built.
 */
package com.xd.sdk.payment.api

import java.io.Serializable

/**
 * The constructor is private, so instances come only from Builder.build(). The init block copies
 * the builder's current values once.
 */
class PayDetailsParams private constructor(builder: Builder) : Serializable {
    val gameOrderId: String?
    val productId: String?
    val productName: String?
    val payAmount: Double
    val roleId: String?
    val serverId: String?
    val ext: String?

    init {
        gameOrderId = builder.gameOrderId
        productId = builder.productId
        productName = builder.productName
        payAmount = builder.payAmount
        roleId = builder.roleId
        serverId = builder.serverId
        ext = builder.ext
    }


    /**
     * Each setter changes this builder in place and returns it for chaining. Calling build() twice
     * gives two independent instances holding the same values.
     */
    class Builder {
        internal var gameOrderId: String? = null
        internal var productId: String? = null
        internal var productName: String? = null
        /**
         * If setPayAmount is never called, the built amount is 0.0. Unset string fields stay null.
         */
        internal var payAmount: Double = 0.0
        internal var roleId: String? = null
        internal var serverId: String? = null
        internal var ext: String? = null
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

        /**
         * No field is checked here. Null strings and any amount, including negative ones, pass
         * straight through.
         */
        fun build(): PayDetailsParams {
            return PayDetailsParams(this)
        }
    }

    companion object {
        /**
         * JvmStatic lets Java call PayDetailsParams.newBuilder() without going through Companion.
         */
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
