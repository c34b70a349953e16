/*
 * Runtime exception that carries a numeric SDK error code, a message, a debug detail that defaults
 * to the message, and optional extra data. The companion builds the common not-initialized,
 * not-logged-in and unknown errors.
 */
package com.xd.sdk.common.base

class XDGError @JvmOverloads constructor(val code: Int, private val msg: String?, private val detail: String? = msg) :
    RuntimeException(msg) {

    val detailDebugMsg: String
        get() = detail ?: "unknown error with code $code"

    /**
     * A null msg yields a fallback that names the code; for example, code 60040 gives "unknown
     * error with code 60040".
     */
    override val message: String
        get() = msg ?: "unknown error with code $code"

    var errorDataMap: Map<String, Any?>? = null

    override fun toString(): String {
        return "XDError(code=$code, msg=$msg, detailDebugMsg=$detailDebugMsg, errorDataMap=$errorDataMap)"
    }

    companion object {
        fun notInitError(message: String = "SDK has not been initialized yet. Please initialize it first."): XDGError {
            return XDGError(60002, message)
        }

        fun notLoginError(): XDGError {
            return XDGError(60003, "User has not logged in yet.")
        }

        fun unknownError(message: String = "An unknown error occurred."): XDGError {
            return XDGError(60001, message)
        }
    }
}
