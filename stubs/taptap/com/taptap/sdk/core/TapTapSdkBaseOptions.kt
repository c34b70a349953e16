// Stand-in for the TapTap SDK v4 module options type (the maker's SDK): what TapTapSdk.init takes
// after its own options.
package com.taptap.sdk.core

interface TapTapSdkBaseOptions
