/*
 * Maps orderStatus 0 to success, 3 to failure and 4 to cancel, and any other value to none of
 * these.
 */
package com.xd.sdk.payment.entities

data class OrderStatusData(
    val orderStatus: Int
) {
    fun isSuccess(): Boolean = 0 == orderStatus

    fun isFailure(): Boolean = 3 == orderStatus

    fun isCancel(): Boolean = 4 == orderStatus
}
