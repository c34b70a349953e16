/*
 * Runs a bridge command by reflection. It validates the command, finds the registered service
 * instance, picks the annotated method named by the command, builds its arguments and invokes it.
 * Reflection failures are rethrown as ArgsError, and a non-null return value goes to the callback
 * as JSON.
 */
package com.xd.sdk.core.enginebridge

import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod

import java.lang.reflect.InvocationTargetException

class BridgeExecutor {
    @Throws(BridgeException::class)
    fun execute(command: BridgeCommand, callback: IBridgeCallback?) {
        BridgeReflectUtils.checkCommand(command)
        val result = invoke(command, callback)
        // A null return, such as from a void method, sends nothing to the callback here.
        result?.let {
            callback?.onResult(GsonUtils.obj2Json(it))
        }
    }

    private fun invoke(command: BridgeCommand, callback: IBridgeCallback?): Any? {
        // This call sits outside the try, so its ServiceError reaches the caller unwrapped.
        val service = BridgeHolder.getBridgeService(command.service)
        try {
            // Arguments built for the first method whose name and parameter count match the command
            var args: Array<*>? = null
            val method = BridgeReflectUtils.getRegisterService(command).methods.firstOrNull {
                val annotation = it.getAnnotation(BridgeMethod::class.java)
                // When overloads share one annotation value, arguments are built for each
                // candidate, and the first whose count equals its parameter count wins.
                if (annotation?.value == command.method) {
                    val commandArgs = BridgeReflectUtils.constructorCommandArgs(it, command, callback)
                    if (commandArgs.size == it.parameterTypes.size) {
                        args = commandArgs
                        return@firstOrNull true
                    }
                }
                false
            }
            // If no method matched, args is still null, which gives an ArgsError with no detail.
            val methodArgs = args ?: throw BridgeException.ArgsError()
            return method?.invoke(service.value, *methodArgs)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            throw BridgeException.ArgsError(e.cause?.message ?: "")
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            throw BridgeException.ArgsError(e.cause?.message ?: "")
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            throw BridgeException.ArgsError(e.cause?.message ?: "")
        }
    }
}
