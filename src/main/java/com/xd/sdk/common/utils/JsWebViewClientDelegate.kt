package com.xd.sdk.common.utils

import com.xd.sdk.web.kit.XDWebViewClientDelegate

/**
 * WebViewConfigImpl 转发的页面事件，按需覆写
 */
open class JsWebViewClientDelegate : XDWebViewClientDelegate()
