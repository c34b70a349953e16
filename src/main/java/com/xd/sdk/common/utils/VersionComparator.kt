/*
 * An empty receiver is never greater and an empty other always is. Otherwise Version ordering
 * decides, and unparseable input gives false.
 */
package com.xd.sdk.common.utils

import java.text.ParseException

infix fun String.graterThan(other: String): Boolean {
    if (this.isEmpty()) {
        return false
    }
    if (other.isEmpty()) {
        return true
    }
    return try {
        Version(this) > Version(other)
    } catch (e: ParseException) {
        XDLogger.w("parse version failed, me: $this, other: $other")
        false
    }
}
