/*
 * Converts between dp, sp and px, rounding half up for positive values. Each conversion reads
 * either the system display metrics or the metrics of a given context. Screen width and height
 * come from the WindowManager's default display, or from resource metrics when no WindowManager is
 * returned. generateForegroundColorSpanned colours the first match of a text.
 */
package com.xd.sdk.common.utils

import android.content.Context
import android.content.res.Resources
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat

object UIUtils {
    /**
     * Uses system density, not the app's. For example, 10 dp at density 2.625 gives 26.25 + 0.5 =
     * 26.75, truncated to 26.
     */
    fun dp2px(dpValue: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    fun dp2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * scaledDensity includes the user's font scale, so results change with the system font size
     * setting.
     */
    fun sp2px(spValue: Float): Int {
        val scale = Resources.getSystem().displayMetrics.scaledDensity
        return (spValue * scale + 0.5f).toInt()
    }

    fun sp2px(context: Context, spValue: Float): Int {
        val scale = context.resources.displayMetrics.scaledDensity
        return (spValue * scale + 0.5f).toInt()
    }

    /**
     * For example, 100 px at density 3.0 gives 33.33 + 0.5, truncated to 33.
     */
    fun px2dp(pxValue: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    fun px2dp(pxValue: Int): Int = px2dp(pxValue.toFloat())

    fun px2dp(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    fun px2sp(pxValue: Float): Int {
        val scale = Resources.getSystem().displayMetrics.scaledDensity
        return (pxValue / scale + 0.5f).toInt()
    }

    fun px2sp(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.scaledDensity
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * 获取屏幕宽度(px)
     */
    fun getScreenWidth(context: Context = LifeUtil.getApp()): Int {
        val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        val outMetric: DisplayMetrics
        if (wm != null) {
            outMetric = DisplayMetrics()
            wm.defaultDisplay.getMetrics(outMetric)
        } else {
            // Resource metrics are used only when the window service isn't a WindowManager.
            outMetric = context.applicationContext.resources.displayMetrics
        }
        return outMetric.widthPixels
    }

    /**
     * 获取屏幕高度(px)
     */
    fun getScreenHeight(context: Context = LifeUtil.getApp()): Int {
        val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        val outMetric: DisplayMetrics
        if (wm != null) {
            outMetric = DisplayMetrics()
            wm.defaultDisplay.getMetrics(outMetric)
        } else {
            outMetric = context.applicationContext.resources.displayMetrics
        }
        return outMetric.heightPixels
    }

    /**
     * 获取目标文本颜色块
     */
    fun generateForegroundColorSpanned(content: CharSequence?, matchText: String?, @ColorRes colorResId: Int): Spanned {
        // If either input is null or empty, the result is an empty span, not the original content.
        if (content.isNullOrEmpty() || matchText.isNullOrEmpty()) {
            return SpannableString("")
        }
        val spannable = SpannableString(content)
        if (content.contains(matchText)) {
            // Only the first case-sensitive occurrence is coloured. For example, "abcabc" with
            // "bc" spans indices 1 to 3.
            val first = content.indexOf(matchText, 0, false)
            val last = first + matchText.length
            if (first in 0 until last) {
                try {
                    // The colour is read from the application's resources. A bad colorResId
                    // throws, is ignored here, and the content comes back uncoloured.
                    spannable.setSpan(
                        ForegroundColorSpan(ResourcesCompat.getColor(LifeUtil.getApp().resources, colorResId, null)),
                        first,
                        last,
                        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } catch (e: Exception) {
                    /* no-ops */
                }
            }
        }
        return spannable
    }
}
