/*
 * Builds an alert dialog with a title, a body that can hold clickable links and two labelled
 * buttons, plus a close action. `newInstance` stores all texts in the fragment's argument bundle,
 * but keeps the click callback only in a field. The overridden hooks supply the inflated content
 * view, the button labels with their handlers, and the window width. `initView` also hides the
 * system bars on the dialog window. Every button first calls the matching callback method, if a
 * callback was given, and then dismisses the dialog.
 */
package com.xd.sdk.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.UIUtils;
import com.xd.sdk.common.widget.AbstractAlertDialog;

public class AccountSimpleContentDialog extends AbstractAlertDialog {

    public static final String TAG = "AccountSimpleContentDialog";

    private static final String ACCOUNT_TITLE = "ACCOUNT_TITLE";
    private static final String ACCOUNT_CONTENT = "ACCOUNT_CONTENT";
    private static final String ACCOUNT_LEFT = "ACCOUNT_LEFT";
    private static final String ACCOUNT_RIGHT = "ACCOUNT_RIGHT";
    /**
     * Held only in this field and not in the bundle, so it is null when the framework recreates
     * the fragment through its no-arg constructor; every handler checks for null before calling
     * it.
     */
    private AlertClickCallback mCallback;

    public static AccountSimpleContentDialog newInstance(
            String title,
            CharSequence content,
            String leftText,
            String rightText,
            AlertClickCallback callback
    ) {
        Bundle args = new Bundle();
        args.putString(ACCOUNT_TITLE, title);
        // `putCharSequence` is used rather than `putString` so that spans in the content, such as
        // clickable links, survive into the `TextView` that uses `LinkMovementMethod` below.
        args.putCharSequence(ACCOUNT_CONTENT, content);
        args.putString(ACCOUNT_LEFT, leftText);
        args.putString(ACCOUNT_RIGHT, rightText);
        AccountSimpleContentDialog dialog = new AccountSimpleContentDialog();
        dialog.setArguments(args);
        dialog.mCallback = callback;

        return dialog;
    }

    @Override
    public View getContentView() {
        Activity activity = getActivity();
        // With no live activity there is nothing to inflate against, so the method returns null
        // instead of a view.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return null;
        }

        // Inflating with a null parent drops the root's XML layout params, which is why new params
        // are built and set right after.
        View contentView = LayoutInflater.from(activity)
                .inflate(Res.getLayoutId(activity, "tds_tv_alert_unattach_content"), null, false);

        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Overrides the `WRAP_CONTENT` height just given, fixing the content area at 132dp
        // whatever the text length.
        viewParams.height = Res.dip2px(activity, 132.0F);
        contentView.setLayoutParams(viewParams);

        TextView title = contentView.findViewById(Res.getViewId(activity, "tv_alert_un_attach_title"));
        title.setText(getArguments().getString(ACCOUNT_TITLE));
        TextView content = contentView.findViewById(Res.getViewId(activity, "tv_alert_un_attach_content"));
        content.setText(getArguments().getCharSequence(ACCOUNT_CONTENT));
        // Without this movement method, `ClickableSpan`s in the content would render but not
        // respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        return contentView;
    }

    @Override
    public void initView(View contentView) {
        super.initView(contentView);
        // The dialog or its window may not exist yet; each guard returns silently and leaves the
        // system bars as they are.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        WindowInsetsControllerCompat controllerCompat =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (controllerCompat == null) {
            return;
        }

        controllerCompat.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public Event leftEvent() {
        return new Event(getArguments().getString(ACCOUNT_LEFT), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onLeftClick();
                }

                // `dismissAllowingStateLoss` avoids the exception a plain dismiss would throw if
                // the click lands after the state has been saved.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public Event rightEvent() {
        return new Event(getArguments().getString(ACCOUNT_RIGHT), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onRightClick();
                }

                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public View.OnClickListener closeEvent() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onCloseClick();
                }

                dismissAllowingStateLoss();
            }
        };
    }

    /**
     * [width, height]
     */
    @Override
    public int[] getLayoutParams() {
        // If the activity is gone, both entries stay 0.
        int[] ret = new int[2];
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return ret;
        }

        int width = Res.getScreenWidth(activity);
        int w = Res.dip2px(activity, 335.0F);
        // On a 1080px screen at density 3, 335dp is 1005px, so the width is 1005. On a 900px
        // screen the width is 900 − 60 = 840, keeping a 20dp margin.
        ret[0] = width < w ? width - UIUtils.INSTANCE.dp2px(20) : w;
        ret[1] = ViewGroup.LayoutParams.WRAP_CONTENT;
        return ret;
    }
}
