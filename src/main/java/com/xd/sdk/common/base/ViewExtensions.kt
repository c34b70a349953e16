/*
 * Visibility helpers that set a View's visibility only when it differs from the current value.
 */
package com.xd.sdk.common.base

import android.view.View

internal fun View.visible() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

internal fun View.gone() {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

internal fun View.invisible() {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }
}

/**
 * Renamed because each wrapper would otherwise compile to the same static JVM signature as its
 * extension.
 */
@JvmName("visibleView") internal fun visible(view: View) = view.visible()

@JvmName("goneView") internal fun gone(view: View) = view.gone()

@JvmName("invisibleView") internal fun invisible(view: View) = view.invisible()
