/*
 * Receives web page actions as a type code plus optional data.
 */
package com.xd.sdk.common.callback

fun interface WebActionCallback {
    fun onAction(type: Int, data: Map<String, Any>?)
}
