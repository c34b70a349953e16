/*
 * Runs the bridge on top of an IBridgeWebView. Construction injects JsInterface and registers the
 * default and account functions. Page messages hop to the main thread into handleMessageFromPage,
 * which either completes a stored callback or runs a registered function with a reply. callHandler
 * builds outgoing calls and queues them until stickyWebEventHandler, then sends them through
 * dispatchToPage. Most access to the shared maps, queue and counter goes through the main thread.
 */
package com.xd.sdk.web.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.function.WebFunctionHolder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 页面与 SDK 之间的 JS bridge 协议
 *
 * 页面 → SDK：window.xdBridge.postMessage(JSON 字符串)
 * - 调用：{"handlerName": 方法名, "data": 任意 JSON, "callbackId": 可选}，有 callbackId 的调用会收到回复
 * - 回复 SDK 的调用：{"responseId": SDK 给的 callbackId, "responseData": 任意 JSON}
 *
 * SDK → 页面：执行 window.xdBridgeReceive(消息)
 * - 回复：{"responseId": 页面的 callbackId, "responseData": {"status": "Success", "data": …}
 *   或 {"status": "Failed", "message": …, "errorCode": …}，或方法原样转来的 JSON}
 * - 调用：{"handlerName": 页面方法名, "data": 任意 JSON, "callbackId": 需要回复时才有}；
 *   页面加载完成（stickyWebEventHandler）前的调用先排队，完成后依次发出
 */
internal class WebBridgeController(private val webView: IBridgeWebView) {

    /**
     * Keyed by function name; registering a name again replaces the earlier function, so later
     * registrations override the defaults.
     */
    private val handlers = LinkedHashMap<String, IWebFunction>()
    /**
     * An entry is removed when the page answers; one the page never answers stays until release.
     */
    private val responseCallbacks = HashMap<String, (String) -> Unit>()
    /**
     * Non-null means the page has not finished loading and calls are queued; null means they are
     * sent at once.
     */
    private var stickyMessages: MutableList<String>? = ArrayList()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Counter for callback ids; the third call with a callback gets "native_3".
     */
    private var uniqueId = 0
    private var released = false

    init {
        webView.addJavascript(JsInterface(), INTERFACE_NAME)
        // Defaults are registered before the account functions, so an account function with the
        // same name wins.
        WebFunctionHolder.getDefaultHandler().forEach { registerHandler(it) }
        // 账号模块提供的方法（getAccessToken），未加载账号模块时没有
        runCatching {
            // Any failure here, such as a missing service or method, is only logged, and the
            // default functions remain.
            IscServiceManager.getService("XDAccount").getMethod("getAccountWebFunctions")
                .call<List<IWebFunction>>()
        }.onSuccess { functions ->
            functions.forEach { registerHandler(it) }
        }.onFailure {
            XDLogger.d("account web functions not registered: ${it.message}")
        }
    }

    fun registerHandler(handler: IWebFunction) {
        handlers[handler.name] = handler
    }

    fun callHandler(handler: String, data: Any?, callback: ((String) -> Unit)?) {
        runOnMain {
            val message = JsonObject()
            message.addProperty("handlerName", handler)
            message.add("data", toJsonElement(data))
            if (callback != null) {
                val callbackId = "native_${++uniqueId}"
                responseCallbacks[callbackId] = callback
                message.addProperty("callbackId", callbackId)
            }
            // add returns true, so the elvis branch dispatches only when the queue has already
            // been cleared.
            stickyMessages?.add(message.toString()) ?: dispatchToPage(message.toString())
        }
    }

    /**
     * 页面加载完成：发出排队的调用，之后的调用直接发出
     */
    fun stickyWebEventHandler() {
        val messages = stickyMessages ?: return
        // Cleared first, so a second call returns at once and later calls bypass the queue.
        stickyMessages = null
        messages.forEach { dispatchToPage(it) }
    }

    fun release() {
        released = true
        // Drops page messages and calls already posted; messages posted afterwards still arrive
        // but stop at the released check.
        mainHandler.removeCallbacksAndMessages(null)
        handlers.clear()
        responseCallbacks.clear()
        stickyMessages = null
    }

    private fun handleMessageFromPage(message: String?) {
        if (released) return
        val json = try {
            // A null message becomes an empty string, which fails to parse and is logged and
            // dropped.
            JSONObject(message ?: "")
        } catch (e: Exception) {
            XDLogger.w("web bridge message is not JSON: $message")
            return
        }
        if (json.has("responseId")) {
            // Removing the entry means each callback runs at most once; an unknown id is ignored,
            // and a missing responseData yields an empty string.
            responseCallbacks.remove(json.optString("responseId"))
                ?.invoke(json.opt("responseData")?.toString() ?: "")
            return
        }
        val handlerName = json.optString("handlerName")
        // optString gives an empty string when callbackId is absent, and then reply sends nothing.
        val callbackId = json.optString("callbackId")
        val data = when (val value = json.opt("data")) {
            // Functions always get text: missing or null data becomes "{}", and a string value
            // arrives without JSON quotes, so "hi" is passed as hi.
            null, JSONObject.NULL -> "{}"
            else -> value.toString()
        }
        val reply = CallbackFunction { response ->
            if (callbackId.isNotEmpty()) {
                val answer = JsonObject()
                answer.addProperty("responseId", callbackId)
                answer.add("responseData", toResponseData(response))
                // A function may reply from any thread, so sending is moved to the main thread.
                runOnMain { dispatchToPage(answer.toString()) }
            }
        }
        val function = handlers[handlerName]
        if (function == null) {
            XDLogger.w("web bridge has no function: $handlerName")
            // An unknown name still gets a Failed reply, so a page waiting on its callbackId hears
            // back.
            reply.callback(WebBridgeResponse.Failed(message = "no such function: $handlerName"))
            return
        }
        try {
            // Only exceptions thrown synchronously are turned into a Failed reply; errors raised
            // later are the function's own to report.
            function.handler(webView, data, reply)
        } catch (e: Exception) {
            XDLogger.e("web bridge function $handlerName error: ${e.message}")
            reply.callback(WebBridgeResponse.Failed(message = e.message ?: "$handlerName failed"))
        }
    }

    private fun dispatchToPage(message: String) {
        if (released) return
        // The guard avoids a script error when the page has not defined the receiver; the message
        // is inserted as a JSON literal.
        webView.evaluate("window.$RECEIVER && window.$RECEIVER($message);", null)
    }

    private fun runOnMain(action: () -> Unit) {
        // Runs inline when already on the main thread, so the call is not delayed behind posted
        // work.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    private fun toResponseData(response: Any?): JsonElement = when (response) {
        is WebBridgeResponse.Success -> JsonObject().apply {
            addProperty("status", "Success")
            add("data", toJsonElement(response.data))
        }
        is WebBridgeResponse.Failed -> JsonObject().apply {
            addProperty("status", "Failed")
            addProperty("message", response.message)
            add("errorCode", toJsonElement(response.errorCode))
        }
        else -> toJsonElement(response)
    }

    /**
     * A String becomes JSON only as an object or array. "{\"a\":1}" is sent as an object, while
     * "42" parses to a primitive, is rejected by takeIf, and is sent as the string "42".
     */
    private fun toJsonElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is JsonElement -> value
        is JSONObject, is JSONArray -> JsonParser.parseString(value.toString())
        is XDGError -> JsonObject().apply {
            addProperty("code", value.code)
            addProperty("message", value.message)
            addProperty("detail", value.detailDebugMsg)
            add("data", toJsonElement(value.errorDataMap))
        }
        // JSON 文本按 JSON 发出，其余按字符串
        is String -> runCatching {
            JsonParser.parseString(value).takeIf { it.isJsonObject || it.isJsonArray }
        }.getOrNull() ?: JsonPrimitive(value)
        else -> GsonUtils.getGson().toJsonTree(value)
    }

    /**
     * 注入页面的对象，页面在其 JS 线程调用，消息转到主线程处理
     */
    inner class JsInterface {
        @JavascriptInterface
        fun postMessage(message: String?) {
            // Methods annotated with @JavascriptInterface are called off the main thread, so the
            // message is posted to keep all handling on the main thread.
            mainHandler.post { handleMessageFromPage(message) }
        }
    }

    companion object {
        /**
         * Must match window.xdBridge on the page, and RECEIVER must match window.xdBridgeReceive.
         */
        const val INTERFACE_NAME = "xdBridge"
        const val RECEIVER = "xdBridgeReceive"
    }
}
