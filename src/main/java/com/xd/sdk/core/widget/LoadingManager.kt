/*
 * Keeps one process-wide loading dialog, replaces any earlier one and closes it automatically
 * after a timeout. Callers use the static showLoading and dismissLoading methods. Both lock the
 * single instance, change the timer at once and post the dialog work to the main looper, so the
 * dialog changes run in call order after the caller returns. Only the most recent timeout runnable
 * may dismiss the dialog, which keeps an old timer from closing a newer dialog.
 */
package com.xd.sdk.core.widget

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.xd.sdk.common.utils.XDLogger

/**
 * 全局唯一的Loading管理
 * 具备：超时、去重、规范地管理生命周期
 */
class LoadingManager private constructor() {

    private val _handler: Handler = Handler(Looper.getMainLooper())
    private var loadingDialog: LoadingDialog? = null
    private var timeoutRunnable: Runnable? = null

    @Synchronized
    internal fun show(activity: Activity?, timeoutMs: Long = DEFAULT_TIMEOUT_MS) {
        // A null or finishing activity shows nothing and leaves the current timer untouched.
        if (activity == null || activity.isFinishing) return
        _handler.post {
            // 移除现有的Dialog（如果存在）
            dismissDialog()
            // 创建新的Dialog
            val dialog = LoadingDialog.newInstance()
            try {
                dialog.show(activity.fragmentManager, "LoadingDialog")
            } catch (e: Throwable) {
                XDLogger.w("showLoading error: $e")
            }
            // Stored even when show threw, so a later dismiss still tries to close it.
            loadingDialog = dialog
        }
        // 设置新的超时定时器
        timeoutRunnable?.let {
            _handler.removeCallbacks(it)
            timeoutRunnable = null
        }
        val timeoutRunnable = object : Runnable {
            override fun run() {
                synchronized(this@LoadingManager) {
                    // Compares by identity, so a timer superseded by a later show or cleared by
                    // dismiss does nothing.
                    if (this@LoadingManager.timeoutRunnable === this) dismiss()
                }
            }
        }
        _handler.postDelayed(timeoutRunnable, timeoutMs)
        this.timeoutRunnable = timeoutRunnable
    }

    @Synchronized
    internal fun dismiss() {
        _handler.post {
            dismissDialog()
        }
        timeoutRunnable?.let {
            _handler.removeCallbacks(it)
            timeoutRunnable = null
        }
    }

    private fun dismissDialog() {
        try {
            loadingDialog?.dismissAllowingStateLoss()
            loadingDialog = null
        } catch (e: Throwable) {
            XDLogger.w("dismissLoading error: $e")
        }
    }

    companion object {

        /**
         * Default auto-dismiss delay of 15000 ms, that is 15 seconds.
         */
        private const val DEFAULT_TIMEOUT_MS: Long = 15000L

        @Volatile
        private var instance: LoadingManager? = null

        private fun getInstance(): LoadingManager {
            return instance ?: synchronized(LoadingManager::class) {
                instance ?: LoadingManager().also { instance = it }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun showLoading(activity: Activity?, timeoutMs: Long = DEFAULT_TIMEOUT_MS) {
            getInstance().show(activity, timeoutMs)
        }

        @JvmStatic
        fun dismissLoading() {
            getInstance().dismiss()
        }
    }
}
