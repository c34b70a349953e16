/*
 * Forwards the bridge's openReview call to a ReviewImpl that each instance creates for itself.
 */
package com.xd.sdk.taptap.bridge.review

/**
 * 桥接服务
 */
class BridgeReviewImpl : BridgeReview {
    /**
     * 实现类
     */
    private val _impl: Review = ReviewImpl()

    /**
     * 打开评论
     */
    override fun openReview() {
        _impl.openReview()
    }

}
