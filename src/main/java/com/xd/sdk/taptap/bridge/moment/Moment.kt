/*
 * A moment contract free of bridge types, whose callback receives each result as a String.
 */
package com.xd.sdk.taptap.bridge.moment

interface Moment {
    fun setCallback(callback: ((String) -> Unit)?)
    fun fetchNotification()
    fun open()
    fun openScene(sceneId: String?)
    fun closeWithTitle(title: String?, content: String?)
    fun close()
    fun publish(metadataJson: String?)
}
