package com.xd.sdk.taptap.bridge.review

import com.xd.sdk.core.enginebridge.IBridgeService
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod
import com.xd.sdk.core.enginebridge.annotation.BridgeService

/**
 * 桥接服务
 */
@BridgeService("XDGBridgeReview")
interface BridgeReview : IBridgeService {

    /**
     * 打开评论
     */
    @BridgeMethod("openReview")
    fun openReview()

}
