package com.xd.sdk.payment.entities

/**
 * The app schemes a web pay page may open through intent:// links.
 */
data class WebSchemesConfig(
    @JvmField val intentSchemes: List<String>?
)
