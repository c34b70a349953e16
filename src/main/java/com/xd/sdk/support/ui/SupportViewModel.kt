/*
 * Turns a support-page request into a stream of view states. onAction routes Get to getSupportUrl,
 * which calls SupportApi on the io scheduler and pushes the outcome into viewStateSubject. release
 * drops any request still running.
 */
package com.xd.sdk.support.ui

import com.xd.sdk.common.net.RetrofitManager
import com.xd.sdk.support.domain.model.CustomerServiceReqParams
import com.xd.sdk.support.service.SupportApi

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

/**
 * 获取客服页面地址。状态经 viewStateSubject 发出：Loading(true)，请求结束后 Loading(false)，再发地址或错误。
 * BehaviorSubject 让稍晚订阅的一方仍能收到最新状态。
 */
internal class SupportViewModel(private val isLogin: Boolean) {

    /**
     * Serialized because onNext is called both from the caller's thread (Loading(true)) and from
     * the request's callback thread, and the subject must not receive overlapping emissions.
     */
    val viewStateSubject: Subject<SupportViewState> = BehaviorSubject.create<SupportViewState>().toSerialized()

    private val disposable = CompositeDisposable()

    fun onAction(action: SupportAction) {
        when (action) {
            is SupportAction.Get -> getSupportUrl(action.params)
        }
    }

    private fun getSupportUrl(params: CustomerServiceReqParams) {
        viewStateSubject.onNext(SupportViewState.Loading(true))
        // Kept in the composite so release can dispose it. Nothing here moves the result back to
        // the main thread, so subscribers must switch threads before touching views.
        disposable.add(RetrofitManager.createService(SupportApi::class.java)
            .getSupportUrl(params.path, params.params, isLogin)
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Loading(false) is emitted before the result, so a subscriber can hide progress
                // before showing the page or the error.
                viewStateSubject.onNext(SupportViewState.Loading(false))
                viewStateSubject.onNext(SupportViewState.GetSupportUrlSuccess(it.url))
            }, {
                viewStateSubject.onNext(SupportViewState.Loading(false))
                viewStateSubject.onNext(SupportViewState.GetSupportUrlError(it))
            })
        )
    }

    fun release() {
        // clear, unlike dispose, leaves the composite usable, so onAction still works after
        // release.
        disposable.clear()
    }
}
