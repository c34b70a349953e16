/*
 * Lists each service host the SDK calls, with a China and a global address for each, and picks
 * between them by region type. Some entries, such as DB and IP, hold the same address for both
 * regions.
 */
package com.xd.sdk.common.net.config

import com.xd.sdk.common.base.RegionType
import com.xd.sdk.common.utils.XDConfigManager

/**
 * 网络请求地址
 */
enum class ApiEndpoint(val cn: String, val global: String) {
    /**
     * 主域名
     */
    MAJOR("https://gateway-cn.sdk-platform.example", "https://gateway-global.sdk-platform.example"),

    /**
     * 备用域名
     */
    BACKUP("https://gateway2-cn.sdk-platform.example", "https://gateway2-global.sdk-platform.example"),

    /**
     * 跳转域名
     */
    REDIRECT_URI("https://redirect-cn.sdk-platform.example", "https://redirect-global.sdk-platform.example"),

    /**
     * 阿里云上报
     */
    ALI_CLOUD(
        "https://event-tracking-cn.cn-beijing.log.aliyuncs.com/logstores/sdk6-prod/track",
        "https://event-tracking-global.ap-southeast-1.log.aliyuncs.com/logstores/sdk6-prod/track"
    ),

    /**
     * 登录
     */
    LOGIN("https://login-cn.sdk-platform.example", "https://login-global.sdk-platform.example"),

    /**
     * 登出
     */
    LOGOUT("https://logout-cn.sdk-platform.example", "https://logout-global.sdk-platform.example"),

    /**
     * 支付
     */
    WEB_PAY("https://pay-cn.sdk-platform.example", "https://pay-global.sdk-platform.example"),

    /**
     * 用户中心
     */
    USER_DASHBOARD("https://accounts-cn.sdk-platform.example", "https://accounts-cn.sdk-platform.example"),

    /**
     * tapDB
     */
    DB("https://api.tapdb.net", "https://api.tapdb.net"),

    /**
     * IP
     */
    IP("https://ip.sdk-platform.example", "https://ip.sdk-platform.example"),

    /**
     * 公告
     */
    ANNOUNCEMENT("https://poster-cn.sdk-platform.example", "https://poster-global.sdk-platform.example");

    /**
     * 内部区分地域后的域名
     */
    @JvmOverloads
    fun getByRegionType(regionType: RegionType = XDConfigManager.getInstance().regionType): String {
        // The default argument reads the configured region again on each call, and @JvmOverloads
        // gives Java callers a no-argument form. For example, MAJOR with RegionType.CN returns its
        // cn value. Because this when is an expression, it must cover every RegionType, so adding
        // a region forces a new branch here.
        return when (regionType) {
            RegionType.Global -> global
            RegionType.CN -> cn
        }
    }
}
