package com.xd.sdk.common.base

/**
 * Target of CommonJSHandler, called on the main thread with a JSON string that may be null.
 */
interface ICommonMessageHandler {

    fun onJSJsonDataCall(jsonStr: String?)
}
