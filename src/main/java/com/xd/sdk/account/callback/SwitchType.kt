/*
 * Closed set of login switch targets, each with a fixed type string.
 */
package com.xd.sdk.account.callback

sealed class SwitchType(val type: String) {

    open class Switch2Email : SwitchType("email")
    class Switch2Phone : SwitchType("phone")

}
