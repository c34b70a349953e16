/*
 * Shows a scrollable notice after the user declines the agreement, with an exit button and a back
 * button, and reports the choice through a listener. newInstance is the only place the listener
 * gets set. initView fills the texts from string resources looked up by name and wires both
 * buttons to onClick. The back button and the system back key both call onCheck, the exit button
 * calls onDisagree, and either button then dismisses the dialog.
 */
package com.xd.sdk.common.ui;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.xd.sdk.common.R;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.core.ui.BaseDialogFragment;

public class AgreementDisagreeTipsDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "AgreementDisagreeTipsDialogFragment";

    /**
     * Set only through newInstance and kept only in this field, so a fragment built any other way
     * has no listener. Every use is null-checked, and in that case the buttons just dismiss.
     */
    private IButtonClickListener mListener;
    private TextView tvTips;
    private TextView btnDisagree;
    private TextView btnCheckProtocol;

    public static AgreementDisagreeTipsDialogFragment newInstance(IButtonClickListener listener) {
        AgreementDisagreeTipsDialogFragment fragment = new AgreementDisagreeTipsDialogFragment();
        fragment.setButtonClickListener(listener);
        return fragment;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_agreement_disagree_tips;
    }

    @Override
    protected void onDialogBackPressed() {
        // Pressing the system back key counts the same as pressing the back button.
        if (mListener != null) {
            mListener.onCheck();
        }
        super.onDialogBackPressed();
    }

    @Override
    public void initView(View view) {
        tvTips = view.findViewById(R.id.tv_tips);
        btnDisagree = view.findViewById(R.id.btn_disagree);
        btnCheckProtocol = view.findViewById(R.id.btn_check_protocol);

        tvTips.setText(Res.getStringValue(getActivity(), "xdg_decline_agreement_tips"));
        btnDisagree.setText(Res.getStringValue(getActivity(), "xdg_common_exit_game"));
        btnCheckProtocol.setText(Res.getStringValue(getActivity(), "xdg_common_back"));

        // Lets long tip text scroll inside its own view instead of being cut off.
        tvTips.setMovementMethod(ScrollingMovementMethod.getInstance());

        btnDisagree.setOnClickListener(this);
        btnCheckProtocol.setOnClickListener(this);
        convertData();
    }

    @Override
    public void onClick(View v) {
        if (v == btnDisagree) {
            if (mListener != null) {
                mListener.onDisagree();
            }
            // Allows dismissal even after the activity has saved its state, so a late click does
            // not throw.
            dismissAllowingStateLoss();
        } else if (v == btnCheckProtocol) {
            if (mListener != null) {
                mListener.onCheck();
            }
            dismissAllowingStateLoss();
        }
    }

    /**
     * 设置回调
     *
     * @param listener 回调监听
     */
    private void setButtonClickListener(IButtonClickListener listener) {
        this.mListener = listener;
    }

    private void convertData() {

    }

    public interface IButtonClickListener {
        /**
         * 拒绝回调
         */
        void onDisagree();

        /**
         * 查看回调
         */
        void onCheck();

    }
}
