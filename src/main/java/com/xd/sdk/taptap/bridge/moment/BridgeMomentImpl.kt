/*
 * Forwards every bridge call unchanged to one MomentImpl. The one exception is setCallback, which
 * wraps the IBridgeCallback in a String lambda calling onResult, or passes null when none is
 * given.
 */
package com.xd.sdk.taptap.bridge.moment

import com.xd.sdk.core.enginebridge.IBridgeCallback

class BridgeMomentImpl : BridgeMoment {
    private val _impl: Moment = MomentImpl()

    override fun setCallback(callback: (IBridgeCallback?)) {
        _impl.setCallback(callback?.let { { result: String -> it.onResult(result) } })
    }

    override fun fetchNotification() {
        _impl.fetchNotification()
    }

    override fun open() {
        _impl.open()
    }

    override fun openScene(sceneId: String?) {
        _impl.openScene(sceneId)
    }

    override fun closeWithTitle(
        title: String?,
        content: String?
    ) {
        _impl.closeWithTitle(title, content)
    }

    override fun close() {
        _impl.close()
    }

    override fun publish(metadataJson: String?) {
        _impl.publish(metadataJson)
    }
}
