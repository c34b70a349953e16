/*
 * Shows a fullscreen dialog that asks SupportViewModel for a support URL built from the "path" and
 * "params" arguments, then renders the view model's states: a loading indicator, the resolved URL
 * or an error view. On success the URL goes either to WebRequest or to SupportDialogManager,
 * depending on XDConfigManager, and the dialog dismisses itself. initView adds the state observer
 * before it sends the first Get action, and it keeps that request so the error view can send it
 * again when tapped.
 */
package com.xd.sdk.support.ui

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.xd.sdk.common.base.gone
import com.xd.sdk.common.base.visible
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.ui.XDFullscreenDialogFragment
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.support.R
import com.xd.sdk.support.domain.model.CustomerServiceReqParams
import com.xd.sdk.support.tap.SupportDialogManager
import com.xd.sdk.web.WebRequest
import com.xd.sdk.web.bean.WebParams

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

internal class XDSupportDialogFragment : XDFullscreenDialogFragment() {

    /**
     * Lazy, so the arguments are read on first use, after newInstance has set them; a missing
     * bundle or key gives isLogin = false.
     */
    private val mViewModel: SupportViewModel by lazy {
        SupportViewModel(isLogin = arguments?.getBoolean("isLogin") ?: false)
    }

    private val disposable: CompositeDisposable = CompositeDisposable()
    private var flTitleBar: FrameLayout? = null
    private var titleBar: LinearLayout? = null
    private var llErrorView: LinearLayout? = null
    /**
     * The last request sent. It stays null until initView builds it, and until then a tap on the
     * error view sends nothing.
     */
    private var reqParams: CustomerServiceReqParams? = null

    override fun getLayoutResId(): Int {
        return R.layout.dialog_xd_support
    }

    override fun getTitleBarContainerView(): View? {
        return flTitleBar
    }

    override fun getContentContainerView(): View? {
        return llErrorView
    }

    override fun setupDialogSize(screenWidth: Int, screenHeight: Int) {
        super.setupDialogSize(screenWidth, screenHeight)
    }

    override fun initView(view: View) {
        flTitleBar = view.findViewById(R.id.fl_title_bar)
        titleBar = view.findViewById(R.id.title_bar)
        // The back button is hidden, so the close button is the only control here that dismisses
        // the dialog.
        view.findViewById<ImageButton>(com.xd.sdk.common.R.id.iv_back)?.gone()
        view.findViewById<ImageButton>(com.xd.sdk.common.R.id.iv_close)?.setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(com.xd.sdk.common.R.id.tv_error_tips)?.text =
            Res.getStringValue(activity, "tds_network_error_retry")
        llErrorView = view.findViewById(R.id.ll_error_view)
        // Hides the error view and sends the stored request again; further states arrive through
        // the same observer.
        llErrorView?.setOnClickListener {
            llErrorView?.gone()
            reqParams?.let { mViewModel.onAction(SupportAction.Get(it)) }
        }
        addViewStateObserver()
        // A missing or null path becomes an empty string, while params may stay null.
        val path = arguments?.getString("path") ?: ""
        val params = arguments?.getString("params")
        val reqParams = CustomerServiceReqParams(path, params)
        mViewModel.onAction(SupportAction.Get(reqParams))
        // Stored so that the retry handler sends the same request object.
        this.reqParams = reqParams
    }

    private fun addViewStateObserver() {
        disposable.add(mViewModel.viewStateSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it) {
                    is SupportViewState.Loading -> {
                        // Loading(true) shows the indicator on the activity, and Loading(false)
                        // dismisses it through LoadingManager.
                        if (it.isLoading) {
                            activity.showLoading()
                        } else {
                            LoadingManager.dismissLoading()
                        }
                    }

                    is SupportViewState.GetSupportUrlSuccess -> {
                        // If the fragment has no activity, nothing is opened, but the dialog is
                        // still dismissed below.
                        activity?.let { activity ->
                            if (XDConfigManager.getInstance().isXD()) {
                                WebRequest.openWebPage(
                                    WebParams.newBuilder()
                                        .activity(activity)
                                        .url(it.url)
                                        .build()
                                )
                            } else {
                                // The activity is set on SupportDialogManager before showDialog is
                                // called with the URL.
                                SupportDialogManager.setActivity(activity)
                                SupportDialogManager.showDialog(it.url)
                            }
                        }
                        dismissAllowingStateLoss()
                    }

                    is SupportViewState.GetSupportUrlError -> {
                        // The dialog stays open and shows the title bar and error view, so the
                        // user can retry or close.
                        XDLogger.e("GetSupportUrlError: ${it.error.message}")
                        flTitleBar?.visible()
                        llErrorView?.visible()
                    }

                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model is released first, and then clear() disposes the subscription so no
        // further states reach this fragment.
        mViewModel.release()
        disposable.clear()
    }

    companion object {
        const val TAG: String = "XDSupportDialogFragment"

        /**
         * A null path or params is stored as is; initView turns a null path into "".
         */
        fun newInstance(isLogin: Boolean, path: String?, params: String?) =
            XDSupportDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("isLogin", isLogin)
                    putString("path", path)
                    putString("params", params)
                }
            }
    }

}
