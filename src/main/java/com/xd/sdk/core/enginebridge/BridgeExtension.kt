/*
 * Routes calls from the SDK into a game engine and carries the results back. Engine glue registers
 * either a Unity handler object or a native UE pointer. callEngineFunction sends to Unity first;
 * otherwise it makes a native call to UE tagged with a callback id from CallbackManager. The
 * engine later answers through invokeEngineCallback, or drops the stored callback through
 * cancelEngineCallback, using that id.
 */
package com.xd.sdk.core.enginebridge

import androidx.annotation.Keep
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger

import kotlin.jvm.JvmStatic

fun BridgeResult.toJson(): String = GsonUtils.obj2Json(this)

@Keep
object BridgeExtension {
    interface EngineFunction {
        fun callEngineFunction(
            functionName: String,
            data: String?,
            onceTime: Boolean,
            callback: IBridgeCallback?
        )
    }

    private var unityHandler: EngineFunction? = null
    // Zero means no UE handler is registered, and callEngineFunction checks it against 0L.
    private var ueHandlerPtr: Long = 0L
    // This is implemented in native code; the JVM side only passes the stored pointer and the
    // string arguments.
    private external fun callUEFunction(
        ptr: Long,
        functionName: String,
        data: String,
        callbackId: String
    )

    @Keep
    @JvmStatic
    fun registerEngineFunction(handler: EngineFunction) {
        XDLogger.i("Registering Unity engine function handler")
        unityHandler = handler
    }

    @Keep
    @JvmStatic
    fun registerUEEngineFunction(ptr: Long) {
        XDLogger.i("Registering UE function handler with pointer: $ptr")
        ueHandlerPtr = ptr
    }

    @Keep
    @JvmStatic
    fun callEngineFunction(
        functionName: String?, data: String?, onceTime: Boolean = false, callback: IBridgeCallback?
    ) {
        when {
            functionName.isNullOrEmpty() -> {
                callback?.onResult(BridgeResult(-1, "null", "", "").toJson())
            }
            // Unity takes precedence, so once a Unity handler is registered the UE branch is never
            // reached.
            unityHandler != null -> {
                unityHandler?.callEngineFunction(functionName, data, onceTime, callback)
            }
            ueHandlerPtr != 0L -> {
                // A null id is sent to the engine as an empty string.
                val id = CallbackManager.addCallback(callback, onceTime)
                callUEFunction(
                    ueHandlerPtr, functionName, data ?: "", id ?: ""
                )
            }
            else -> callback?.onResult(
                BridgeResult(
                    -1, "Engine function handler not available", "", ""
                ).toJson()
            )
        }
    }

    @Keep
    @JvmStatic
    fun invokeEngineCallback(callbackId: String?, result: String) {
        XDLogger.i("Completing callback for ID: $callbackId")
        CallbackManager.getEntry(callbackId)?.also {
            handleEngineResult(it.callback, result)
            // Callbacks not marked onceTime stay registered, so the engine may answer the same id
            // repeatedly.
            if (it.onceTime) CallbackManager.removeCallback(callbackId)
        } ?: XDLogger.w("No callback found in CallbackManager for ID: $callbackId")
    }

    @Keep
    @JvmStatic
    fun cancelEngineCallback(callbackId: String?) {
        CallbackManager.removeCallback(callbackId)
    }

    private fun handleEngineResult(callback: IBridgeCallback?, result: String) {
        callback?.onResult(result)
    }
}
