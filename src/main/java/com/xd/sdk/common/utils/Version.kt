package com.xd.sdk.common.utils

import java.text.ParseException

/**
 * 点分版本号，如 1.2.10；含非数字段时抛出 ParseException
 */
class Version(version: String) : Comparable<Version> {
    private val parts: List<Int> = version.trim().split(".").mapIndexed { index, part ->
        part.toIntOrNull() ?: throw ParseException("Invalid version: $version", index)
    }

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
