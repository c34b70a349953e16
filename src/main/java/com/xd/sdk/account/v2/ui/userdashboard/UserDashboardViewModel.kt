/*
 * Turns actions into UI states. A LoadData action requests a code with the userinfo scope,
 * publishes Loading(true), then either LoadTokenSessionWeb with the code or Error with the
 * message, and finally Loading(false). States go through a behavior subject exposed read-only, so
 * each new subscriber first gets the latest state. clear drops the action subscriptions.
 */
package com.xd.sdk.account.v2.ui.userdashboard

import com.xd.sdk.account.utils.AccountApiManager
import com.xd.sdk.account.v2.bean.WebSessionCode
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class UserDashboardViewModel {

    private val _viewStateSubject: BehaviorSubject<UserDashboardViewState> = BehaviorSubject.create()
    /**
     * hide() keeps callers from casting back to the subject and pushing their own states.
     */
    val viewStateSubject: Observable<UserDashboardViewState> = _viewStateSubject.hide()

    private val _disposable: CompositeDisposable = CompositeDisposable()

    private var lastActionNanos: Long? = null

    fun onAction(action: UserDashboardAction) {
        val now = System.nanoTime()
        val last = lastActionNanos
        if (last != null && now - last < TimeUnit.SECONDS.toNanos(1)) return
        lastActionNanos = now
        // Each call wraps its single action in a new Observable, and the resulting subscription is
        // kept in _disposable.
        _disposable.add(Observable.just(action)
            .subscribe {
                when (action) {
                    UserDashboardAction.LoadData -> {
                        applyCode()
                    }
                }
            })
    }

    fun clear() {
        _disposable.clear()
    }

    private fun applyCode() {
        AccountApiManager.applyCode(SCOPE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                renderViewState(UserDashboardViewState.Loading(true))
            }
            .doFinally {
                renderViewState(UserDashboardViewState.Loading(false))
            }
            .subscribe(object : NetworkObserver<WebSessionCode>() {
                override fun onRequestSuccess(data: WebSessionCode) {
                    // data.code may be null; the activity turns a null code into an empty string.
                    renderViewState(UserDashboardViewState.LoadTokenSessionWeb(data.code))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    renderViewState(UserDashboardViewState.Error(networkError.errorMsg))
                }

            })
    }

    private fun renderViewState(viewState: UserDashboardViewState) {
        _viewStateSubject.onNext(viewState)
    }

    companion object {
        //授权范围
        private const val SCOPE = "userinfo"
    }

}
