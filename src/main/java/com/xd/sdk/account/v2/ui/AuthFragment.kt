/*
 * Runs one authorization through an AuthTask and reports the result to an AuthCallback. onCreate
 * subscribes to authorize(this), which runs on the io scheduler and delivers its result on the
 * main thread. On success or failure it hides the loading indicator, shows a toast on failure,
 * invokes the callback, and removes itself. onActivityResult forwards activity results to the same
 * repository. The mDismissed flag ensures that removal is committed at most once per attachment,
 * and onDestroy disposes any pending subscription.
 */
package com.xd.sdk.account.v2.ui

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.xd.sdk.account.v2.base.AuthTask
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.account.v2.domain.model.toLoginException
import com.xd.sdk.common.utils.NetworkUtils
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.widget.LoadingManager
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AuthFragment : Fragment() {

    companion object {
        const val TAG = "AuthFragment"

        /**
         * Dependencies are set as plain fields, not arguments. An instance built any other way,
         * such as by framework restoration through the no-arg constructor, has null fields and
         * takes the fallback branch in onCreate.
         */
        fun newInstance(authRepository: AuthTask, authCallback: AuthCallback): AuthFragment {
            val fragment = AuthFragment()

            fragment.authRepository = authRepository
            fragment.authCallback = authCallback

            return fragment
        }
    }

    private var authRepository: AuthTask? = null
    private var authCallback: AuthCallback? = null
    /**
     * Stored in onSubscribe so that onDestroy can cancel delivery of a result to a destroyed
     * fragment.
     */
    private var authDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        authRepository?.let {
            it.authorize(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<UnionToken> {
                    override fun onSubscribe(d: Disposable) {
                        authDisposable = d
                    }

                    // Cancellation gets its own toast. Any other error chooses the message by
                    // current connectivity, so a failure while offline shows the network-error
                    // string instead of the generic one.
                    override fun onError(e: Throwable) {
                        // close loading
                        LoadingManager.dismissLoading()

                        // show toast
                        if (e is LoginException.CancelException) {
                            ToastUtils.showShort(activity, Res.getStringValue(activity, "tds_authorization_cancel"))
                        } else {
                            ToastUtils.showShort(activity, Res.getStringValue(activity, if (NetworkUtils.isNetworkAvailable(activity)) "tds_authorization_failed" else "tds_network_error_login"))
                        }

                        // callback
                        authCallback?.onAuthError(e.toLoginException())

                        // remove this fragment
                        dismiss()
                    }

                    override fun onSuccess(t: UnionToken) {
                        // close loading
                        LoadingManager.dismissLoading()

                        // callback
                        authCallback?.onAuthSuccess(t)

                        // remove this fragment
                        dismiss()
                    }
                })
        }
            ?: run {
                // Reached only when no repository was supplied. The callback, if present, still
                // receives an UnknownException.
                XDLogger.w("unexpected error, Auth Fragment has been created without authRepository")

                authCallback?.onAuthError(LoginException.UnknownException("Auth Fragment has been created without authRepository"))

                val fragment = this
                // Removal is posted to a later main-thread message, so the transaction is not
                // committed while onCreate is still running. The check skips it if the fragment
                // was already removed or detached by then.
                Handler(Looper.getMainLooper()).post {
                    if (fragment.isAdded && !fragment.isRemoving) {
                        fragment.dismiss()
                    }
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Lets the AuthTask receive results of activities started against this fragment.
        authRepository?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * 标记 Fragment 是否被移除
     */
    private var mDismissed = false

    /**
     * Reset on attach so a reattached instance can dismiss itself again.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mDismissed = false
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, any later dismiss call becomes a no-op.
        mDismissed = true
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // If the view is torn down before any result arrived, the fragment removes itself rather
        // than staying attached.
        if (!mDismissed) {
            dismiss()
        }
    }

    override fun onDestroy() {
        authDisposable?.dispose()
        authDisposable = null
        super.onDestroy()
    }

    private fun dismiss() {
        // Makes dismiss idempotent, since onSuccess, onError, the posted fallback and
        // onDestroyView can all reach it.
        if (mDismissed) {
            return
        }
        mDismissed = true
        fragmentManager?.beginTransaction()?.apply {
            remove(this@AuthFragment)
            // Commits synchronously and does not throw if state was already saved, at the cost of
            // the removal possibly being lost on restore.
            commitNowAllowingStateLoss()
        }
    }

    /**
     * In the subscription path both methods are called on the main thread, just before the
     * fragment removes itself.
     */
    interface AuthCallback {
        fun onAuthSuccess(unionToken: UnionToken)
        fun onAuthError(exception: LoginException)
    }
}
