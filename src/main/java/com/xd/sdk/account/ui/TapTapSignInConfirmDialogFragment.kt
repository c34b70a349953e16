package com.xd.sdk.account.ui

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xd.sdk.account.R
import com.xd.sdk.account.utils.PermissionScopeConfig
import com.xd.sdk.account.utils.TapOneKeySignInHelper
import com.xd.sdk.account.utils.TapSignInConfirmManager
import com.xd.sdk.core.ui.BaseDialogFragment

/**
 * Asks the user to confirm a TapTap sign-in before it starts, listing the permissions the game
 * asks for (TapOneKeySignInHelper). Optional permissions can be unticked; the confirm button hands
 * the ticked ones to onOneKeySignIn, the close button and back report onSignInCancel. The listener
 * is held by TapSignInConfirmManager while the dialog is up.
 */
class TapTapSignInConfirmDialogFragment : BaseDialogFragment() {

    interface ITapSignInConfirmListener {
        fun onOneKeySignIn(permissionArray: Array<out String>)
        fun onSignInCancel()
    }

    companion object {
        @JvmStatic
        fun newInstance(listener: ITapSignInConfirmListener): TapTapSignInConfirmDialogFragment {
            TapSignInConfirmManager.instance.registerSignInConfirmListener(listener)
            return TapTapSignInConfirmDialogFragment()
        }
    }

    private val permissionScopeConfigList: List<PermissionScopeConfig> by lazy {
        TapOneKeySignInHelper.getPermissionScopeConfigList() ?: emptyList()
    }

    override fun getLayoutResId(): Int = R.layout.xd_acc_dialog_tap_sign_in_confirm

    override fun initView(view: View) {
        val container = view.findViewById<LinearLayout>(R.id.ll_permission_container)
        permissionScopeConfigList.forEach { config ->
            container.addView(CheckBox(view.context).apply {
                text = config.permissionDescription?.takeIf { config.isSupportShowDescription } ?: config.permissionKey
                isChecked = config.isSelected
                isEnabled = config.isEnable
                setOnCheckedChangeListener { _, isChecked -> config.isSelected = isChecked }
            })
        }
        view.findViewById<TextView>(R.id.tv_sign_in_confirm).setOnClickListener {
            val permissions = TapOneKeySignInHelper.getSelectedPermissionsArray(permissionScopeConfigList) ?: emptyArray()
            finish()?.onOneKeySignIn(permissions)
        }
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()?.onSignInCancel()
        }
    }

    override fun onDialogBackPressed() {
        finish()?.onSignInCancel()
    }

    /**
     * Dismisses the dialog and hands back the listener once; a second tap finds none.
     */
    private fun finish(): ITapSignInConfirmListener? {
        val listener = TapSignInConfirmManager.instance.getTapSignInConfirmListener()
        TapSignInConfirmManager.instance.removeSignInConfirmListener()
        dismissAllowingStateLoss()
        return listener
    }
}
