/*
 * Per-channel entry with a recommend flag, an integer weight and a channel type.
 */
package com.xd.sdk.common.entities

data class PaymentMethodConfig(
  val isRecommend: Boolean,
  val weight: Int,
  val channelType: Int,
)
