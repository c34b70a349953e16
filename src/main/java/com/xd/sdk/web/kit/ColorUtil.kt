/*
 * Normalizes a color string. A missing leading '#' is added, short forms are expanded to two hex
 * digits per channel, six-digit values pass through unchanged, and any other length throws
 * IllegalArgumentException.
 */
package com.xd.sdk.web.kit

internal object ColorUtil {

    fun colorString2ARGBFormat(color: String): String {
        var target = color
        if (!target.startsWith("#")) {
            target = "#$target"
        }
        // Lengths count the '#', so "abc" becomes "#abc" (length 4) and returns "#aabbcc". Only
        // the length is checked; the characters are not validated as hex digits.
        if (target.length == 4) {
            val red = target[1]
            val green = target[2]
            val blue = target[3]
            return "#" + red + red + green + green + blue + blue
        } else if (target.length == 5) {
            val alpha = target[1]
            val red = target[2]
            val green = target[3]
            val blue = target[4]
            return "#" + blue + blue + alpha + alpha + red + red + green + green
        } else if (target.length == 7) {
            return target
        } else if (target.length == 9) {
            val alpha: String = target.substring(1, 3)
            val red: String = target.substring(3, 5)
            val green: String = target.substring(5, 7)
            val blue: String = target.substring(7, 9)
            return "#$blue$alpha$red$green"
        }
        throw IllegalArgumentException("Unknown color")
    }
}
