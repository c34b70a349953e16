/*
 * Turns a one-shot OTP dialog into an RxJava Single. process builds the dialog with a result
 * listener and shows it on the activity's platform fragment manager. The listener later completes
 * the Single with the dialog's data or with an error. T is only an unchecked cast of whatever the
 * dialog returns, so callers pick T to match the dialog's payload.
 */
package com.xd.sdk.account.v2.domain.otp

import android.app.Activity
import com.xd.sdk.account.v2.base.OtpTask
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.ui.otp.OtpLoginDialogFragment
import com.xd.sdk.account.v2.ui.otp.OtpType
import com.xd.sdk.common.utils.XDLogger
import io.reactivex.Single

/**
 * [OtpType] 验证流程的具体实现类
 * 将 [OtpLoginDialogFragment] 转换为可观察的 RxJava Single 对象
 */
class OtpLoginImpl<T : Any>(private val otpType: OtpType) : OtpTask<T> {
    override fun process(activity: Activity): Single<T> {
        return Single.create { emitter ->
            val otpLoginDialogFragment = OtpLoginDialogFragment.newInstance(
                otpType,
                object  : OtpLoginDialogFragment.OnOtpResultListener {
                    override fun onResult(result: Result<Any?>) {
                        // A result that arrives after the subscriber has disposed is only logged,
                        // because the emitter would drop any emission made then.
                        if (emitter.isDisposed) {
                            XDLogger.w("OtpLogin emitter is disposed")
                            return
                        }
                        if (result.isSuccess) {
                            val data = result.getOrNull()
                            if (data != null) {
                                // 登录成功
                                @Suppress("UNCHECKED_CAST")
                                emitter.onSuccess(data as T)
                                return
                            }
                        }
                        // This is reached both for failures and for a success that carries null
                        // data; in the null case exceptionOrNull is null, so a generic
                        // UnknownException is emitted instead.
                        emitter.onError(result.exceptionOrNull() ?: LoginException.UnknownException("OtpLogin failed with unknown exception"))
                    }
                }
            )

            // When the activity is finishing, no dialog is shown and the Single emits an error.
            if (activity.isFinishing || otpLoginDialogFragment.isAdded) {
                emitter.onError(LoginException.UnknownException("OtpLogin activity is finishing"))
                return@create
            }

            val fragmentManager = activity.fragmentManager
            otpLoginDialogFragment.show(fragmentManager, "EmailOtpDialogFragment")
        }
    }

}
