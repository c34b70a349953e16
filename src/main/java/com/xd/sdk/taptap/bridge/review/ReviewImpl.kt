/*
 * Opens the review page by calling XDTapReview directly, with no checks and no result.
 */
package com.xd.sdk.taptap.bridge.review

import com.xd.sdk.taptap.XDTapReview

/**
 * reviewImp
 */
class ReviewImpl : Review {
    /**
     * openReview 打开评论
     */
    override fun openReview() {
        XDTapReview.openReview()
    }

}
