/*
 * A TextView that scrolls its own overflowing text when dragged, and stops parent views from
 * taking that touch while the text can scroll.
 */
package com.xd.sdk.common.widget

import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

//滚动的TextView
class ScrollingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        movementMethod = ScrollingMovementMethod.getInstance()
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // This is checked on each event. When the text fits in both directions, it passes false,
        // so the parent may intercept again.
        parent.requestDisallowInterceptTouchEvent(canScrollVertically(1) || canScrollVertically(-1))
        return super.onTouchEvent(event)
    }

}
