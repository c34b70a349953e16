// Stand-in for the TapTap SDK v4 anti-addiction options (the maker's SDK).
package com.taptap.sdk.compliance.option

import com.taptap.sdk.core.TapTapSdkBaseOptions

class TapTapComplianceOptions(
    val showSwitchAccount: Boolean,
    val useAgeRange: Boolean,
) : TapTapSdkBaseOptions
