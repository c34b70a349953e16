/*
 * Forwards each call unchanged to TapTapMoment, including a null callback or null title and
 * content. The methods are exposed as static methods for Java callers. This object adds no state,
 * checks or call order of its own.
 */
package com.xd.sdk.taptap

import com.taptap.sdk.moment.TapTapMoment
import com.taptap.sdk.moment.model.PublishMetaData

/**
 * On-demand capability reverse control package of [TapTapMoment].
 */
@Suppress("unused")
object XDTapMoment {
    @JvmStatic
    fun setCallback(callback: TapTapMoment.TapTapMomentCallback?) {
        TapTapMoment.setCallback(callback)
    }

    @JvmStatic
    fun fetchNotification() {
        TapTapMoment.fetchNotification()
    }

    @JvmStatic
    fun open() {
        TapTapMoment.open()
    }

    @JvmStatic
    fun openScene(sceneId: String) {
        TapTapMoment.openScene(sceneId)
    }

    @JvmStatic
    fun closeWithTitle(title: String?, content: String?) {
        TapTapMoment.closeWithTitle(title, content)
    }

    @JvmStatic
    fun close() {
        TapTapMoment.close()
    }

    @JvmStatic
    fun publish(publishMetaData: PublishMetaData) {
        TapTapMoment.publish(publishMetaData)
    }
}
