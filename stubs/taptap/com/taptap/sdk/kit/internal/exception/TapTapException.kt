// Stand-in for the TapTap SDK v4 error type (the maker's SDK).
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String?) : Exception(message)
