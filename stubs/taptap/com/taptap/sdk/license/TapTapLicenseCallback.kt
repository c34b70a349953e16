// Stand-in for the TapTap SDK v4 licence result callback (the maker's SDK).
package com.taptap.sdk.license

interface TapTapLicenseCallback {
    fun onLicenseSuccess()
}
