// Stand-in for the TapTap SDK v4 update callback (the maker's SDK).
package com.taptap.sdk.update

interface TapTapUpdateCallback {
    fun onCancel()
}
