/*
 * Alert dialog that requires the user to retype an exact confirmation string before the positive
 * action runs. newInstance puts the texts into the arguments and the callback into a field.
 * getContentView inflates the input layout and shows the expected string as the hint. The right
 * button compares the typed text with that string and either shows an inline error or calls
 * onRightClick and dismisses. The left and close buttons call their callbacks and dismiss without
 * checking the input, and the system bars are hidden while the dialog is up.
 */
package com.xd.sdk.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.xd.sdk.common.R;
import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.widget.AbstractAlertDialog;

public class AccountConfirmDialog extends AbstractAlertDialog {
    public static final String TAG = "AccountConfirmDialog";
    private static final String CONFIRM_TITLE = "CONFIRM_TITLE";
    private static final String CONFIRM_CONTENT = "CONFIRM_CONTENT";
    private static final String CONFIRM_NEGATIVE = "CONFIRM_NEGATIVE";
    private static final String CONFIRM_POSITIVE = "CONFIRM_POSITIVE";
    private static final String CONFIRM = "CONFIRM";
    private ImageView mIvClear;
    private EditText mEtInput;
    private TextView mTvError;
    /**
     * Set from the CONFIRM argument in getContentView; it serves as both the hint and the required
     * answer.
     */
    private String checkResultStr;
    /**
     * Tracks whether the error tip is shown, so the text watcher resets it only after a failed
     * attempt.
     */
    private boolean isErrorTipsShowing = false;
    /**
     * Held only in a field and not in the arguments, so a fragment the system recreates has a null
     * callback; every use checks for null first.
     */
    private AbstractAlertDialog.AlertClickCallback mCallback;

    /**
     * Each label and the expected answer go into the arguments. For example, confirm "DELETE"
     * means only exactly that text enables the positive action.
     */
    public static AccountConfirmDialog newInstance(String title, String content, String negative, String positive, String confirm, AbstractAlertDialog.AlertClickCallback callback) {
        AccountConfirmDialog dialog = new AccountConfirmDialog();
        dialog.mCallback = callback;
        Bundle b = new Bundle();
        b.putString(CONFIRM_TITLE, title);
        b.putString(CONFIRM_CONTENT, content);
        b.putString(CONFIRM_NEGATIVE, negative);
        b.putString(CONFIRM_POSITIVE, positive);
        b.putString(CONFIRM, confirm);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public View getContentView() {
        Activity activity = getActivity();
        // When the activity is gone, no view is built.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return null;
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            // Without arguments there are no labels and no expected answer, so the dialog closes
            // itself.
            dismissAllowingStateLoss();
            return null;
        }
        // If CONFIRM was not supplied this is null, and equals(null) is then always false, so the
        // positive button can never confirm.
        this.checkResultStr = arguments.getString(CONFIRM);
        View v = LayoutInflater.from(activity).inflate(Res.getLayoutId(activity, "tds_alert_confirm_content"), null, false);
        // Width -1 is MATCH_PARENT. The -2 height (WRAP_CONTENT) is then replaced by a fixed 132
        // dp converted to pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.height = Res.dip2px(activity, 132.0f);
        v.setLayoutParams(layoutParams);
        TextView tvTitle = (TextView) v.findViewById(Res.getViewId(activity, "tv_alert_confirm_title"));
        tvTitle.setText(arguments.getString(CONFIRM_TITLE));
        TextView tvContent = (TextView) v.findViewById(Res.getViewId(activity, "tv_alert_confirm_content"));
        tvContent.setText(arguments.getString(CONFIRM_CONTENT));
        this.mEtInput = (EditText) v.findViewById(Res.getViewId(activity, "et_alert_confirm"));
        this.mIvClear = (ImageView) v.findViewById(Res.getViewId(activity, "iv_input_clear"));
        this.mIvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountConfirmDialog.this.mEtInput.setText("");
                // Clearing the input also hides any error tip.
                AccountConfirmDialog.this.updateInputErrorTipsView(false);
            }
        });
        this.mTvError = (TextView) v.findViewById(Res.getViewId(activity, "tv_alert_input_error"));
        this.mTvError.setText(Res.getStringValue(activity, "tds_input_error"));
        this.mEtInput.setHint(this.checkResultStr);
        this.mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible (0) only while the input has text; otherwise it is
                // GONE (8).
                AccountConfirmDialog.this.mIvClear.setVisibility(AccountConfirmDialog.this.mEtInput.getText().toString().length() > 0 ? 0 : 8);
                // The error tip disappears as soon as the user types after a failed attempt.
                // Deleting text down to empty leaves it showing.
                if (AccountConfirmDialog.this.isErrorTipsShowing && s != null && s.length() > 0) {
                    AccountConfirmDialog.this.updateInputErrorTipsView(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return v;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Hides both the status and navigation bars through the compat controller; this is skipped
        // silently if the dialog or its window does not exist yet.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    @Override
    public AbstractAlertDialog.Event leftEvent() {
        // Only the negative label is read here; this button never looks at the input.
        Bundle arguments = getArguments();
        return new AbstractAlertDialog.Event(arguments.getString(CONFIRM_NEGATIVE), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccountConfirmDialog.this.mCallback != null) {
                    AccountConfirmDialog.this.mCallback.onLeftClick();
                }
                AccountConfirmDialog.this.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public AbstractAlertDialog.Event rightEvent() {
        Bundle arguments = getArguments();
        return new AbstractAlertDialog.Event(arguments.getString(CONFIRM_POSITIVE), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = AccountConfirmDialog.this.getActivity();
                // If the activity is gone the click does nothing and the dialog stays open.
                if (ActivityUtils.isActivityNotAlive(activity)) {
                    return;
                }
                // Confirm only when the user typed exactly the expected text
                String userInputStr = AccountConfirmDialog.this.mEtInput.getText().toString();
                // The comparison is exact and case-sensitive, with no trimming. With an expected
                // "DELETE", both "delete" and "DELETE " show the error and keep the dialog open.
                if (!userInputStr.equals(AccountConfirmDialog.this.checkResultStr)) {
                    AccountConfirmDialog.this.updateInputErrorTipsView(true);
                    return;
                }
                if (AccountConfirmDialog.this.mCallback != null) {
                    AccountConfirmDialog.this.mCallback.onRightClick();
                }
                AccountConfirmDialog.this.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public View.OnClickListener closeEvent() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only notifies onCloseClick, never onLeftClick or onRightClick.
                if (AccountConfirmDialog.this.mCallback != null) {
                    AccountConfirmDialog.this.mCallback.onCloseClick();
                }
                AccountConfirmDialog.this.dismissAllowingStateLoss();
            }
        };
    }

    @Override
    public int[] getLayoutParams() {
        // The array holds width then height, and stays {0, 0} if the activity is gone. Otherwise
        // the width is 335 dp in pixels and the height is -2 (WRAP_CONTENT).
        int[] params = new int[2];
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return params;
        }
        params[0] = Res.dip2px(activity, 335.0f);
        params[1] = -2;
        return params;
    }

    private void updateInputErrorTipsView(boolean isShow) {
        if (isShow) {
            this.isErrorTipsShowing = true;
            // The error state shows the tip (0 is VISIBLE) and switches the input to the error
            // background.
            this.mTvError.setVisibility(0);
            this.mEtInput.setBackgroundResource(R.drawable.tds_alert_input_error);
            return;
        }
        this.isErrorTipsShowing = false;
        // The tip is hidden with INVISIBLE (4) rather than GONE, so it keeps its space and the
        // layout does not jump; the normal input background is restored.
        this.mTvError.setVisibility(4);
        this.mEtInput.setBackgroundResource(R.drawable.tds_alert_negative_bg);
    }
}
