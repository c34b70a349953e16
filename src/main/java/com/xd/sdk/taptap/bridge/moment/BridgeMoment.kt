/*
 * Declares the moment operations as a bridge service under the names in its annotations. Only the
 * callback from setCallback carries results back. Some bridge parameter names differ from the
 * Kotlin ones: the scene id, the title and the metadata JSON are bound to "openScene",
 * "closeWithTitle" and "publish".
 */
package com.xd.sdk.taptap.bridge.moment

import com.xd.sdk.core.enginebridge.IBridgeCallback
import com.xd.sdk.core.enginebridge.IBridgeService
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod
import com.xd.sdk.core.enginebridge.annotation.BridgeParam
import com.xd.sdk.core.enginebridge.annotation.BridgeService

@BridgeService("XDGBridgeMoment")
interface BridgeMoment : IBridgeService{
    @BridgeMethod("setCallback")
    fun setCallback(callback: (IBridgeCallback?))

    @BridgeMethod("fetchNotification")
    fun fetchNotification()

    @BridgeMethod("open")
    fun open()

    @BridgeMethod("openScene")
    fun openScene(@BridgeParam("openScene") sceneId: String?)

    @BridgeMethod("closeWithTitle")
    fun closeWithTitle(@BridgeParam("closeWithTitle") title: String?, @BridgeParam("content") content: String?)

    @BridgeMethod("close")
    fun close()

    @BridgeMethod("publish")
    fun publish(@BridgeParam("publish") metadataJson: String?)
}
