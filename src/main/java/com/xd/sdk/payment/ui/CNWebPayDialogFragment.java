/*
 * Shows a payment web page in a dialog-hosted WebView and turns the page's signals into
 * WebPayCallback results. The page reports back in two ways. One is URL fragments (#success,
 * #cancel), caught in shouldOverrideUrlLoading. The other is JSON messages sent through the
 * injected _xd_jsbridge.invoke into the xd_android interface, handed to CommonJSHandler and
 * delivered to onJSJsonDataCall, which dispatches them in handleJSCallbackData. Links that are not
 * web or JavaScript URLs leave the WebView as Intents, and intent: URIs are launched only when
 * their scheme matches the list fetched in onCreate. The close button, back press and page signals
 * all end the dialog, and the WebView and close button are re-laid out whenever the orientation
 * changes.
 */
package com.xd.sdk.payment.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xd.sdk.common.base.CommonJSHandler;
import com.xd.sdk.common.base.ICommonJSInterface;
import com.xd.sdk.common.base.ICommonMessageHandler;
import com.xd.sdk.common.base.NetRespObserver;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.callback.OnNetReqResultListener;
import com.xd.sdk.common.net.Api;
import com.xd.sdk.common.net.HostManager;
import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.UIUtils;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.common.widget.TDSWebView;
import com.xd.sdk.core.ui.BaseDialogFragment;
import com.xd.sdk.core.widget.LoadingManager;
import com.xd.sdk.payment.R;
import com.xd.sdk.payment.analytics.PaymentLogger;
import com.xd.sdk.payment.entities.WebSchemesConfig;
import com.xd.sdk.payment.payjs.XDPayJSInterface;
import com.xd.sdk.payment.service.OSSWebSchemeApiService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment that also acts as the message handler for its own CommonJSHandler, so bridge
 * messages from the page arrive in onJSJsonDataCall.
 */
public class CNWebPayDialogFragment extends BaseDialogFragment implements ICommonMessageHandler {

    public static final String TAG = "CNWebPayDialogFragment";

    /**
     * Bundle keys written by newInstance; only the URL key is read back, in initView.
     */
    private static final String ARGUMENT_TITLE = "argument_title";
    private static final String ARGUMENT_URL = "argument_url";

    /**
     * 制定action名称，H5发送消息给客户端。通用！！！
     */
    private static final String JS_ACTION_OPEN_BROWSER = "action_openBrowser";
    /**
     * Page-sent action that shows or hides the close button; the BY_OWN variant below carries the
     * same payload but is built by the fallback runnable in handleCloseButton.
     */
    private static final String JS_ACTION_HANDLE_CLOSE_BUTTON = "action_handleCloseButton";
    private static final String JS_ACTION_PAYMENT_CANCEL = "action_paymentCancel";
    private static final String JS_ACTION_PAYMENT_RESULT = "action_paymentResult";

    // 关闭按钮的显隐动作，由客户端自行发出
    private static final String JS_ACTION_HANDLE_CLOSE_BUTTON_BY_OWN = "action_handleCloseButtonByOwn";


    /**
     * JS 接口回调的支付结果
     * 0：取消 1: 成功 其余，失败
     */
    private static final int JS_PAYMENT_RESULT_CANCEL = 0;
    private static final int JS_PAYMENT_RESULT_SUCCESS = 1;

    /**
     * Passed to LoadingManager.showLoading each time loadWebView starts a load.
     */
    private static final int TIME_OUT = 5000;

    protected LinearLayout netErrorView;
    protected TextView netErrorTextView;
    protected TDSWebView containerWebView;
    private ImageView ivClose;
    /**
     * Starts as the argument URL and is overwritten by every URL seen in shouldOverrideUrlLoading,
     * so a retry from the error view reloads the last attempted page rather than the first one.
     */
    private String currentLoadUrl;

    /**
     * Created in initView and released in onDestroy; it carries both page messages and the delayed
     * close-button fallback.
     */
    private CommonJSHandler<CNWebPayDialogFragment> mHandler;

    /**
     * Created lazily on the first hide request and reused afterwards, which lets a later hide
     * cancel the earlier pending post before rescheduling.
     */
    private Runnable mCloseButtonHideFallbackRunnable;

    // 从OSS获取的scheme列表
    private List<String> androidSchemesData;

    /**
     * May be null; every result path checks it before calling, and the dialog still dismisses when
     * it is absent.
     */
    private WebPayCallback webPayCallback;
    public void setWebPayCallback(WebPayCallback payCallback){
        webPayCallback = payCallback;
    }

    /**
     * Receiver of the outcome of the web payment; one of these is called on each exit path, just
     * before the dialog dismisses.
     */
    public interface WebPayCallback {

        void payCompleted();

        void payCancel();

        void payFailed(int errorCode, String msg);
    }

    /**
     * Entry point for bridge messages coming from mHandler; all parsing and dispatch happen in
     * handleJSCallbackData.
     */
    @Override
    public void onJSJsonDataCall(String jsData) {
        handleJSCallbackData(jsData);
    }

    /**
     * Empty title or URL is not stored, so initView reads the default "" and loadWebView then
     * loads nothing. Putting into the Bundle after setArguments still works because it is the same
     * Bundle object.
     */
    public static CNWebPayDialogFragment newInstance(String title, String url) {
        final Bundle args = new Bundle();
        final CNWebPayDialogFragment fragment = new CNWebPayDialogFragment();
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
     * Starts the scheme-list fetch early so it has a chance to finish before the page issues
     * intent: links; until it does, androidSchemesData stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchOSSWebSchemeData();
    }

    /**
     * Back press is treated as a user cancel and is reported before the base class handles the
     * press.
     */
    @Override
    protected void onDialogBackPressed() {
        if(webPayCallback != null){
            webPayCallback.payCancel();
        }
        super.onDialogBackPressed();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.xdg_dialog_web_pay_cn;
    }

    /**
     * Asynchronous: the request runs on the io scheduler and the result is delivered on the main
     * thread. A failure is only logged, which leaves androidSchemesData null, so
     * handleSchemeIntent launches no intent: links.
     */
    protected void fetchOSSWebSchemeData() {
        Api.getInstance().getService(HostManager.getReplacedHost("https://website.cdn.example/"), OSSWebSchemeApiService.class)
                .fetchOSSWebSchemesData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver(new OnNetReqResultListener<WebSchemesConfig>() {
                    @Override
                    public void onSuccess(WebSchemesConfig data) {
                        if (data != null) {
                            androidSchemesData = data.intentSchemes;
                        }
                    }

                    @Override
                    public void onFailure(int code, XDGError errorMsg) {
                        XDLogger.e("fetchOSSWebSchemeData had an error: " + errorMsg.getMessage());
                    }
                }));
    }

    @Override
    public void initView(View container) {
        // Built before the Activity-alive check, so onDestroy can release it even when initView
        // returns early.
        mHandler = new CommonJSHandler<>(this);

        ivClose = container.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing by the button counts as a cancel, not a failure.
                if(webPayCallback != null){
                    webPayCallback.payCancel();
                }
                dismissAllowingStateLoss();
            }
        });
        netErrorView = container.findViewById(R.id.netErrorView);
        netErrorTextView = container.findViewById(R.id.netErrorTextView);
        containerWebView = container.findViewById(R.id.containerWebView);

        final Activity activity = getActivity();
        // When the Activity is gone, the WebView is never configured or loaded, but the views
        // found above stay assigned.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            // 需要校验Activity是否存活，避免During mActivity being destroyed
            return;
        }

        final Bundle arguments = getArguments();
        if (arguments != null) {
            currentLoadUrl = arguments.getString(ARGUMENT_URL, "");
        }

        containerWebView.setBackgroundColor(Color.TRANSPARENT);
        // Rounds the WebView corners with a radius of 8 dp converted to pixels. setClipToOutline
        // below is what makes the page content actually clip to that shape.
        containerWebView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.INSTANCE.dp2px(getActivity(),8));
            }
        });
        containerWebView.setClipToOutline(true);
        containerWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 100 closes the loading indicator that loadWebView opened.
                if (newProgress == 100) {
                    LoadingManager.dismissLoading();
                    if (EnvHelper.isLogDebuggable()) {
                        XDLogger.d("WebPayDialogFragment: onPageLoadingCompleted().");
                    }
                }
            }
        });
        containerWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("TDSWebView onReceivedError: errorCode = " + errorCode +
                            ", description = " + description +
                            ", failingUrl = " + failingUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures swap the page for about:blank and show the retry view;
                // failed subresources such as images or scripts leave the page as it is.
                if (request.isForMainFrame()) {
                    // 显示网络错误界面
                    view.loadUrl("about:blank");
                    showErrorView();
                }   // 否则忽略这个错误，因为可能不是主要框架
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs on every page start because each navigation gets a new window object. It
                // defines window._xd_jsbridge.invoke, which forwards a string to the xd_android
                // interface registered below, and window._xd_jsbridge.env as an empty object.
                XDLogger.i("inject interface on start");
                //    注入 JsBridge
                final String jsBridgeStr = "javascript:;(function (window) {\n" +
                        "  window._xd_jsbridge = {\n" +
                        "    invoke: function (urlString) {\n" +
                        "      try {\n" + "" +
                        "             window.xd_android.methodInvoke(urlString)" +
                        "      } catch (error) {\n" +
                        "        console.error('xd-jsbridge error::', error)\n" +
                        "      }\n" +
                        "    },\n" +
                        "  };\n" +
                        "  window._xd_jsbridge.env = {};\n" +
                        "})(window);";
                containerWebView.evaluateJavascript(jsBridgeStr, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String jsonValue) {
                        XDLogger.i("inject interface value: " + jsonValue);
                    }
                });
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("TDSWebView shouldOverrideUrlLoading: url = " + url);
                }
                // Recorded before the checks, so even a success or cancel URL becomes the retry
                // target.
                currentLoadUrl = url;

                if (url.contains("#success")) {
                    // 支付成功
                    if (webPayCallback != null) {
                        webPayCallback.payCompleted();
                    }
                    dismissAllowingStateLoss();
                } else if (url.contains("#cancel")) {
                    // 取消支付
                    if (webPayCallback != null) {
                        webPayCallback.payCancel();
                    }
                    dismissAllowingStateLoss();
                } else {
                    // URLs without a result fragment are routed by scheme: web and JavaScript URLs
                    // stay in the WebView, and the rest become Intents.
                    return handlerShouldOverrideUrlLoading(url);
                }

                // Reached only for the success and cancel branches, after the dialog has been
                // asked to dismiss.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Registered as window.XDWebInterface; each of its three methods forwards the order
        // identifiers straight to PaymentLogger for analytics.
        containerWebView.addJavascriptInterface(new XDPayJSInterface() {
            @JavascriptInterface
            @Override
            public void logCreateOrder(String orderId, String userId, String paymentMethod) {
                PaymentLogger.getInstance().logWebCreateOrder(orderId, userId, paymentMethod);
            }

            @JavascriptInterface
            @Override
            public void logOrderCreateSuccess(String orderId, String userId, String paymentMethod) {
                PaymentLogger.getInstance().logWebOrderCreateSuccess(orderId, userId, paymentMethod);
            }

            @JavascriptInterface
            @Override
            public void logOrderCreateFailed(String orderId, String userId, String error, String details) {
                PaymentLogger.getInstance().logWebOrderCreateFailed(orderId, userId, error, details);
            }
        }, "XDWebInterface");
        // 添加与JS交互的接口
        containerWebView.addJavascriptInterface(new ICommonJSInterface() {
            /**
             * JS通过js bridge调用
             */
            @JavascriptInterface
            @Override
            public void methodInvoke(String jsDataString) {
                // mHandler is the only route from the page to handleJSCallbackData; the injected
                // _xd_jsbridge.invoke reaches this method.
                if (mHandler != null) {
                    // 通过js bridge注入的js触发调用方法
                    mHandler.sendJSMethodInvokeData(jsDataString);
                }
            }
        }, "xd_android");

        // The first load uses the argument URL, because shouldOverrideUrlLoading has not run yet
        // at this point.
        loadWebView();

        netErrorTextView.setText(Res.getStringValue(activity,"tds_network_error_retry"));
        netErrorView.setVisibility(View.GONE);
        // 网络重连
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads currentLoadUrl, which may be a later page than the original
                // argument URL.
                loadWebView();
                // 重连隐藏网络错误界面
                netErrorView.setVisibility(View.GONE);
            }
        });

        // 横竖屏适配
        Resources resources = getResources();
        // Applies the landscape layout at creation. Portrait relies on the layout resource's own
        // values until onConfigurationChanged switches orientation.
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adaptScreenLandscape();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PaymentLogger.getInstance().callPaymentPage();
    }

    /**
     * Shared by the first load and the error-view retry. The loading indicator is shown only when
     * a URL is actually loaded, and it is dismissed either by the progress-100 callback or by
     * showErrorView.
     */
    private void loadWebView() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            // 需要校验Activity是否存活，避免During mActivity being destroyed
            return;
        }
        // An empty URL loads nothing and shows no loading indicator, so the dialog stays blank.
        if (!TextUtils.isEmpty(currentLoadUrl)) {
            containerWebView.loadUrl(currentLoadUrl);
            LoadingManager.showLoading(activity, TIME_OUT);
        }
    }

    /**
     * 分发处理JS回调的JSON
     */
    private void handleJSCallbackData(String jsonStr) {
        // Messages must be JSON of the form {"name": action, "data": payload}; an action name not
        // listed here is silently ignored.
        if (TextUtils.isEmpty(jsonStr)) {
            XDLogger.e("handleJSCallbackData jsonStr is empty");
            return;
        }
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("handleJSCallbackData jsonStr: " + jsonStr);
        }
        try {
            // Any exception from a branch below, including an Activity launch failure in
            // openBrowser, is caught at the end of this method and only logged.
            JSONObject jsonObject = new JSONObject(jsonStr);
            String name = jsonObject.optString("name");
            if (JS_ACTION_OPEN_BROWSER.equals(name)) {
                // 调起外部浏览器
                openBrowser(jsonObject.optString("data"));
            } else if (JS_ACTION_HANDLE_CLOSE_BUTTON.equals(name)
                    || JS_ACTION_HANDLE_CLOSE_BUTTON_BY_OWN.equals(name)) {
                // 处理关闭按钮的显隐
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    // isShow defaults to true when the key is missing.
                    boolean isShow = data.optBoolean("isShow", true);
                    // A missing duration reads as 0, so a hide request without one schedules the
                    // fallback to run almost at once.
                    long duration = data.optLong("duration");
                    handleCloseButton(isShow, duration);
                } else {
                    XDLogger.e("handle close button parse jsonStr error: data is null.");
                }
            } else if (JS_ACTION_PAYMENT_CANCEL.equals(name)) {
                // 取消支付处理
                boolean isCancel = jsonObject.optBoolean("data");
                // The data is a plain boolean; false or a non-boolean value reads as false, which
                // keeps the dialog open.
                handlePaymentCancel(isCancel);
            } else if (JS_ACTION_PAYMENT_RESULT.equals(name)) {
                // 处理支付结果回调
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    // A missing result reads as 0 and is therefore reported as a cancel. For
                    // example, {"result":2,"msg":"x"} becomes payFailed(2, "x").
                    int result = data.optInt("result");
                    String msg = data.optString("msg");
                    handlePaymentResult(result, msg);
                } else {
                    XDLogger.e("handle payment result parse jsonStr error: data is null.");
                }
            }
        } catch (JSONException e) {
            XDLogger.e("handleJSCallbackData parse jsonStr error: " + e.getMessage());
        } catch (Exception e) {
            XDLogger.e("handleJSCallbackData error: " + e.getMessage());
        }
    }

    /**
     * 调起外部浏览器
     */
    private void openBrowser(String url) {
        // Opens an ACTION_VIEW Intent outside the WebView; an empty URL does nothing.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * 处理关闭按钮的显隐
     * @param isShow 显/隐
     * @param duration 倒计时
     */
    private void handleCloseButton(boolean isShow, long duration) {
        // Showing the button does not remove a pending fallback, so a fallback that is still
        // queued will later show the button again.
        if( isShow ) {
            ivClose.setVisibility(View.VISIBLE);
        } else {
            // Hiding starts a timer. If the page has not shown the button again after duration,
            // the runnable builds {"name":"action_handleCloseButtonByOwn","data":{"isShow":true}}
            // and passes it to mHandler, just like a page message, so the user is never left
            // without a way to close.
            ivClose.setVisibility(View.GONE);
            if( mHandler != null ) {
                // The first hide creates the runnable; later hides remove the queued instance
                // first, so at most one fallback is pending. For example, hiding for 3000 and then
                // for 1000 leaves only the 1000 post.
                if( mCloseButtonHideFallbackRunnable == null ) {
                    mCloseButtonHideFallbackRunnable = new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject rootObj = new JSONObject();
                            try {
                                // 如果时间到了，H5仍未恢复关闭按钮，则客户端自行显示关闭按钮
                                rootObj.put("name", JS_ACTION_HANDLE_CLOSE_BUTTON_BY_OWN);
                                final JSONObject dataObj = new JSONObject();
                                dataObj.put("isShow", true);
                                rootObj.put("data", dataObj);
                            } catch (JSONException ignored) {
                            }

                            if (mHandler != null) {
                                mHandler.sendJSMethodInvokeData(rootObj.toString());
                            }
                        }
                    };
                } else {
                    mHandler.removeCallbacks(mCloseButtonHideFallbackRunnable);
                }
                // The delay is the duration value exactly as the page sent it.
                mHandler.postDelayed(mCloseButtonHideFallbackRunnable, duration);
            }
        }
    }

    /**
     * 取消支付处理
     */
    private void handlePaymentCancel(boolean isCancel) {
        // Only a true flag cancels and closes; otherwise the message has no effect.
        if (isCancel) {
            if (webPayCallback != null) {
                webPayCallback.payCancel();
            }
            dismissAllowingStateLoss();
        }
    }

    /**
     * 处理支付结果回调
     */
    private void handlePaymentResult(int result, String msg) {
        // Results map as follows: 0 becomes payCancel, 1 becomes payCompleted, and any other value
        // is passed to payFailed together with the page's message as error code.
        if(webPayCallback != null) {
            if (JS_PAYMENT_RESULT_CANCEL == result) {
                webPayCallback.payCancel();
            } else if (JS_PAYMENT_RESULT_SUCCESS == result) {
                webPayCallback.payCompleted();
            } else {
                webPayCallback.payFailed(result, msg);
            }
        }
        // Any result message closes the dialog, even when no callback is set.
        dismissAllowingStateLoss();
    }

    /**
     * Releases the handler before destroying the WebView, so queued fallback posts and page
     * messages stop arriving; the field is nulled after destroy.
     */
    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.release();
        }
        if (containerWebView != null) {
            containerWebView.destroy();
            containerWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including undefined, gets the portrait layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏时适配
            adaptScreenLandscape();
        } else {
            // 竖屏时适配
            adaptScreenPortrait();
        }
    }

    /**
     * 横屏大小适配
     */
    private void adaptScreenLandscape() {
        // The error view and the WebView get the same fixed size of 530 x 337 dp with no margins,
        // so the error view covers the page exactly.
        try {
            // 网页边框的大小
            int containerWidth = UIUtils.INSTANCE.dp2px(530.0F);
            int containerHeight = UIUtils.INSTANCE.dp2px(337F);
            // 网络错误提示界面宽高
            ViewGroup.LayoutParams errorViewLp = netErrorView.getLayoutParams();
            // Errors from a missing view or missing layout params are caught below and only
            // logged.
            errorViewLp.width = containerWidth;
            errorViewLp.height = containerHeight;
            if (errorViewLp instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) errorViewLp).setMargins(0,0,0,0);
            }
            // 网页宽高
            ViewGroup.LayoutParams webViewLp = containerWebView.getLayoutParams();
            webViewLp.width = containerWidth;
            webViewLp.height = containerHeight;
            if (webViewLp instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) webViewLp).setMargins(0,0,0,0);
            }
            // 重置关闭按钮位置
            ViewGroup.LayoutParams closeParams = ivClose.getLayoutParams();
            // The close button moves from above the page at the parent's end to beside the
            // WebView, aligned with its top. The portrait rules are removed first so the two sets
            // of rules never combine.
            if (closeParams instanceof RelativeLayout.LayoutParams) {
                // 去除右对齐和相对webView的位置
                ((RelativeLayout.LayoutParams) closeParams).removeRule(RelativeLayout.ALIGN_PARENT_END);
                ((RelativeLayout.LayoutParams) closeParams).removeRule(RelativeLayout.ABOVE);
                // 设置相对containerWebView的位置
                ((RelativeLayout.LayoutParams) closeParams).addRule(RelativeLayout.ALIGN_TOP, containerWebView.getId());
                ((RelativeLayout.LayoutParams) closeParams).addRule(RelativeLayout.END_OF, containerWebView.getId());
            }
        } catch (Exception e) {
            XDLogger.e("adaptScreenLandscape error: " + e.getMessage());
        }
    }

    /**
     * 纵屏大小适配
     */
    private void adaptScreenPortrait() {
        // Width fills the parent with 10 dp side margins and a height of 413 dp, applied to both
        // the error view and the WebView.
        try {
            // 网页边框的大小
            int containerHeight = UIUtils.INSTANCE.dp2px(413F);
            int containerPadding =UIUtils.INSTANCE.dp2px(10F);

            // 网络错误提示界面宽高
            ViewGroup.LayoutParams errorViewLp = netErrorView.getLayoutParams();
            errorViewLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            errorViewLp.height = containerHeight;
            if (errorViewLp instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) errorViewLp)
                        .setMargins(containerPadding,0,containerPadding,0);
            }
            // 网页宽高
            ViewGroup.LayoutParams webViewLp = containerWebView.getLayoutParams();
            webViewLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webViewLp.height = containerHeight;
            if (webViewLp instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) webViewLp)
                        .setMargins(containerPadding,0, containerPadding,0);
            }
            // 重置关闭按钮位置
            ViewGroup.LayoutParams closeParams = ivClose.getLayoutParams();
            // This is the reverse of the landscape step: the rules that placed the button beside
            // the WebView are dropped, and it goes back above the WebView at the parent's end.
            if (closeParams instanceof RelativeLayout.LayoutParams) {
                // 去除对containerWebView的相对位置和顶对齐
                ((RelativeLayout.LayoutParams) closeParams).removeRule(RelativeLayout.ALIGN_TOP);
                ((RelativeLayout.LayoutParams) closeParams).removeRule(RelativeLayout.END_OF);
                // 设置与右边对齐、与webView的位置
                ((RelativeLayout.LayoutParams) closeParams).addRule(RelativeLayout.ALIGN_PARENT_END);
                ((RelativeLayout.LayoutParams) closeParams)
                        .addRule(RelativeLayout.ABOVE, containerWebView.getId());
            }
        } catch (Exception e) {
            XDLogger.e("adaptScreenPortrait error: " + e.getMessage());
        }
    }

    /**
     * The returned value is the WebView contract: false lets the WebView load the URL itself, and
     * true means the URL was handled here or deliberately dropped.
     */
    private boolean handlerShouldOverrideUrlLoading(String url) {
        // http, https and javascript: URLs stay inside the WebView.
        if( URLUtil.isNetworkUrl(url)  || URLUtil.isJavaScriptUrl(url) ) {
            return false;
        }

        // 为通用支付插入的代码，用于兼容三方跳转
        Uri uri;
        // A URL that fails to parse is consumed and not loaded.
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            XDLogger.e("handlerShouldOverrideUrlLoading parse uri error: " + e.getMessage());
            return true;
        }

        if (uri == null) {
            return false;
        }

        if( "intent".equals(uri.getScheme())) {
            return handleSchemeIntent(url);
        }

        try {
            // A missing target app is only logged, and the URL still counts as handled.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            XDLogger.e("handlerShouldOverrideUrlLoading error: " + e.getMessage());
        }

        return true;
    }

    /**
     * Returns true on every path, so an intent: URI is never loaded inside the WebView, whether it
     * is launched, redirected or dropped.
     */
    private boolean handleSchemeIntent(String uriIntent) {
        Intent baseIntent = null;
        try {
            baseIntent = Intent.parseUri(uriIntent, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            XDLogger.e("handleSchemeIntent parse uri error: " + e.getMessage());
        }

        if (baseIntent == null) {
            // 无法解析 Intent 时返回 true，不在 WebView 内跳转
            return true;
        }

        // This is the scheme stored inside the intent URI, not the literal intent.
        String schemeName = baseIntent.getScheme();
        // With no list yet, for example because the fetch is still running or has failed, nothing
        // is launched.
        if( androidSchemesData != null && androidSchemesData.size() > 0 ) {
            for( int index = 0; index < androidSchemesData.size(); index++ ) {
                String scheme = androidSchemesData.get(index);
                // A match is a substring test of the list entry against the intent's scheme. For
                // example, an entry "abcpay" matches an intent whose scheme is "pay", while empty
                // strings never match.
                boolean isEqual = scheme != null && scheme.length() > 0
                        && schemeName != null && schemeName.length() > 0
                        && scheme.contains(schemeName);
                if( isEqual ) {
                    try {
                        startActivity(baseIntent);
                        return true;
                    } catch(ActivityNotFoundException e) {
                        // 提示用户安装
                        XDLogger.e("handleSchemeIntent will try to guide to Google Play due to the error: " + e.getMessage());
                        // When the target app is absent and the intent names a package, that
                        // package's market details page is opened; a missing package or a failed
                        // market launch moves on to the next list entry.
                        String packageName = baseIntent.getPackage();
                        if (!TextUtils.isEmpty(packageName)) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                startActivity(intent);
                                return true;
                            } catch (Exception e1) {
                                XDLogger.e("handleSchemeIntent try to guide to Google Play error: " + e1.getMessage());
                            }
                        }
                    }
                }
            }
        }

        // 有可能代码会走到这里，在这里添加一个策略，返回真，不跳转
        return true;
    }

    /**
     * Called only for main-frame load errors; it also stops the loading indicator, which would
     * otherwise wait for a progress of 100 that may never come.
     */
    private void showErrorView() {
        // 隐藏Loading状态
        LoadingManager.dismissLoading();
        // 显示网络错误界面
        netErrorView.setVisibility(View.VISIBLE);
    }
}
