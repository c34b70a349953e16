package com.xd.sdk.common.base

/**
 * Receives a method call described by a JSON string.
 */
interface ICommonJSInterface {

    fun methodInvoke(jsonStr: String)
}
