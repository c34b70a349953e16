/*
 * Moves JavaScript bridge payloads onto the main thread. sendJSMethodInvokeData wraps a JSON
 * string in a message, and handleMessage passes it to the weakly held handler's onJSJsonDataCall.
 * release drops every message still queued.
 */
package com.xd.sdk.common.base

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.xd.sdk.common.utils.XDLogger

import java.lang.ref.WeakReference

internal class CommonJSHandler<T : ICommonMessageHandler>(reference: T) :
    Handler(Looper.getMainLooper()) {

    /**
     * Held weakly so a queued message does not keep the owner alive; once it is collected,
     * arriving messages are ignored.
     */
    private val weakReference = WeakReference(reference)

    override fun handleMessage(msg: Message) {
        val handler = weakReference.get()
        if (handler != null) {
            if (msg.what == MSG_WHAT) {
                try {
                    // A non-string obj arrives as null; exceptions from the handler are logged,
                    // not rethrown.
                    handler.onJSJsonDataCall(msg.obj as? String)
                } catch (e: Exception) {
                    XDLogger.e("call Message result error: ${e.message}")
                }
            } else {
                XDLogger.w("handle js Message: unknown message what = ${msg.what}")
            }
        }
    }

    fun sendJSMethodInvokeData(jsonStr: String?) {
        val msg = Message.obtain()
        msg.what = MSG_WHAT
        msg.obj = jsonStr
        sendMessage(msg)
    }

    fun release() {
        removeCallbacksAndMessages(null)
    }

    companion object {
        private const val MSG_WHAT = 1
    }
}
