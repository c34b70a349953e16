/*
 * Three nullable strings: a title, content text and a positive-button label.
 */
package com.xd.sdk.common.entities

data class NetBlockTips(
  val title: String?,
  val content: String?,
  val positiveButton: String?
)
