// Stand-in for the TapTap SDK v4 moment (community) page (the maker's service, which can't be
// reached): keeps whether the page is open, at which scene, and the posts published, and answers
// each call to the callback on the main thread: 1 opened (msg: scene), 2 closed (msg: title),
// 3 published (msg: posts so far), 4 notifications (msg: unread count, always 0 here).
package com.taptap.sdk.moment

import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.moment.model.PublishMetaData

object TapTapMoment {
    private const val CODE_OPENED = 1
    private const val CODE_CLOSED = 2
    private const val CODE_PUBLISHED = 3
    private const val CODE_NOTIFICATION = 4
    private var callback: TapTapMomentCallback? = null
    private var scene: String? = null
    private val posts = mutableListOf<PublishMetaData>()

    interface TapTapMomentCallback {
        fun onCallback(code: Int, msg: String?)
    }

    fun setCallback(callback: TapTapMomentCallback?) {
        this.callback = callback
    }

    fun fetchNotification() = answer(CODE_NOTIFICATION, "0")

    fun open() = openScene("")

    fun openScene(sceneId: String) {
        scene = sceneId
        answer(CODE_OPENED, sceneId)
    }

    fun closeWithTitle(title: String?, content: String?) {
        scene = null
        answer(CODE_CLOSED, title)
    }

    fun close() = closeWithTitle(null, null)

    fun publish(publishMetaData: PublishMetaData) {
        posts.add(publishMetaData)
        answer(CODE_PUBLISHED, posts.size.toString())
    }

    private fun answer(code: Int, msg: String?) {
        val callback = callback ?: return
        TapTapSdk.runOnMain { callback.onCallback(code, msg) }
    }
}
