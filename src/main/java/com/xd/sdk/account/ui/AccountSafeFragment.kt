/*
 * initView binds the views, then creates the presenter, attaches this view and starts load. The
 * presenter answers through showCurrentAccountInfo, showBindAccount or showError. Row clicks
 * either go back to the presenter or open a bind flow whose result reloads the list. The presenter
 * is detached in onDestroy, pairing with the attach in initView.
 */
package com.xd.sdk.account.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.xd.sdk.account.R
import com.xd.sdk.account.XDAccountCore
import com.xd.sdk.account.base.AccountContract
import com.xd.sdk.account.bean.AccountBindBean
import com.xd.sdk.account.impl.AccountSafePresenterImpl
import com.xd.sdk.account.utils.LoginEntriesHelper
import com.xd.sdk.account.v2.domain.LoginTaskFactory
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.account.v2.ui.AuthFragment
import com.xd.sdk.common.base.gone
import com.xd.sdk.common.base.visible
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.UIUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.widget.AbstractAlertDialog
import com.xd.sdk.core.ui.BaseDialogFragment
import com.xd.sdk.common.R as CommonR

/**
 * The user center (AccountSafeView, driven by AccountSafePresenterImpl): the signed-in user, a row
 * per bindable login type with Link or Unlink, and for a guest whose config allows it the account
 * deletion, confirmed by typing a word (AccountConfirmDialog). TapTap, Apple and Steam link through
 * their v2 auth task (the token goes to handlerUnionToken); email, and phone outside CN, through
 * bindByType's code dialog; the other types through the presenter's own sign-in.
 */
class AccountSafeFragment : BaseDialogFragment(), AccountContract.AccountSafeView {
    /**
     * Null until initView runs; every use is null-safe, so clicks before that do nothing.
     */
    private var presenter: AccountContract.AccountSafePresenter? = null
    private var llBindContainer: LinearLayout? = null
    private var tvUserInfo: TextView? = null
    private var tvError: TextView? = null
    private var tvDeleteAccount: TextView? = null

    companion object {
        const val TAG = "AccountSafeFragment"

        @JvmStatic
        fun newInstance() = AccountSafeFragment()
    }

    override fun getLayoutResId(): Int = R.layout.xd_acc_dialog_account_safe

    override fun initView(view: View) {
        llBindContainer = view.findViewById(R.id.ll_bind_container)
        tvUserInfo = view.findViewById(R.id.tv_user_info)
        tvError = view.findViewById(R.id.tv_error)
        tvDeleteAccount = view.findViewById(R.id.tv_delete_account)
        tvDeleteAccount?.setOnClickListener { confirmDeletion() }
        view.findViewById<View>(R.id.iv_close).setOnClickListener { dismissAllowingStateLoss() }
        // attachView must come before load so that load's results have a view to call.
        presenter = AccountSafePresenterImpl(activity).also {
            it.attachView(this)
            it.load()
        }
    }

    override fun returnSignIn() {
        dismissAllowingStateLoss()
    }

    override fun showCurrentAccountInfo(user: XDGUser) {
        // If the type lookup throws for an unknown loginType, the name falls back to "". The user
        // id and that name then fill the localized template.
        val type = runCatching { LoginEntriesHelper.getLoginEntryTypeByType(user.loginType).getName() }.getOrDefault("")
        tvUserInfo?.text = getLocalizedString(CommonR.string.xd_acc_user_center_user).format(user.id, type)
        // Deletion is offered only when both hold: the user signed in as a guest, and the
        // bind-entries config allows guest deletion. Otherwise the entry is gone.
        val canDelete = user.loginType == LoginEntryType.GUEST.type &&
                LoginEntriesHelper.isGuestConfigurationCanDeleteAccount(XDConfigManager.getInstance().xdConfig?.bindEntriesConfig)
        if (canDelete) tvDeleteAccount?.visible() else tvDeleteAccount?.gone()
    }

    /**
     * The rows are rebuilt from scratch on each call, so a reload after a bind replaces the list
     * instead of adding to it. A previous error is hidden first.
     */
    override fun showBindAccount(bindList: List<AccountBindBean>) {
        tvError?.gone()
        val container = llBindContainer ?: return
        container.removeAllViews()
        bindList.forEach { bean ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = UIUtils.dp2px(40f)
            }
            row.addView(TextView(activity).apply {
                text = bean.loginEntryType.getName()
                setTextColor(Color.parseColor("#222222"))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // A bound type may be unlinked unless its config says it can't (canUnBind other than 1).
            val canUnbind = bean.accountBindConfig == null || bean.accountBindConfig.canUnBind == 1
            // An unbound row always gets Link. A bound row gets Unlink only when canUnbind holds;
            // e.g. isBind true with canUnBind 0 shows just the name.
            if (!bean.isBind || canUnbind) {
                row.addView(TextView(activity).apply {
                    text = getLocalizedString(if (bean.isBind) CommonR.string.xd_acc_unbind else CommonR.string.tds_bind)
                    setTextColor(Color.parseColor(if (bean.isBind) "#F64C4C" else "#FF6600"))
                    setOnClickListener { onRowClick(bean) }
                })
            }
            container.addView(row)
        }
    }

    /**
     * Bound rows, whatever their type, go straight to the presenter. Unbound rows are routed by
     * login type.
     */
    private fun onRowClick(bean: AccountBindBean) {
        // Once the fragment is detached from its activity, the click does nothing.
        val activity = activity ?: return
        val type = bean.loginEntryType
        if (bean.isBind) {
            presenter?.handlerBindAccount(bean)
            return
        }
        when {
            // The auth task runs inside an AuthFragment committed at once. On success the
            // presenter gets the type name and the union token. An auth error changes nothing on
            // screen.
            type == LoginEntryType.TAP_TAP || type == LoginEntryType.APPLE || type == LoginEntryType.STEAM ->
                activity.fragmentManager.beginTransaction().add(
                    AuthFragment.newInstance(LoginTaskFactory.createAuthTask(type), object : AuthFragment.AuthCallback {
                        override fun onAuthSuccess(unionToken: UnionToken) {
                            presenter?.handlerUnionToken(type.getName(), unionToken)
                        }

                        override fun onAuthError(exception: LoginException) {
                        }
                    }), "AuthFragment"
                ).commitNowAllowingStateLoss()

            // && binds tighter than ||, so EMAIL always takes this branch but PHONE only outside
            // CN. CN phone falls to the presenter's own sign-in.
            type == LoginEntryType.EMAIL || type == LoginEntryType.PHONE && !XDConfigManager.getInstance().isRegionTypeCN ->
                XDAccountCore.getInstance().bindByType(activity, type) { success, _ ->
                    if (success) XDAccountCore.getInstance().userStatusCallback?.userStatusChange(1, type.getName().uppercase(java.util.Locale.US))
                    presenter?.load()
                }

            else -> presenter?.handlerBindAccount(bean)
        }
    }

    private fun confirmDeletion() {
        // The same localized word is shown inside the dialog text and is the word the user must
        // type. Only the right button deletes; left and close do nothing.
        val word = getLocalizedString(CommonR.string.xd_acc_delete_account_confirm)
        AccountConfirmDialog.newInstance(
            getLocalizedString(CommonR.string.xd_acc_delete_account),
            getLocalizedString(CommonR.string.xd_acc_delete_account_content).format(word),
            getLocalizedString(CommonR.string.xd_acc_cancel),
            getLocalizedString(CommonR.string.xd_acc_confirm),
            word,
            object : AbstractAlertDialog.AlertClickCallback {
                override fun onLeftClick() {}

                override fun onRightClick() {
                    presenter?.deleteAccount()
                }

                override fun onCloseClick() {}
            }
        ).show(fragmentManager, AccountConfirmDialog.TAG)
    }

    /**
     * The bind rows are cleared and the message is shown in their place. The next showBindAccount
     * hides it again.
     */
    override fun showError(error: String) {
        llBindContainer?.removeAllViews()
        tvError?.text = error
        tvError?.visible()
    }

    override fun showToast(toast: String) {
        ToastUtils.showShort(activity, toast)
    }

    /**
     * Detaching here pairs with attachView in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter?.unAttachView()
    }
}
