/*
 * Shows a URL inside a full-screen dialog with a title bar, a web view clipped to rounded corners,
 * and a tap-to-retry error panel. The URL and an optional fixed title travel in the fragment
 * arguments set by newInstance. initView reads them, wires the buttons and page callbacks, then
 * starts loading. A loading indicator is shown when a load starts and is dismissed when the page
 * completes or reports an error; on an error the retry panel also appears. Back navigation walks
 * the web history before closing the dialog, and the root container's side padding follows the
 * screen orientation.
 */
package com.xd.sdk.common.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.sdk.common.R;
import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.UIUtils;
import com.xd.sdk.core.ui.XDFullscreenDialogFragment;
import com.xd.sdk.core.widget.LoadingManager;

public class WebViewDialogFragment extends XDFullscreenDialogFragment {

    public static final String TAG = "WebViewDialogFragment";

    /**
     * Argument keys; each key is present only when newInstance received a non-empty value for it.
     */
    protected static final String ARGUMENT_TITLE = "argument_title";
    protected static final String ARGUMENT_URL = "argument_url";

    /**
     * Timeout in milliseconds handed to the loading indicator: 30 × 1000 = 30000.
     */
    private static final int TIME_OUT = 30 * 1000;

    protected ImageView webBackImageView;
    protected ImageView webCloseImageView;

    protected TextView webTitleTextView;
    protected TextView netErrorTextView;
    protected LinearLayout titleBar;
    protected LinearLayout netErrorView;
    protected FrameLayout flContentContainer;

    protected TDSWebView containerWebView;
    protected LinearLayout llRootContainer;

    /**
     * Title from the arguments; when it is non-empty it stays fixed and page titles reported by
     * the web view are ignored.
     */
    private String argumentTitle;

    /**
     * Builds the fragment with its argument bundle. A null or empty title or URL is left out of
     * the bundle, so initView keeps the layout's own title and loadWebView loads nothing.
     */
    public static WebViewDialogFragment newInstance(String title, String url) {

        Bundle args = new Bundle();
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        fragment.setArguments(args);
        if (!TextUtils.isEmpty(title)) {
            args.putString(ARGUMENT_TITLE, title);
        }
        if (!TextUtils.isEmpty(url)) {
            args.putString(ARGUMENT_URL, url);
        }
        return fragment;
    }

    /**
     * Hardware back first pops the web history. The default dialog handling runs only when there
     * is no history, or when the web view has already been released in onDestroy.
     */
    @Override
    protected void onDialogBackPressed() {
        if (containerWebView != null && containerWebView.canGoBack()) {
            containerWebView.goBack();
        } else {
            super.onDialogBackPressed();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.tds_common_webview_fullscreen;
    }

    /**
     * Looks up every view first, then returns early if the activity is not alive, leaving no
     * listeners set and nothing loaded. The steps after that assume every lookup found its view.
     */
    @Override
    public void initView(View view) {
        llRootContainer = view.findViewById(R.id.ll_root_container);
        titleBar = view.findViewById(R.id.title_bar);
        flContentContainer = view.findViewById(R.id.fl_content_container);
        webBackImageView = titleBar.findViewById(R.id.iv_back);
        webCloseImageView = titleBar.findViewById(R.id.iv_close);
        webTitleTextView = titleBar.findViewById(R.id.tv_title);

        netErrorView = view.findViewById(R.id.ll_error_view);
        netErrorTextView = view.findViewById(R.id.tv_error_tips);

        containerWebView = view.findViewById(R.id.containerWebView);
        Activity activity = getActivity();

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            argumentTitle = arguments.getString(ARGUMENT_TITLE, "");
            if (!TextUtils.isEmpty(argumentTitle)) {
                webTitleTextView.setText(argumentTitle);
            }
        }

        // The on-screen back arrow mirrors hardware back but closes with dismissAllowingStateLoss,
        // so it also works after the instance state has been saved.
        webBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (containerWebView.canGoBack()) {
                    containerWebView.goBack();
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });

        webCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        containerWebView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public void onReceivedTitle(String title) {
                // A page title is used only when no argument title was given; a null page title
                // clears the text.
                if (TextUtils.isEmpty(argumentTitle)) {
                    webTitleTextView.setText(title == null ? "" : title);
                }
            }

            @Override
            public void onPageLoadingCompleted() {
                LoadingManager.dismissLoading();
            }

            // A failed load hides the spinner and shows the retry panel.
            @Override
            public void showErrorView() {
                LoadingManager.dismissLoading();
                netErrorView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Returning false lets the web view load every link itself.
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {}
        });

        // The outline is a rectangle of the web view's current size with 8dp rounded corners; it
        // takes effect only because setClipToOutline is enabled below.
        containerWebView.setOutlineProvider(new ViewOutlineProvider() {

            @Override
            public void getOutline(View view, Outline outline) {
                int width = view.getWidth();
                int height = view.getHeight();
                float cornerRadius = UIUtils.INSTANCE.dp2px(getActivity(), 8.0F);

                outline.setRoundRect(0, 0, width, height, cornerRadius);

            }
        });

        containerWebView.setClipToOutline(true);

        // Loading starts before the error panel is prepared; the panel's text, hidden state and
        // retry listener are set right after.
        loadWebView();

        // 初始化错误界面
        netErrorTextView.setText(Res.getStringValue(activity, "tds_network_error_retry"));
        netErrorView.setVisibility(View.GONE);
        // Tapping the panel reloads the argument URL and hides the panel; if the load fails again,
        // showErrorView shows it once more.
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadWebView();
                netErrorView.setVisibility(View.GONE);
            }
        });

        // Only landscape is handled here. In portrait the layout's own padding stays until
        // onConfigurationChanged runs.
        Resources resources = getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adaptScreenLandscape();
            }
        }
    }

    @Override
    public View getTitleBarContainerView() {
        return titleBar;
    }

    @Override
    public View getContentContainerView() {
        return flContentContainer;
    }

    /**
     * Loads the argument URL and shows the loading indicator with the 30-second timeout. It does
     * nothing when the activity is not alive, the arguments are missing or the URL is empty.
     */
    private void loadWebView() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            String url = arguments.getString(ARGUMENT_URL, "");
            if (!TextUtils.isEmpty(url)) {
                containerWebView.loadUrl(url);
                LoadingManager.showLoading(activity, TIME_OUT);
            }
        }
    }

    /**
     * Landscape gives the root container 35dp side padding and portrait gives 5dp; top and bottom
     * padding are set to zero in both cases.
     */
    private void adaptScreenLandscape() {
        int dpPadding =  UIUtils.INSTANCE.dp2px(35.0F);
        llRootContainer.setPadding(dpPadding, 0, dpPadding, 0);
    }

    private void adaptScreenPortrait() {
        int dpPadding =  UIUtils.INSTANCE.dp2px(5.0F);
        llRootContainer.setPadding(dpPadding, 0, dpPadding, 0);
    }

    /**
     * Reapplies the padding after a rotation; any orientation other than landscape gets the
     * portrait padding.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adaptScreenLandscape();
        } else {
            adaptScreenPortrait();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the web view and clears the reference, so later back presses skip the history
        // check and fall through to the default handling.
        if (containerWebView != null) {
            containerWebView.destroy();
            containerWebView = null;
        }
        super.onDestroy();
    }
}
