// Stand-in for the TapTap SDK v4 payment-limit answer (the maker's SDK).
package com.taptap.sdk.compliance.bean

class CheckPaymentResult(val status: Boolean, val description: String)
