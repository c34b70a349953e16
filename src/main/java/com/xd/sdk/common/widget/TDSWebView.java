/*
 * A WebView subclass that applies fixed settings on construction and installs its own chrome and
 * view clients. These clients forward progress, title, navigation, history and file-chooser events
 * to two optional delegates that the host sets later. Each forward checks for a null delegate and
 * otherwise falls back to default behavior or does nothing. destroy tears the view down in a fixed
 * order, detaching it and dropping both clients before the platform destroy.
 */
package com.xd.sdk.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.XDLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TDSWebView extends WebView {

	private static final String TAG = "TDSWebView";

	/**
	 * May be set after construction; the clients read this field at each event, so a later change
	 * takes effect at the next callback.
	 */
	public void setWebViewClientDelegate(TDSWebViewClientDelegate webViewClientDelegate) {
		this.webViewClientDelegate = webViewClientDelegate;
	}

	TDSWebViewClientDelegate webViewClientDelegate;

	public void setWebChromeClientDelegate(TDSWebChromeClientDelegate webChromeClientDelegate) {
		this.webChromeClientDelegate = webChromeClientDelegate;
	}

	TDSWebChromeClientDelegate webChromeClientDelegate;


	public TDSWebView(Context context) {
		this(context, null);
	}

	public TDSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();

		// 设置WebChromeClient
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Progress 100 is treated as load complete and reported to the client delegate,
				// not the chrome one.
				if (newProgress == 100) {// 网页加载完成
					if (webViewClientDelegate != null) {
						webViewClientDelegate.onPageLoadingCompleted();
					}
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The title is forwarded only when the current URL doesn't contain it, so a title
				// that merely repeats the URL is dropped.
				if (!getUrl().contains(title) && webViewClientDelegate != null) {
					webViewClientDelegate.onReceivedTitle(title);
				}
			}

			// Not annotated as an override, so it runs only if the WebView invokes a method of
			// this name; without a delegate it does nothing.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				if (webChromeClientDelegate != null) {
					webChromeClientDelegate.openFileChooser(uploadMsg, acceptType, capture);
				}
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
											 FileChooserParams fileChooserParams) {
				// With a delegate, its return value tells the WebView whether the chooser was
				// handled; without one the default implementation decides.
				if (webChromeClientDelegate != null) {
					return webChromeClientDelegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
				}
				return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
			}
		});

		setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);

				// 用于确保只在主请求（即加载网页的请求）出错时执行后续操作
				if (request.isForMainFrame()) {
					view.loadUrl("about:blank");// 避免出现默认的错误界面
					if (webViewClientDelegate != null) {
						webViewClientDelegate.showErrorView();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (webViewClientDelegate != null) {
					// Returning true means the delegate took the URL and the WebView does not load
					// it.
					return webViewClientDelegate.shouldOverrideUrlLoading(url);
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				if (EnvHelper.isLogDebuggable()) {
					XDLogger.i("TDSWebView.doUpdateVisitedHistory, url: " + url);
				}

				if (webViewClientDelegate != null) {
					webViewClientDelegate.doUpdateVisitedHistory(url, isReload);
				}
				super.doUpdateVisitedHistory(view, url, isReload);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}

	private void init() {
		APP_CACHE_DIR = getContext().getFilesDir().getAbsolutePath() + "/XDForumWebCache";

		WebSettings settings = getSettings();
		settings.setDomStorageEnabled(true);

		// 允许第三方Cookie也生效
		CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

		// 禁止加载混合内容
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		// The setter is looked up by name at runtime; if the lookup fails, the error is logged and
		// setup continues with the direct calls below.
		Class<?> clazz = settings.getClass();
		Method method = null;
		try {
			method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
		} catch (NoSuchMethodException e) {
			XDLogger.e(TAG + ":" + e.getMessage());
		}

		if (method != null) {
			try {
				method.invoke(settings, false);
			} catch (IllegalAccessException | InvocationTargetException e) {
				XDLogger.w(TAG + ":" + e.getMessage());
			}
		}

		settings.setAllowFileAccess(true);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 开启JavaScript支持
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		// 支持JavaScript打开新窗口
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		// 固定文字缩放比例，不随系统字体大小变化
		settings.setTextZoom(100);

		String userAgent = settings.getUserAgentString();
		// The tags are appended only when the platform returned a user agent, and the default
		// string stays in front.
		if (userAgent != null) {
			settings.setUserAgentString(userAgent 
				+ " TapSDK 3.x "
				+ " XD-Intl.SDK 6.x");
		}
	}

	@Override
	public void destroy() {
		// Loading a blank page first clears the displayed content before the view is detached and
		// torn down.
		loadUrl("about:blank"); // clear previous webview
		ViewParent parent = getParent();
		// Detached from its parent first, so the platform destroy runs on a view that is no longer
		// in the hierarchy.
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(this);
		}
		stopLoading();
		getSettings().setJavaScriptEnabled(false);
		clearMatches();
		clearHistory();
		clearCache(true);
		clearDisappearingChildren();
		clearAnimation();
		removeAllViewsInLayout();
		removeAllViews();
		// Clearing both clients drops the anonymous clients, which hold a reference to this view
		// and read its delegate fields.
		setWebViewClient(null);
		setWebChromeClient(null);
		// The platform destroy runs last; the view must not be used after it.
		super.destroy();
	}

	private String APP_CACHE_DIR;

	public interface TDSWebViewClientDelegate {
		void onPageLoadingCompleted();

		void onReceivedTitle(String title);

		boolean shouldOverrideUrlLoading(String url);

		void showErrorView();

		void doUpdateVisitedHistory(String url, boolean isReload);
	}

	public interface TDSWebChromeClientDelegate {
		boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
								  WebChromeClient.FileChooserParams fileChooserParams);

		void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);
	}
}
