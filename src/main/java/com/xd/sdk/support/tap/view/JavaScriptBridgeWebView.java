package com.xd.sdk.support.tap.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xd.sdk.common.utils.XDLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a JavaScript bridge for the support page. Once a page has loaded, the view runs
 * {@link #BRIDGE_SCRIPT}, which gives the page {@code window.WebViewJavascriptBridge}:
 * {@code callHandler(name, data, responseCallback)} sends {"handlerName", "data", "callbackId"} to
 * the native interface {@value #NATIVE_INTERFACE}, whose handler (registered with
 * {@link #registerHandler}) answers through {@code _handleMessageFromNative({"responseId",
 * "responseData"})}; {@link #callHandler} reaches the page's own handlers the same way
 * ({"handlerName", "data"}), and the page's {@code window.close()} reaches the
 * {@link JavascriptCloseWindowListener}. Data that is a JSON object travels as one.
 */
public class JavaScriptBridgeWebView extends WebView {

    public static final String NATIVE_INTERFACE = "WebViewJavascriptBridgeNative";

    static final String BRIDGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},seq=0,n=window." + NATIVE_INTERFACE + ";"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,fn){handlers[name]=fn;},"
            + "callHandler:function(name,data,cb){var m={handlerName:name,data:data};"
            + "if(cb){m.callbackId='cb_'+(++seq);callbacks[m.callbackId]=cb;}n.send(JSON.stringify(m));},"
            + "_handleMessageFromNative:function(m){if(m.responseId){var cb=callbacks[m.responseId];"
            + "delete callbacks[m.responseId];if(cb)cb(m.responseData);}"
            + "else if(handlers[m.handlerName])handlers[m.handlerName](m.data);}};"
            + "window.close=function(){n.closeWindow();};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Map<String, WebViewJavascriptBridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JavascriptCloseWindowListener closeWindowListener;

    public JavaScriptBridgeWebView(Context context) {
        super(context);
        init();
    }

    public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JavaScriptBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeBridge(), NATIVE_INTERFACE);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateJavascript(BRIDGE_SCRIPT, null);
            }
        });
    }

    public void registerHandler(String handlerName, WebViewJavascriptBridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Calls the page's handler of that name with data.
     */
    public void callHandler(String handlerName, String data) {
        try {
            send(new JSONObject().put("handlerName", handlerName).put("data", value(data)));
        } catch (JSONException e) {
            XDLogger.e("callHandler " + handlerName + " failed: " + e.getMessage());
        }
    }

    public void setJavascriptCloseWindowListener(JavascriptCloseWindowListener listener) {
        closeWindowListener = listener;
    }

    private static Object value(String data) {
        if (data == null) {
            return JSONObject.NULL;
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return data;
        }
    }

    private void send(final JSONObject message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
            }
        });
    }

    /**
     * A message from the page: runs its handler on the main thread with the data (a JSONObject,
     * a String, or null) and a callback that answers the page when it asked for an answer.
     */
    private void receive(String message) {
        final JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            XDLogger.e("support page sent a bad message: " + message);
            return;
        }
        String handlerName = json.optString("handlerName");
        WebViewJavascriptBridgeHandler handler = handlers.get(handlerName);
        if (handler == null) {
            XDLogger.w("support page called an unknown handler: " + handlerName);
            return;
        }
        Object data = json.isNull("data") ? null : json.opt("data");
        final String callbackId = json.isNull("callbackId") ? null : json.optString("callbackId");
        handler.handler(data, new WebViewJavascriptBridgeResponseCallback() {
            @Override
            public void onResult(String result) {
                if (callbackId == null) {
                    return;
                }
                try {
                    send(new JSONObject().put("responseId", callbackId).put("responseData", value(result)));
                } catch (JSONException e) {
                    XDLogger.e("support page answer failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The object the page's script reaches; the WebView calls it on its own thread.
     */
    public class NativeBridge {
        @JavascriptInterface
        public void send(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receive(message);
                }
            });
        }

        @JavascriptInterface
        public void closeWindow() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (closeWindowListener != null) {
                        closeWindowListener.onClose();
                    }
                }
            });
        }
    }

    public interface WebViewJavascriptBridgeHandler {
        void handler(Object data, WebViewJavascriptBridgeResponseCallback callback);
    }

    public interface WebViewJavascriptBridgeResponseCallback {
        void onResult(String result);
    }

    public interface JavascriptCloseWindowListener {
        boolean onClose();
    }
}
