package com.xd.sdk.web.bridge;

/**
 * 网页可调用的 JS bridge 方法：页面按 getName() 调用，data 为页面传来的 JSON 字符串
 */
public interface IWebFunction {
    String getName();

    void handler(IBridgeWebView webView, String data, CallbackFunction callbackFunction);
}
