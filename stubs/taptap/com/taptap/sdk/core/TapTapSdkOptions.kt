// Stand-in for the TapTap SDK v4 start options (the maker's SDK): the fields the wrapper passes.
package com.taptap.sdk.core

class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val regionType: Int,
    val gameVersion: String,
    val isEnableOAID: String,
    val isEnableLog: Boolean,
    val language: TapTapLanguage,
    val advertiserIDDeviceId: Boolean,
)
