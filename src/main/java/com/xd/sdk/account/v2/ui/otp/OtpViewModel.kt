/*
 * Drives a one-time-code screen by turning UI actions into account requests and publishing each
 * outcome as an OtpViewState on a replaying stream. A call to onAction is first checked by
 * tryStartAction, then sent to one request method. That method calls AccountApiManager on the io
 * scheduler and takes results on the main thread. Success, errors, and the loading flag all go
 * through renderViewState. Analytics events take a separate path, from trackEvent into
 * LoginLogger. The request methods and trackEvent share the counters and the CompositeDisposable,
 * and clear() cancels every subscription held there.
 */
package com.xd.sdk.account.v2.ui.otp

import android.os.SystemClock
import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.bean.CodeSendResult
import com.xd.sdk.account.bean.UnbindTypeBean
import com.xd.sdk.account.utils.AccountApiManager
import com.xd.sdk.account.v2.domain.model.OtpReqParam
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.common.bean.XDAccessToken
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.Res
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * otpType only affects analytics: the tracking helpers log only for PhoneOtpType.Login or
 * EmailOtpType.Login, so any other type sends requests but logs nothing.
 */
class OtpViewModel(private val otpType: OtpType) {

    /**
     * A BehaviorSubject replays its latest state to each new subscriber, so a view that subscribes
     * again sees the current loading flag, countdown or error at once.
     */
    private val _viewStateSubject: BehaviorSubject<OtpViewState> = BehaviorSubject.create()

    /**
     * hide() hands callers a plain Observable, so they can read states but cannot cast it back to
     * push their own.
     */
    val viewStateSubject: Observable<OtpViewState> = _viewStateSubject.hide()

    /**
     * Holds both the short wrapper subscriptions from onAction and trackEvent and each request's
     * upstream subscription, which is added in doOnSubscribe. clear() empties it but leaves it
     * usable afterwards.
     */
    private val _disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Each counter is sent to LoginLogger as an attempt number. captchaTimes grows on every
     * captcha page view, codeSendTimes and verifyTimes only on success. None of them is ever
     * reset.
     */
    private var captchaTimes: Int = 0
    private var codeSendTimes: Int = 0
    private var verifyTimes: Int = 0
    /**
     * The last accepted action and when it started, used by tryStartAction to drop repeated taps.
     */
    private var lastAction: OtpAction? = null
    private var lastActionTime: Long = 0L

    /**
     * Drops an action equal (==) to the last accepted one if it comes within 1000 ms. For example,
     * taps at 0 ms and 600 ms start one request, while a third tap at 1200 ms starts another. A
     * rejected tap does not move lastActionTime, and any different action is always accepted and
     * resets the window.
     */
    private fun tryStartAction(action: OtpAction): Boolean {
        // elapsedRealtime is monotonic, so changing the wall clock cannot open or close the
        // window.
        val now = SystemClock.elapsedRealtime()
        if (action == lastAction && now - lastActionTime < TimeUnit.SECONDS.toMillis(1)) return false
        lastAction = action
        lastActionTime = now
        return true
    }

    /**
     * Observable.just runs the filter and the dispatch at once on the caller's thread. The wrapper
     * only gives the debounce a place in the chain.
     */
    fun onAction(action: OtpAction) {
        _disposable.add(
            Observable.just(action)
                .filter { tryStartAction(it) }
                .subscribe {
                    // Each branch starts one independent request. Requests for different actions
                    // can therefore overlap, and each one emits its own Loading(true) and
                    // Loading(false).
                    when (action) {
                        is OtpAction.SendCode -> sendCode(action.otpReqParam, action.sig)
                        is OtpAction.SendCode4Unbind -> sendCode4Unbind(action.otpReqParam, action.sig)
                        is OtpAction.LogIn -> logIn(action.unionToken)
                        is OtpAction.Bind -> bind(action.unionToken)
                        is OtpAction.Unbind -> unbind(action.unbindTypeBean)
                    }
                }
        )
    }

    fun trackEvent(event: OtpLogEvent) {
        _disposable.add(
            Observable.just(event)
                .subscribe {
                    // CaptchaPageView pre-increments, so the first view logs 1. CaptchaSuccess
                    // reuses the count without incrementing, which ties a success to the view
                    // number that came before it.
                    when (event) {
                        is OtpLogEvent.PageView -> trackPageView()
                        is OtpLogEvent.ButtonClick -> trackButtonClick(event.buttonType)
                        is OtpLogEvent.CaptchaPageView -> trackCaptchaPageView(event.scene, ++captchaTimes)
                        is OtpLogEvent.CaptchaSuccess -> trackCaptchaSuccess(event.scene, captchaTimes)
                        // These two are singleton objects, matched by equality rather than with
                        // is.
                        OtpLogEvent.AuthCancel -> trackAuthCancel()
                        OtpLogEvent.AuthSuccess -> trackAuthSuccess()
                    }
                }
        )
    }

    /**
     * Cancels in-flight requests along with everything else. It does not complete the state
     * subject or reset the counters and debounce state.
     */
    fun clear() {
        _disposable.clear()
    }

    /**
     * @param sig 风控token
     */
    private fun sendCode(param: OtpReqParam, sig: String?) {
        // The Loading operators sit downstream of observeOn, so Loading(true) is emitted on the
        // calling thread and Loading(false) follows the success and failure callbacks on the
        // main thread. The subscription is held in _disposable so clear() cancels it.
        AccountApiManager.sendVerificationCode(
            param, sig?.let {
                // The header map exists only when sig is non-null; otherwise null is passed for
                // the headers.
                mapOf("Risk-Authenticate-Sig" to it)
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                _disposable.add(it)
                renderViewState(OtpViewState.Loading(true))
            }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribe(object : NetworkObserver<CodeSendResult>() {
                override fun onRequestSuccess(data: CodeSendResult) {
                    // The pre-increment makes the first successful send log 1.
                    trackOtpSendSuccess(++codeSendTimes)
                    renderViewState(OtpViewState.ShowCountDownTimer(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    // A failure logs the success count so far without incrementing: a failed first
                    // send logs 0, and a success after it logs 1. A null message is logged as an
                    // empty string.
                    trackOtpSendFailed(codeSendTimes, networkError.errorMsg ?: "")
                    // Risk codes open the captcha view instead of an error. Otherwise a null
                    // server message falls back to the tds_network_error_safe_retry string
                    // resource.
                    handleRiskViewError(networkError) {
                        val errorMsg = networkError.errorMsg ?: Res.getStringValue(
                            LifeUtil.getApp(), "tds_network_error_safe_retry"
                        )
                        // Here the message shows as an account error, while sendCode4Unbind shows
                        // it as a code error.
                        renderViewState(OtpViewState.ShowAccountErrorTips(errorMsg))
                    }
                }
            })
    }

    /**
     * @param sig 风控token
     */
    private fun sendCode4Unbind(param: OtpReqParam, sig: String?) {
        // Uses the same pipeline, counters and risk-header handling as sendCode, but calls the
        // unbind-specific send endpoint.
        AccountApiManager.sendVerificationCode4Unbind(
            param, sig?.let {
                mapOf("Risk-Authenticate-Sig" to it)
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Registering the request here lets clear() cancel it before a response arrives.
                _disposable.add(it)
                renderViewState(OtpViewState.Loading(true))
            }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribe(object : NetworkObserver<CodeSendResult>() {
                override fun onRequestSuccess(data: CodeSendResult) {
                    trackOtpSendSuccess(++codeSendTimes)
                    renderViewState(OtpViewState.ShowCountDownTimer(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    trackOtpSendFailed(codeSendTimes, networkError.errorMsg ?: "")
                    handleRiskViewError(networkError) {
                        val errorMsg = networkError.errorMsg ?: Res.getStringValue(
                            LifeUtil.getApp(), "tds_network_error_safe_retry"
                        )
                        renderViewState(OtpViewState.ShowCodeErrorTips(errorMsg))
                    }
                }
            })
    }

    /**
     * Verifies the code by calling union login. verifyTimes counts successes only, in the same way
     * codeSendTimes does.
     */
    private fun logIn(unionToken: UnionToken) {
        AccountApiManager.unionLogin(unionToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                _disposable.add(it)
                renderViewState(OtpViewState.Loading(true))
            }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribe(object : NetworkObserver<XDAccessToken>() {
                override fun onRequestSuccess(data: XDAccessToken) {
                    trackOtpVerifySuccess(++verifyTimes)
                    renderViewState(OtpViewState.UnionLoginSuccess(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    trackOtpVerifyFailed(verifyTimes, networkError.errorMsg ?: "")
                    // The email-conflict check runs first. A conflict code never reaches the risk
                    // check, and the risk check's fallback only runs when neither check matches.
                    handleEmailConflictError(networkError) {
                        handleRiskViewError(networkError) {
                            val errorMsg = networkError.errorMsg ?: Res.getStringValue(
                                LifeUtil.getApp(), "tds_network_error_safe_retry"
                            )
                            renderViewState(OtpViewState.ShowCodeErrorTips(errorMsg))
                        }
                    }
                }
            })
    }

    /**
     * Unlike sending and login, binding logs no analytics; both outcomes only update the view
     * state.
     */
    private fun bind(unionToken: UnionToken) {
        AccountApiManager.unionBind(unionToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                _disposable.add(it)
                renderViewState(OtpViewState.Loading(true))
            }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribe(object : NetworkObserver<BindStatusBean>() {
                override fun onRequestSuccess(data: BindStatusBean) {
                    renderViewState(OtpViewState.BindProcessResult(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleRiskViewError(networkError) {
                        val errorMsg = networkError.errorMsg ?: Res.getStringValue(
                            LifeUtil.getApp(), "tds_network_error_safe_retry"
                        )
                        renderViewState(OtpViewState.ShowCodeErrorTips(errorMsg))
                    }
                }
            })
    }

    /**
     * Mirrors bind, including the BindProcessResult success state and the code-error fallback.
     */
    private fun unbind(unbindTypeBean: UnbindTypeBean) {
        AccountApiManager.unbind(unbindTypeBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                _disposable.add(it)
                renderViewState(OtpViewState.Loading(true))
            }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribe(object : NetworkObserver<BindStatusBean>() {
                override fun onRequestSuccess(data: BindStatusBean) {
                    renderViewState(OtpViewState.BindProcessResult(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleRiskViewError(networkError) {
                        val errorMsg = networkError.errorMsg ?: Res.getStringValue(
                            LifeUtil.getApp(), "tds_network_error_safe_retry"
                        )
                        renderViewState(OtpViewState.ShowCodeErrorTips(errorMsg))
                    }
                }
            })
    }

    /**
     * Every view state, including the loading flag, goes through here, and the subject keeps the
     * last one for late subscribers.
     */
    private fun renderViewState(state: OtpViewState) {
        _viewStateSubject.onNext(state)
    }

    /**
     * Codes 40021, 40901 and 40902 produce EmailConflictError carrying the whole NetworkError. Any
     * other code runs otherWise instead.
     */
    private fun handleEmailConflictError(networkError: NetworkError, otherWise: (() -> (Unit))) {
        when (networkError.bizCode) {
            // Email conflict business codes
            40021,
            40901,
            40902 -> {
                renderViewState(OtpViewState.EmailConflictError(networkError))
            }
            else -> {
                otherWise.invoke()
            }
        }
    }

    /**
     * Codes 40024 and 40025 produce ShowRiskView. Any other code runs otherWise.
     */
    private fun handleRiskViewError(networkError: NetworkError, otherWise: (() -> (Unit))) {
        when (networkError.bizCode) {
            // Codes that require the risk captcha view
            40024,
            40025 -> {
                // The scene is read from errorDataMap under captcha_scene. A missing map, a
                // missing key or a non-String value all give an empty scene.
                val scene =
                    networkError.errorDataMap?.get("captcha_scene") as? String
                renderViewState(OtpViewState.ShowRiskView(scene ?: ""))
            }

            else -> {
                otherWise.invoke()
            }
        }
    }

    /**
     * For phone login, smsLoginPage is given two empty strings.
     */
    private fun trackPageView() {
        if (otpType == PhoneOtpType.Login) {
            // 手机号登录事件
            LoginLogger.getInstance().smsLoginPage("", "")
        } else if (otpType == EmailOtpType.Login) {
            // 邮箱登录事件
            LoginLogger.getInstance().emailLoginPage()
        }
    }

    private fun trackButtonClick(buttonType: OtpLogEvent.ButtonType) {
        if (otpType == PhoneOtpType.Login) {
            // 手机号登录事件
            LoginLogger.getInstance().phoneBtnClick(buttonType.type)
        } else if (otpType == EmailOtpType.Login) {
            // 邮箱登录事件
            LoginLogger.getInstance().emailBtnClick(buttonType.type)
        }
    }

    /**
     * Both login types make the same call. The branches only limit logging to those two types.
     */
    private fun trackCaptchaPageView(scene: String, times: Int) {
        if (otpType == PhoneOtpType.Login) {
            // 手机号登录事件
            LoginLogger.getInstance().captchaPage(scene, times)
        } else if (otpType == EmailOtpType.Login) {
            // 邮箱登录事件
            LoginLogger.getInstance().captchaPage(scene, times)
        }
    }

    private fun trackCaptchaSuccess(scene: String, times: Int) {
        if (otpType == PhoneOtpType.Login) {
            // 手机号登录事件
            LoginLogger.getInstance().captchaSuccess(scene, times)
        } else if (otpType == EmailOtpType.Login) {
            // 邮箱登录事件
            LoginLogger.getInstance().captchaSuccess(scene, times)
        }
    }

    /**
     * Both login types log a cancel as an authorize failure with the fixed reason "Login
     * canceled".
     */
    private fun trackAuthCancel() {
        if (otpType == PhoneOtpType.Login) {
            // 手机号登录事件
            LoginLogger.getInstance().login2AuthorizeFailed("Login canceled")
        } else if (otpType == EmailOtpType.Login) {
            // 邮箱登录事件
            LoginLogger.getInstance().login2AuthorizeFailed("Login canceled")
        }
    }

    private fun trackAuthSuccess() {
        if (otpType == PhoneOtpType.Login) {
            // 手机号登录事件
            LoginLogger.getInstance().login2AuthorizeSuccess()
        } else if (otpType == EmailOtpType.Login) {
            // 邮箱登录事件
            LoginLogger.getInstance().login2AuthorizeSuccess()
        }
    }

    /**
     * From here down, each helper picks the mobile or email logger method by otpType and passes
     * the attempt number through unchanged.
     */
    private fun trackOtpSendSuccess(times: Int) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpSendSuccess(times)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpSendSuccess(times)
        }
    }

    private fun trackOtpSendFailed(times: Int, reason: String) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpSendFailed(times, reason)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpSendFailed(times, reason)
        }
    }

    private fun trackOtpVerifySuccess(times: Int) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpVerifySuccess(times)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpVerifySuccess(times)
        }
    }

    private fun trackOtpVerifyFailed(times: Int, reason: String) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpVerifyFailed(times, reason)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpVerifyFailed(times, reason)
        }
    }

}
