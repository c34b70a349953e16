/*
 * Shows a notice that the agreements are not yet accepted, with a scrollable message and two
 * buttons whose texts come from string resources. Each button, and the back key, reports one
 * boolean to the listener. The value is true only for the button that checks the protocol, and
 * both buttons then close the dialog.
 */
package com.xd.sdk.common.ui

import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView

import com.xd.sdk.common.R
import com.xd.sdk.common.utils.Res
import com.xd.sdk.core.ui.BaseDialogFragment

class UncheckAgreementTipsDialogFragment : BaseDialogFragment() {

    companion object {

        const val TAG = "UncheckAgreementTipsDialogFragment"

        /**
         * The listener is kept in a field rather than in the arguments; it may be null, and then
         * the buttons only dismiss the dialog.
         */
        fun newInstance(
            listener: IButtonClickListener?
        ): UncheckAgreementTipsDialogFragment {
            val dialogFragment = UncheckAgreementTipsDialogFragment()
            dialogFragment.buttonClickListener = listener
            return dialogFragment
        }
    }

    override fun getLayoutResId(): Int = R.layout.dialog_agreement_disagree_tips

    private var buttonClickListener: IButtonClickListener? = null

    /**
     * A back press is reported as the negative choice before the base class handles it.
     */
    override fun onDialogBackPressed() {
        buttonClickListener?.onButtonClick(isPositiveButton = false)
        super.onDialogBackPressed()
    }

    override fun initView(view: View) {
        view.findViewById<TextView>(R.id.tv_tips)?.apply {
            text =
                Res.getStringValue(activity, "xdg_agreement_agree_all_dialog_content")
            // Lets a long message scroll within the bounds of the TextView.
            movementMethod = ScrollingMovementMethod.getInstance()
        }

        view.findViewById<TextView>(R.id.btn_disagree)?.apply {
            text =
                Res.getStringValue(activity, "xdg_agreement_agree_all_dialog_negative_button")
            setOnClickListener {
                buttonClickListener?.onButtonClick(false)
                dismissAllowingStateLoss()
            }
        }

        // This is the only path that reports true to the listener.
        view.findViewById<TextView>(R.id.btn_check_protocol)?.apply {
            text =
                Res.getStringValue(activity, "xdg_agreement_agree_all_dialog_positive_button")
            setOnClickListener {
                buttonClickListener?.onButtonClick(true)
                dismissAllowingStateLoss()
            }
        }
    }

    interface IButtonClickListener {
        /**
         * @param isPositiveButton 是否点击了确认按钮
         */
        fun onButtonClick(isPositiveButton: Boolean)
    }

}
