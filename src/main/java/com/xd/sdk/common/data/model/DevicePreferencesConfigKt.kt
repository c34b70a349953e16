/*
 * Push provider type strings, visible to Java as static members of DevicePreferencesConfigKt.
 */
@file:JvmName("DevicePreferencesConfigKt")

package com.xd.sdk.common.data.model

const val PUSH_TYPE_FIREBASE = "FIREBASE"
const val PUSH_TYPE_ALI = "ALI"
