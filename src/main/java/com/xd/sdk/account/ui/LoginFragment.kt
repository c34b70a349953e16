/*
 * Shows a login picker dialog. newInstance stores the entries config in the arguments and keeps
 * the result callback; onViewCreated attaches the presenter and hands it that config, and the
 * presenter answers through the view methods such as showSignIn and showToast. A tapped entry runs
 * the presenter's login, whose callback forwards every result to mCallback but dismisses the
 * dialog only on success. The close button and back press report a cancel error, and onDestroy
 * detaches the presenter.
 */
package com.xd.sdk.account.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.xd.sdk.account.R
import com.xd.sdk.account.base.AccountContract
import com.xd.sdk.account.entity.LoginEntriesConfig
import com.xd.sdk.account.impl.AccountSignInPresenterImpl
import com.xd.sdk.account.utils.LoginEntriesHelper
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.callback.CallbackStub
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.utils.ActivityUtils
import com.xd.sdk.common.utils.CheckClickHelper
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.core.ui.BaseDialogFragment
import com.xd.sdk.core.utils.image.ImageLoader

open class LoginFragment : BaseDialogFragment(), AccountContract.AccountSignInView {

    companion object {
        const val TAG = "LoginFragment"

        /** The callback of the last picker made, for the fragment the system recreates without it. */
        private var lastCallback: CallbackStub<XDGUser>? = null

        /**
         * The config is kept in the arguments Bundle. The callback, which a Bundle can't hold, is
         * kept in a field on this instance and in lastCallback.
         */
        fun newInstance(config: LoginEntriesConfig, callback: CallbackStub<XDGUser>?): LoginFragment {
            val fragment = LoginFragment()
            val args = Bundle()
            args.putParcelable("LoginEntry", config)
            fragment.arguments = args
            fragment.setCallback(callback)
            lastCallback = callback
            return fragment
        }
    }

    private var llSignInVerContainer: LinearLayout? = null
    private var llSignInHorContainer: LinearLayout? = null

    private var llLogoContainer: LinearLayout? = null
    /**
     * Receives success, failure and cancel results; while it is null, every result is dropped.
     */
    var mCallback: CallbackStub<XDGUser>? = null

    override fun getLayoutResId(): Int {
        return R.layout.xd_acc_dialog_sign_in
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation), the fragment has no callback of its own.
        if (savedInstanceState != null && mCallback == null) {
            setCallback(lastCallback)
        }
    }

    override fun onDialogBackPressed() {
        // Reports the same cancel error as the close button before the base class handles the back
        // press.
        mCallback?.onCallback(null, XDGError(60010, Res.getStringValue(activity, "tds_authorization_cancel"), "USER CANCELED"))

        super.onDialogBackPressed()
    }

    override fun initView(view: View) {

        // Dismissing with state loss allowed lets the close button work even after the activity
        // has saved its state.
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            mCallback?.onCallback(null, XDGError(60010, Res.getStringValue(activity, "tds_authorization_cancel"), "USER CANCELED"))
            dismissAllowingStateLoss()
        }

        llSignInVerContainer = view.findViewById(R.id.ll_sign_in_ver_container)
        llSignInHorContainer = view.findViewById(R.id.ll_sign_in_hor_container)
        llLogoContainer = view.findViewById(R.id.ll_logo_container)

        showDistributionLogo()
    }

    /**
     * Lazy, so the presenter is built on first use, normally in onViewCreated. A result with a
     * non-null user and no error closes the dialog; any failure leaves it open so another entry
     * can be tried.
     */
    private val mSignInPresenter: AccountSignInPresenterImpl by lazy{
        AccountSignInPresenterImpl(activity, object : CallbackStub<XDGUser>(){
            override fun onCallback(user: XDGUser?, xdgError: XDGError?) {
                mCallback?.onCallback(user, xdgError)
                if (user != null && xdgError == null) {
                    dismissAllowingStateLoss()
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is attached before the entries are filtered; when the arguments or the config
        // are missing, filterLoginEntries is never called.
        mSignInPresenter.attachView(this)

        arguments?.getParcelable<LoginEntriesConfig>("LoginEntry")?.let {
            mSignInPresenter.filterLoginEntries(it)
        }
    }

    override fun setupDialogSize(width: Int, height: Int) {
        // The passed width and height are ignored; the dialog is always 335 by 288 dp, converted
        // to pixels.
        super.setupDialogSize(Res.dip2px(activity, 335F), Res.dip2px(activity, 288F))
    }

    private fun createSignInVerticalButton(loginEntryType: LoginEntryType, isLastIndex: Boolean) {
        // Vertical buttons call login directly, without the anti-shake check the horizontal ones
        // use.
        llSignInVerContainer?.addView(LoginEntriesHelper.createLoginVerView(activity, loginEntryType, isLastIndex) {
            mSignInPresenter.login(loginEntryType)
        })
    }

    private fun createSignInHorizontalButton(loginEntryType: LoginEntryType) {
        llSignInHorContainer?.addView(LoginEntriesHelper.createLoginHorView(activity, loginEntryType) {
            //防抖动
            if(CheckClickHelper.antiShakeClickWithTips()) return@createLoginHorView
            mSignInPresenter.login(loginEntryType)
        })
    }

    override fun showToast(toast: String) {
        // The toast is shown only when the fragment still has an activity that is alive.
        activity?.takeIf { ActivityUtils.isActivityAlive(it) }?.let {
            ToastUtils.showShort(it, toast)
        }
    }

    override fun showSignIn(loginEntryList: List<LoginEntryType>?) {
        // A null or empty list returns early and adds no buttons.
        if (null == loginEntryList || loginEntryList.isEmpty()) {
            return
        }
        // The horizontal row is shown only for more than two entries. With four entries, indices 0
        // and 1 become vertical buttons (index 1 flagged as last) and 2 and 3 fill the visible
        // row; with two entries both are vertical and the row is gone.
        llSignInHorContainer?.visibility = if (loginEntryList.size > 2) {
            View.VISIBLE
        } else {
            View.GONE
        }

        loginEntryList.forEachIndexed { index, it ->
            if (index < 2) {
                createSignInVerticalButton(it, index == 1)
            } else {
                createSignInHorizontalButton(it)
            }
        }
    }

    override fun showDistributionLogo() {
        // Returns without adding views when there is no config, no gameLogos, or an empty list.
        val logoUrlArr = XDConfigManager.getInstance().xdConfig?.gameLogos?.let {
            if (it.isEmpty()) {
                null
            } else {
                it
            }
        } ?: return
        logoUrlArr.forEach {
            // Each URL adds a 62 by 14 dp image with 20 dp start and end margins; nothing is added
            // when the container is null.
            llLogoContainer?.apply {
                val imageView = ImageView(activity)
                val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    Res.dip2px(activity, 62f),
                    Res.dip2px(activity, 14f)
                )
                layoutParams.marginStart = Res.dip2px(activity, 20f)
                layoutParams.marginEnd = Res.dip2px(activity, 20f)
                imageView.layoutParams = layoutParams
                ImageLoader.get(activity)
                    .load(it)
                    .into(imageView)
                addView(imageView)
            }
        }
    }

    override fun dismissSignIn() {
        dismissAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reading the lazy property here builds a presenter if onViewCreated never ran.
        mSignInPresenter.unAttachView()
    }

    private fun setCallback(mCallback: CallbackStub<XDGUser>?) {
        this.mCallback = mCallback
    }
}
