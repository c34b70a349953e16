/*
 * Package variants, each with a fixed label string in value.
 */
package com.xd.sdk.common.data.model

enum class PackageType(val value: String) {
    Normal("Android-Normal"),
    GooglePlay("Android-GooglePlay")
}
