/*
 * Shows app-styled toasts from a string resource or a CharSequence, with optional format
 * arguments, at short or long duration. Each public overload formats the text on the calling
 * thread, then logs and swallows any exception before passing the result to show. show posts the
 * work to the main looper. There it builds a Toast into the shared _mToast field, replaces the
 * default view with a styled TextView, and displays it. setupToastStyle and showToast both read
 * _mToast, so they must run in that order inside the same posted block. On API 25 only, the view's
 * context is swapped for a wrapper whose WindowManager logs addView failures instead of throwing.
 */
package com.xd.sdk.common.utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.graphics.Region
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import com.xd.sdk.common.R

/**
 * ToastUtils
 *
 * ### 注：所有的提示信息务必使用本 [ToastUtils] 类进行显示，周知！使用此类有如下优点
 * 1. 在 Android 7.1 (API 25) 上包装 Toast 视图的 Context，避免添加窗口失败导致崩溃；
 * 2. 支持通过资源id展示提示语，也支持直接传入文案展示提示语；
 */
object ToastUtils {
    /**
     * A null context only logs. A missing resource or a bad format pattern throws, and the catch
     * below logs it.
     */
    @JvmStatic
    fun showShort(context: Context?, @StringRes resId: Int, vararg args: Any) {
        if (context == null) {
            XDLogger.w("ToastUtils: showShort context is null")
        } else {
            try {
                if (args.isEmpty()) {
                    // Formatting still runs with no arguments, so "%%" becomes "%" and a lone "%"
                    // throws.
                    val text = java.lang.String.format(context.resources.getText(resId).toString())
                    show(context, text, Toast.LENGTH_SHORT)
                } else {
                    val text = java.lang.String.format(
                        context.resources.getText(resId).toString(),
                        *args
                    )
                    show(context, text, Toast.LENGTH_SHORT)
                }
            } catch (e: Exception) {
                XDLogger.w("ToastUtils: showShort error: $e")
            }
        }
    }

    /**
     * With no arguments the text is shown as given, spans and "%" signs included.
     */
    @JvmStatic
    fun showShort(context: Context?, text: CharSequence?, vararg args: Any) {
        if (context == null) {
            XDLogger.w("ToastUtils: showShort context is null")
        } else {
            try {
                if (args.isEmpty()) {
                    show(context, text, Toast.LENGTH_SHORT)
                } else {
                    // The string template turns the CharSequence into a plain String, so any spans
                    // are lost before formatting.
                    val msg = java.lang.String.format("$text", *args)
                    show(context, msg, Toast.LENGTH_SHORT)
                }
            } catch (e: Exception) {
                XDLogger.w("ToastUtils: showShort error: $e")
            }
        }
    }

    /**
     * Same flow as the resource showShort, but uses Toast.LENGTH_LONG.
     */
    @JvmStatic
    fun showLong(context: Context?, @StringRes resId: Int, vararg args: Any) {
        if (context == null) {
            XDLogger.w("ToastUtils: showLong context is null")
        } else {
            try {
                if (args.isEmpty()) {
                    val text = java.lang.String.format(context.resources.getText(resId).toString())
                    show(context, text, Toast.LENGTH_LONG)
                } else {
                    val text = java.lang.String.format(
                        context.resources.getText(resId).toString(),
                        *args
                    )
                    show(context, text, Toast.LENGTH_LONG)
                }
            } catch (e: Exception) {
                XDLogger.w("ToastUtils: showLong error: $e")
            }
        }
    }

    /**
     * Same flow as the CharSequence showShort, but uses Toast.LENGTH_LONG.
     */
    @JvmStatic
    fun showLong(context: Context?, text: CharSequence?, vararg args: Any) {
        if (context == null) {
            XDLogger.w("ToastUtils: showLong context is null")
        } else {
            try {
                if (args.isEmpty()) {
                    show(context, text, Toast.LENGTH_LONG)
                } else {
                    val msg = java.lang.String.format("$text", *args)
                    show(context, msg, Toast.LENGTH_LONG)
                }
            } catch (e: Exception) {
                XDLogger.w("ToastUtils: showLong error: $e")
            }
        }
    }

    private fun show(context: Context, text: CharSequence?, duration: Int) {
        // Null or empty text is dropped silently, without a log entry.
        if (text.isNullOrEmpty()) {
            return
        }

        // The post happens even on the main thread, so the toast is built after the current
        // message finishes. Callers on any thread end up touching views only on the main thread.
        HANDLER.post {
            _mToast = Toast.makeText(context, text, duration)
            setupToastStyle(context, text)
            showToast(context)
        }
    }

    private val HANDLER = Handler(Looper.getMainLooper())
    /**
     * Holds the most recent toast and is replaced on every post. All reads and writes happen on
     * the main thread.
     */
    private var _mToast: Toast? = null
    /**
     * Uses system density. At density 2.0 this gives 40 px horizontally and 16 px vertically.
     */
    private val paddingHorizontalValue: Int by lazy { UIUtils.dp2px(20f) }
    private val paddingVerticalValue: Int by lazy { UIUtils.dp2px(8f) }

    private fun setupToastStyle(context: Context, text: CharSequence) {
        val toast = _mToast ?: return

        val textView = TextView(context)
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView.setTextColor(Color.WHITE)
        textView.setBackgroundResource(R.drawable.tds_toast)
        textView.setPaddingRelative(
            paddingHorizontalValue,
            paddingVerticalValue,
            paddingHorizontalValue,
            paddingVerticalValue
        )
        // Caps the width at 320 dp, for example 960 px at density 3.0. Longer text wraps inside
        // the centred, white, 14 dp label.
        val maxWidth = UIUtils.dp2px(320f)
        textView.maxWidth = maxWidth
        textView.setGravity(Gravity.CENTER)
        toast.view = textView
        toast.setGravity(Gravity.CENTER, 0, 0)
    }

    private fun showToast(context: Context) {
        val toast = _mToast ?: return

        // Only API level 25 exactly takes this path.
        if (Build.VERSION.SDK_INT == 25) {
            try {
                // Swap the view's context so window add failures on API 25 are caught
                with(View::class.java.getDeclaredField("mContext")) {
                    // Replaces View.mContext through reflection. If the field is missing or can't
                    // be set, the failure is logged and the toast is shown with its original
                    // context.
                    isAccessible = true
                    set(toast.view, ApplicationContextWrapper4Api25(context))
                }
            } catch (e: Throwable) {
                XDLogger.w("ToastUtils: [showToast] $e")
            }
        }
        toast.show()
    }

    private fun cancel() {
        _mToast?.cancel()
    }

    /**
     * Only the window service is replaced. Every other service lookup and all other context calls
     * go to the wrapped context.
     */
    class ApplicationContextWrapper4Api25(private val context: Context) : ContextWrapper(context) {
        override fun getApplicationContext(): Context {
            return context.applicationContext
        }

        override fun getSystemService(name: String): Any? {
            if (WINDOW_SERVICE == name) {
                baseContext.getSystemService(name).let {
                    return WindowManagerWrapper(it as WindowManager)
                }
            } else {
                return super.getSystemService(name)
            }
        }

        /**
         * Forwards every WindowManager call to base unchanged except addView.
         */
        private inner class WindowManagerWrapper(private val base: WindowManager) : WindowManager {
            @Deprecated("Deprecated in Java")
            override fun getDefaultDisplay(): Display = base.defaultDisplay

            override fun removeViewImmediate(view: View?) = base.removeViewImmediate(view)

            /**
             * A failed add is logged rather than thrown, so the toast simply does not appear.
             */
            override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
                runCatching {
                    base.addView(view, params)
                }.onFailure { e ->
                    when (e) {
                        is WindowManager.BadTokenException -> XDLogger.e("WindowManagerWrapper: ${e.message}")
                        else -> XDLogger.e("WindowManagerWrapper: [addView] ${e.message}")
                    }
                }
            }

            override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) =
                base.updateViewLayout(view, params)

            override fun removeView(view: View?) = base.removeView(view)

            override fun requestAppKeyboardShortcuts(receiver: WindowManager.KeyboardShortcutsReceiver?, deviceId: Int) =
                base.requestAppKeyboardShortcuts(receiver, deviceId)

            override fun getCurrentImeTouchRegion(): Region = base.currentImeTouchRegion
        }
    }
}
