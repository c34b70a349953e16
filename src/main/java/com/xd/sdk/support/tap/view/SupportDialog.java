/*
 * Shows a support web page full screen inside a DialogFragment, using a WebView with a JavaScript
 * bridge. onCreateView reads the "url" argument and registers a connectivity receiver, which
 * onDestroyView unregisters. onViewCreated binds the views, installs the bridge handlers and
 * WebView clients, and loads the page on a later decor-view post. Page scripts call named handlers
 * to hide or show the close button and the loading animation (through SupportHandler messages), to
 * get device info as JSON, to open external links and to pick files. File picks return through
 * onActivityResult to the WebView's pending callback. A network error panel is shown or hidden by
 * connectivity checks, the retry button and the receiver.
 */
package com.xd.sdk.support.tap.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xd.sdk.common.utils.DeviceUtils;
import com.xd.sdk.common.utils.NotchUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.SP;
import com.xd.sdk.support.R;
import com.xd.sdk.support.tap.Utils;
import com.xd.sdk.support.tap.view.JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler;
import com.xd.sdk.support.tap.view.JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportDialog extends DialogFragment implements View.OnClickListener {

    /**
     * 文件选择 requestCode
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 10000;

    /**
     * Message what-codes read by SupportHandler; bridge handlers send them instead of touching
     * those views directly.
     */
    private static final int HIDE_CLOSE = 16;
    private static final int SHOW_CLOSE = 17;
    private static final int HIDE_LOADING = 20;
    private static final int SHOW_LOADING = 21;

    /**
     * Store name and key under which getUID keeps its generated id through SP.getSP.
     */
    private final static String UID_SP_NAME = "tap_wrapper_support";
    private final static String UID_SP_KEY = "tap_wrapper_support_uid";

    private boolean isNotch;// support dialog 是否是刘海屏
    /**
     * True from launching the chooser until onActivityResult. While true, isShowing reports false
     * and setAfterResultCallBack accepts a callback.
     */
    private boolean isRequestFile = false;// 是否在选择文件
    private String originUrl; // support 链接
    private FrameLayout root;
    private JavaScriptBridgeWebView mWebView;
    private ImageButton closeButton;
    private RelativeLayout networkErrorContainer;
    private Button retryButton;
    private TextView tv_network_tip;
    private ImageView iv_network_state;
    private TTMGifView loadingView;
    private ImageView iv_show_loading;
    private SupportHandler handler;
    private NetworkReceiver networkReceiver;


    /**
     * The WebView's pending file-chooser callback. It is set in onShowFileChooser, then answered
     * once and cleared in onActivityResultAboveL.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private AfterResultCallBack afterResultCallBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, originUrl stays null when the page is loaded.
            originUrl = bundle.getString("url");
        }

        if (getActivity() != null) {
            // One receiver instance is reused across view re-creations; each registration here is
            // paired with the unregister in onDestroyView.
            if (networkReceiver == null) {
                networkReceiver = new NetworkReceiver();
            }
            getActivity().registerReceiver(
                    networkReceiver,
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            );
            return LayoutInflater.from(getActivity()).inflate(R.layout.dialog_support, container, false);
        }
        return null;
    }


    @Override
    public void onStart() {
        // Runs before super.onStart, which shows the dialog, so the window flags are in place
        // before it appears.
        setFullScreen();

        super.onStart();

        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the key-up of Back is handled. If the WebView can go back, the event is
                    // consumed; otherwise false lets the dialog treat Back as usual.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return back();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Steps the page history back one entry and reports true; it reports false when there is no
     * WebView or no history.
     */
    public boolean back() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Bound to the looper of the thread running onViewCreated, and holds this fragment only
        // weakly.
        handler = new SupportHandler(this);

        mWebView = view.findViewById(R.id.webview_support);
        root = view.findViewById(R.id.fl_support_root);
        closeButton = view.findViewById(R.id.ib_support_loading_close);
        loadingView = view.findViewById(R.id.gv_support_loading);
        closeButton.setOnClickListener(this);
        networkErrorContainer = view.findViewById(R.id.rl_support_network_container);
        tv_network_tip = view.findViewById(R.id.tv_support_network_tip);
        iv_network_state = view.findViewById(R.id.iv_support_network_error);
        iv_show_loading = view.findViewById(R.id.iv_support_show_loading);
        retryButton = view.findViewById(R.id.bt_support_network_retry);
        retryButton.setOnClickListener(this);

        tv_network_tip.setText(Res.getStringResId(getActivity(), "support_network_error_retry"));
        retryButton.setText(Res.getStringResId(getActivity(), "support_retry"));

        // Works with the adjust-resize mode set below so the root's child shrinks above the
        // keyboard.
        AndroidBug5497Workaround.assistActivity(root);

        initWebView();


        final View decorView = activity.getWindow().getDecorView();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Deferred until the decor view processes its queue. The isAdded check skips the work if
        // the fragment was removed before the runnable ran.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                // Defaults to true and stays true when the dialog or its window is missing;
                // otherwise the notch check decides.
                isNotch = true;// support dialog 是否是刘海屏

                if (getDialog() != null && getDialog().getWindow() != null) {
                    isNotch = NotchUtils.INSTANCE.hasNotchScreen(getActivity());
                }

                handleCloseButtonPosition(getResources().getConfiguration().orientation);

                mWebView.loadUrl(originUrl);

                // A getNetworkState result above zero is treated as connected here and in the
                // other checks.
                if (Utils.getNetworkState(activity) > 0) {
                    networkErrorContainer.setVisibility(View.GONE);
                } else {
                    networkErrorContainer.setVisibility(View.VISIBLE);
                }

            }
        });

        loadingView.setMovieResource(R.drawable.tds_support_loading);

        // A close request from the page dismisses the whole dialog.
        mWebView.setJavascriptCloseWindowListener(new JavaScriptBridgeWebView.JavascriptCloseWindowListener() {
            @Override
            public boolean onClose() {
                SupportDialog.this.dismiss();
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * False while a file pick is pending or while a custom full-screen view has replaced the
     * WebView.
     */
    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing() && !isRequestFile
                && mWebView != null && mWebView.getVisibility() == View.VISIBLE;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        // Lets page media start without a user tap.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The page reports it has finished loading: the spinner is hidden through the handler and
        // any error panel is cleared.
        mWebView.registerHandler("loadComplete", new WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }
                if (networkErrorContainer.getVisibility() == View.VISIBLE) {
                    networkErrorContainer.setVisibility(View.GONE);
                }
            }
        });
        mWebView.registerHandler("showCloseButton", new WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
                }
            }
        });
        // Expects a JSONObject with an integer "duration" in milliseconds. Queued work on the
        // handler is dropped first, including any loading message, so a newer call replaces an
        // earlier pending SHOW_CLOSE. For example, duration 3000 hides the button now and shows it
        // 3000 ms later. A missing key ends in the catch with the button unchanged, and other data
        // types are ignored.
        mWebView.registerHandler("hideCloseButton", new WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, WebViewJavascriptBridgeResponseCallback callback) {
                if (data instanceof JSONObject) {
                    if (handler != null) {
                        try {
                            JSONObject json = (JSONObject) data;
                            final int duration = json.getInt("duration");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handler.removeCallbacksAndMessages(null);
                                    handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                                    handler.sendMessageDelayed(handler.obtainMessage(SHOW_CLOSE), duration);
                                }

                            }, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Data must be a URL-safe Base64 string. The decoded bytes become the URL, an empty result
        // is ignored, and a wrong type, bad Base64 or no activity able to view the link all end in
        // the catch.
        mWebView.registerHandler("openBrowser", new WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, WebViewJavascriptBridgeResponseCallback callback) {
                try {
                    String base64Url = (String) data;
                    String url = new String(Base64.decode(base64Url, Base64.URL_SAFE));
                    if (url.length() > 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Replies to the page with the JSON string built by deviceInfo2Json.
        mWebView.registerHandler("getDeviceInfo", new WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, WebViewJavascriptBridgeResponseCallback callback) {
                callback.onResult(deviceInfo2Json());
            }
        });

        // Returns false, so every key event reaches the WebView's normal handling.
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        mWebView.setWebChromeClient(new android.webkit.WebChromeClient() {

            private WebChromeClient.CustomViewCallback mCustomViewCallback;
            private View mCustomView;

            // A page asking for a new window gets a WebView that is never attached to a layout.
            // Its client sends each URL it would load to an ACTION_VIEW intent and returns true so
            // the URL is not loaded there.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                // for external link
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // The transport in resultMsg carries the new WebView back to the requesting page;
                // sending the message completes the window creation.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
                // Kept until the chooser result arrives; returning true tells the WebView this
                // callback will be answered.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity(fileChooserParams.getAcceptTypes());
                return true;
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Only one custom view at a time: a second request is declined at once through its
                // own callback.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                // The custom view, such as full-screen video, is laid over the root while the
                // WebView is hidden. Its callback is kept for onHideCustomView.
                root.addView(mCustomView);
                mWebView.setVisibility(View.GONE);
                mCustomView.setVisibility(View.VISIBLE);
                mCustomView.bringToFront();
                mCustomViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                if (mCustomView == null) {
                    return;
                }
                // Reverses onShowCustomView and clears mCustomView so the next show request is
                // accepted.
                root.removeView(mCustomView);
                mWebView.setVisibility(View.VISIBLE);
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
                super.onHideCustomView();
            }

        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Repositions the close button and pushes refreshed device info to the page through the
        // "deviceStatusDidChange" handler.
        handleCloseButtonPosition(newConfig.orientation);

        mWebView.callHandler("deviceStatusDidChange", deviceInfo2Json());
    }

    /**
     * 处理关闭按钮位置
     *
     * @param orientation
     */
    private void handleCloseButtonPosition(int orientation) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The cast needs the button's parent to supply margin params. Landscape uses a 40dp end
        // margin and no top margin. Portrait uses a 40dp top margin only on notch screens and no
        // end margin. Any other orientation value leaves the button as it is.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.setMarginEnd(Utils.dip2px(activity, 40));
            layoutParams.topMargin = 0;
            closeButton.setLayoutParams(layoutParams);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isNotch) {
                layoutParams.topMargin = Utils.dip2px(activity, 40);
            } else {
                layoutParams.topMargin = 0;
            }
            layoutParams.setMarginEnd(0);
            closeButton.setLayoutParams(layoutParams);
        }
    }

    private void setFullScreen() {

        if (getDialog() == null) {
            return;
        }

        Window window = getDialog().getWindow();
        if (window != null) {
            // Applied on each onStart, before the dialog is shown.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            // From Android 9, the window may draw into a short-edge display cutout, and layout
            // extends under the status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            // Applies the MATCH_PARENT width and height so the dialog covers the whole screen.
            window.setAttributes(layoutParams);
            // setSystemUiVisibility sets the full flag set, so this replaces the flags set in the
            // branch above with immersive, hidden status bar and hidden navigation.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }
    }

    /**
     * Holds the fragment weakly, so delayed messages such as the SHOW_CLOSE queued by
     * hideCloseButton do not keep it reachable. Each case does nothing once the fragment is gone.
     */
    private static class SupportHandler extends Handler {
        private final WeakReference<SupportDialog> mFragmentWeRef;

        SupportHandler(SupportDialog fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SupportDialog fragment = mFragmentWeRef.get();
            switch (msg.what) {
                case HIDE_CLOSE:
                    if (fragment != null) {
                        fragment.closeButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SHOW_CLOSE:
                    if (fragment != null) {
                        fragment.closeButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case HIDE_LOADING:
                    if (fragment != null) {
                        fragment.loadingView.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SHOW_LOADING:
                    if (fragment != null) {
                        fragment.loadingView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //选择文件
    private void openImageChooserActivity(String[] acceptTypes) {
        // The chooser opened by sendChooseFileIntent is fixed to images and videos.
        sendChooseFileIntent();
    }


    /**
     * Opens a system chooser for openable content of any type, narrowed by EXTRA_MIME_TYPES to
     * images and videos. The result comes back to onActivityResult with FILE_CHOOSER_RESULT_CODE.
     */
    private void sendChooseFileIntent() {
        Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFileIntent.setType("*/*");
        chooseFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "image/*",
                "video/*"
        });

        startActivityForResult(
                Intent.createChooser(chooseFileIntent, "Image Chooser"),
                FILE_CHOOSER_RESULT_CODE
        );
        // Set after launching; cleared by the next onActivityResult.
        isRequestFile = true;
    }

    /**
     * Stored only while a file pick is pending; otherwise the callback is dropped. A stored
     * callback runs once at the next onActivityResult and is then cleared.
     */
    public void setAfterResultCallBack(AfterResultCallBack afterResultCallBack) {
        if (isRequestFile) {
            this.afterResultCallBack = afterResultCallBack;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView.
        if (getActivity() != null && networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result clears the pending flag and runs the one-shot callback. Only chooser
        // results that have a waiting WebView callback are passed on.
        isRequestFile = false;
        if (this.afterResultCallBack != null) {
            this.afterResultCallBack.onBack();
            this.afterResultCallBack = null;
        }
        if (requestCode == FILE_CHOOSER_RESULT_CODE && uploadMessageAboveL != null) {
            onActivityResultAboveL(requestCode, resultCode, intent);
        }
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Same guard as the caller, so the method is also a no-op when called on its own.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }

        // Stays null when the pick is cancelled or returns no intent; the WebView then receives
        // null.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple selections arrive as ClipData, one URI per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When the intent also has a data string, that single URI replaces the ClipData
                // array. For example, three clip items plus a data string yield one URI.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        // Cleared so the WebView callback is answered only once.
        uploadMessageAboveL = null;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.ib_support_loading_close) {
            dismiss();
        } else if (vId == R.id.bt_support_network_retry) {
            // 重试
            switchLoadingState(true);
            if (Utils.getNetworkState(getDialog().getOwnerActivity()) > 0) {
                networkErrorContainer.setVisibility(View.GONE);
                mWebView.reload();
            } else {
                networkErrorContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchLoadingState(false);
                    }
                }, 3000);
            }
        }
    }


    /**
     * True shows the loading icon and the "support_loading" text and hides retry. False restores
     * the retry button, the error text and the error image.
     */
    private void switchLoadingState(boolean isLoading) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!isLoading) {
            iv_show_loading.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            tv_network_tip.setText(Res.getStringValue(activity, "support_network_error_retry"));
            iv_network_state.setImageResource(R.drawable.support_network_error_retry);
        } else {
            iv_show_loading.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            tv_network_tip.setText(Res.getStringValue(activity, "support_loading"));
            iv_network_state.setImageResource(R.drawable.support_network_loading);
        }
    }

    /**
     * Builds a flat JSON object describing the device for the page. Any exception is logged and
     * "{}" is returned. VERSION_RELEASE holds the SDK level as text (SDK_INT 33 gives "33"), while
     * SV holds the release name. ORIENTATION and NETWORK_TYPE are the raw integers from
     * Configuration and getNetworkState. VERSION_CODE is a constant.
     */
    private String deviceInfo2Json() {
        String jsonString = "{}";
        try {

            JSONObject json = new JSONObject();
            json.put("SV", Build.VERSION.RELEASE);
            json.put("UUID", this.getUID());
            json.put("MOBILE_TYPE", Utils.getNetworkStateString(getActivity()));
            json.put("HARDWARE", Utils.getHardware());
            json.put("RAM", DeviceUtils.getDeviceTotalRam(getActivity()));
            json.put("ROM", DeviceUtils.getDeviceTotalRom(getActivity()));
            json.put("SR", Utils.getScreenResolution(getActivity()));
            json.put("PLT", "Android");
            json.put("MANUFACTURER", Build.MANUFACTURER);
            json.put("MODEL", Build.MODEL);
            json.put("VERSION_RELEASE", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
            json.put("ORIENTATION", getResources().getConfiguration().orientation);
            json.put("NOTCH", isNotch);
            json.put("VERSION_CODE", 7030030);
            json.put("NETWORK_TYPE", Utils.getNetworkState(getActivity()));
            json.put("SDK_LANG", Res.INSTANCE.getLang());

            jsonString = json.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Returns the stored id when one exists; otherwise it creates a random UUID, stores it and
     * returns it. If the read fails, "" is returned; if only the store fails, the new id is
     * returned without being saved.
     */
    private String getUID() {
        String UID = "";
        try {
            String stored = SP.getSP(UID_SP_NAME).getString(UID_SP_KEY, "");
            if (!TextUtils.isEmpty(stored)) {
                return stored;
            }
            UID = UUID.randomUUID().toString();
            SP.getSP(UID_SP_NAME).putString(UID_SP_KEY, UID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UID;
    }

    /**
     * One-shot notice run at the start of the next onActivityResult while a file pick is pending.
     */
    public interface AfterResultCallBack {
        void onBack();
    }

    /**
     * On each connectivity broadcast that reports a connection, the page reloads and the error
     * panel is hidden. Broadcasts reporting no connection change nothing.
     */
    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.getNetworkState(context) > 0) {
                if (mWebView != null) {
                    mWebView.reload();
                }
                if (networkErrorContainer.getVisibility() == View.VISIBLE) {
                    networkErrorContainer.setVisibility(View.GONE);
                }

            }
        }
    }
}
