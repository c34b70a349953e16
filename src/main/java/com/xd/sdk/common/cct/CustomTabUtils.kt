/*
 * Custom Tabs helpers. One picks the browser package that CCTActivityHelper binds to; the other
 * builds the link that brings a finished web payment back into the game through the app's common
 * scheme.
 */
package com.xd.sdk.common.cct

import androidx.browser.customtabs.CustomTabsClient
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.core.scheme.SchemeDispatcher

object CustomTabUtils {
    private const val CHROME_PACKAGE = "com.android.chrome"

    /**
     * 支持 Custom Tabs 的浏览器包名：默认浏览器支持时用它，否则 Chrome；都不支持时为 null
     */
    @JvmStatic
    fun getChromePackage(): String? {
        return CustomTabsClient.getPackageName(LifeUtil.getApp(), listOf(CHROME_PACKAGE))
    }

    /**
     * 网页支付完成后跳回游戏的链接：<commonScheme>://cct.redirect
     */
    @JvmStatic
    fun getCCTRedirectUrl(): String {
        return "${SchemeDispatcher.getCommonScheme()}://cct.redirect"
    }
}
