// Stand-in for the TapTap SDK v4 review page (the maker's service, which can't be reached): there
// is no review page to open, which it logs.
package com.taptap.sdk.review

import com.xd.sdk.common.utils.XDLogger

object TapTapReview {
    fun openReview() {
        XDLogger.w("TapTapReview: no review page to open")
    }
}
