/*
 * Single-method interface with a no-argument onExit, usable as a Kotlin or Java lambda.
 */
package com.xd.sdk.common.callback

fun interface IExitCallback {
    fun onExit()
}
