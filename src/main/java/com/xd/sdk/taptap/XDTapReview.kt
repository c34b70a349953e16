package com.xd.sdk.taptap

import com.taptap.sdk.review.TapTapReview

/**
 * On-demand capability reverse control package of [TapTapReview].
 */
@Suppress("unused")
object XDTapReview {
    /**
     * This method opens the user review page.
     */
    @JvmStatic
    fun openReview() {
        // Forwards directly, with no region check and no arguments.
        TapTapReview.openReview()
    }
}
