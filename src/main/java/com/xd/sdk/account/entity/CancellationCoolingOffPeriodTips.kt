/*
 * Nullable title, content and button texts, compared by value as a data class.
 */
package com.xd.sdk.account.entity

data class CancellationCoolingOffPeriodTips(
    val title: String?,
    val content: String?,
    val negativeButton: String?,
    val positiveButton: String?,
)
