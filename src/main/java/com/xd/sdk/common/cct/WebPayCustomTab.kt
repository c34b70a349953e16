package com.xd.sdk.common.cct

import androidx.browser.customtabs.CustomTabsSession

/**
 * 网页支付的 Custom Tab
 */
class WebPayCustomTab(url: String, session: CustomTabsSession?) : XDCustomTab(url, session)
