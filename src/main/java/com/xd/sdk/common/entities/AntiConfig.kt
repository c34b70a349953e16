/*
 * Feature switches and age-limit dialog text; every field has a default, so callers may omit any.
 */
package com.xd.sdk.common.entities

data class AntiConfig(
  val enable: Boolean = true,

  val showSwitchAccount: Boolean = true,

  val useAgeRange: Boolean = false,

  val ageLimitTitle: String = "",

  val ageLimitContent: String = "",

  val ageLimitConfirm: String = "",

  val purchaseCheck: Boolean = true
)
