/*
 * Shows the account cancellation web page inside a dialog and reacts to where it navigates. A URL
 * containing "success" hides the back button, and once such a URL enters the history the
 * cancellation is recorded, so the close button then logs the user out through XDGAccount.logout
 * before dismissing. Page callbacks dismiss the shared loading indicator and show the network
 * error view when loading fails. On devices judged to have a navigation bar, the dialog reapplies
 * fullscreen system UI flags whenever system UI visibility changes.
 */
package com.xd.sdk.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.xd.sdk.account.XDGAccount;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.common.widget.TDSWebView;
import com.xd.sdk.common.widget.WebViewDialogFragment;
import com.xd.sdk.core.widget.LoadingManager;

import java.lang.reflect.Method;

public class AccountCancellationDialogFragment extends WebViewDialogFragment {
    /**
     * Set only in doUpdateVisitedHistory and read only by the close button, which decides from it
     * whether to log out.
     */
    private boolean isCancellationSuccess = false;

    /**
     * The URL goes into the arguments under "argument_url". Putting it in after setArguments still
     * works because the fragment holds the same Bundle object. A null or empty URL leaves the key
     * absent.
     */
    public static AccountCancellationDialogFragment newInstance(String url) {
        Bundle b = new Bundle();
        AccountCancellationDialogFragment fragment = new AccountCancellationDialogFragment();
        fragment.setArguments(b);
        if (!TextUtils.isEmpty(url)) {
            b.putString("argument_url", url);
        }
        return fragment;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        // Remote debugging of web contents is enabled only outside the release environment.
        if (!EnvHelper.isReleaseEnv()) {
            TDSWebView.setWebContentsDebuggingEnabled(true);
        }
        this.webCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the account is cancelled, closing the page also logs the user out
                if (AccountCancellationDialogFragment.this.isCancellationSuccess) {
                    Activity a = AccountCancellationDialogFragment.this.getActivity();
                    if (a != null) {
                        XDGAccount.logout(a);
                    }
                }
                // Dismissing with state loss allowed avoids an exception when the click arrives
                // after the activity has saved its state.
                AccountCancellationDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        this.containerWebView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public void onPageLoadingCompleted() {
                LoadingManager.dismissLoading();
            }

            @Override
            public void onReceivedTitle(String title) {
                AccountCancellationDialogFragment.this.webTitleTextView.setText(title);
            }

            @Override
            public void showErrorView() {
                LoadingManager.dismissLoading();
                // 0 is View.VISIBLE, so the error view is shown over the page.
                AccountCancellationDialogFragment.this.netErrorView.setVisibility(0);
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Both branches return false, so the WebView always loads the URL itself. A
                // "success" URL only hides the back button here; 4 is View.INVISIBLE, which keeps
                // the button's layout space.
                if (url.contains("success")) {
                    AccountCancellationDialogFragment.this.webBackImageView.setVisibility(4);
                    return false;
                }
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {
                // This is a plain substring match, so "success" anywhere in the URL, including its
                // query, marks the cancellation as done.
                if (url.contains("success")) {
                    AccountCancellationDialogFragment.this.isCancellationSuccess = true;
                    AccountCancellationDialogFragment.this.webBackImageView.setVisibility(4);
                }
            }
        });
        setupSystemUIListener();
    }

    private void setupSystemUIListener() {
        // Each early return leaves system UI handling untouched: when no navigation bar is
        // detected, or when the dialog, window or decor view is not yet available.
        if (!checkDeviceHasNavigationBar(getActivity())) {
            return;
        }
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        final View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Re-apply immersive fullscreen flags whenever the system bars reappear
                decorView.setSystemUiVisibility(3846);
            }
        });
    }

    /**
     * Starts from the framework boolean resource config_showNavigationBar when it exists
     * (getIdentifier returns 0 when it is missing, which keeps false). Any reflection failure is
     * logged and the resource-based answer is kept.
     */
    private static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // The qemu.hw.mainkeys system property overrides the resource value
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties.get is static, so the object passed as the first invoke argument is
            // ignored.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // A value of "1" means no navigation bar and "0" means there is one; any other value
            // keeps the resource result.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            XDLogger.w("checkDeviceHasNavigationBar error: " + e.getMessage());
        }
        return hasNavigationBar;
    }
}
