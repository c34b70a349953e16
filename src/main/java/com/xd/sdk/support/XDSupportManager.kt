package com.xd.sdk.support

import android.os.Handler
import android.os.Looper
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.net.RetrofitManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.support.service.SupportApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * 未读客服消息轮询：账号模块初始化后（init）且游戏设置了用户状态回调（tryStartPolling）时开始，
 * 在主线程每 POLLING_INTERVAL_MS 查询一次已登录用户的未读状态；状态变化时经 ISC 通知账号模块
 * （onSupportUnreadMessageChanged，即用户状态 5 / 4）。未登录时不查询，并把状态视为无未读。
 */
class XDSupportManager private constructor() {
    companion object {
        const val POLLING_INTERVAL_MS = 60_000L

        private val instance = XDSupportManager()

        @JvmStatic
        fun getInstance() = instance
    }

    private val handler = Handler(Looper.getMainLooper())
    private val disposable = CompositeDisposable()
    private var initialized = false
    private var polling = false
    private var hasUnread = false

    private val pollingTask = object : Runnable {
        override fun run() {
            poll()
            handler.postDelayed(this, POLLING_INTERVAL_MS)
        }
    }

    fun init() {
        initialized = true
        tryStartPolling()
    }

    /**
     * Starts once, after init and only while the account has a user status callback to report to.
     */
    fun tryStartPolling() {
        if (!initialized || polling) return
        if (!IscServiceManager.getService("XDAccount").getMethod("isCallbackSet").call<Boolean>()) return
        polling = true
        handler.post(pollingTask)
    }

    private fun poll() {
        if (GlobalUserStore.getCurrentAccessToken() == null) {
            hasUnread = false
            return
        }
        disposable.add(RetrofitManager.createService(SupportApi::class.java).getUnreadStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.hasUnread != hasUnread) {
                    hasUnread = it.hasUnread
                    IscServiceManager.getService("XDAccount").getMethod("onSupportUnreadMessageChanged")
                        .call<Any?>(hasUnread)
                }
            }, {
                XDLogger.w("support unread message polling failed: ${it.message}")
            })
        )
    }
}
