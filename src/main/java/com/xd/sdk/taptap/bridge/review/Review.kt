package com.xd.sdk.taptap.bridge.review

/**
 * 评论
 */
interface Review {
    /**
     * 打开评论
     */
    fun openReview()
}
