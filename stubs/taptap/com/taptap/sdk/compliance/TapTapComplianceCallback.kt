// Stand-in for the TapTap SDK v4 anti-addiction result callback (the maker's SDK).
package com.taptap.sdk.compliance

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}
