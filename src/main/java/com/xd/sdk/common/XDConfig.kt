/*
 * Holds the game's configuration as Gson-mapped fields, where each constructor parameter's
 * SerializedName gives its JSON key and the nested AppleConfig and AppIdConfig read the apple,
 * wechat, qq and weibo objects. Every field is a public mutable var that Java sees as a plain
 * field, so any part of the SDK may change a value after parsing. regionType stays free text;
 * getRegionType turns it into the RegionType enum that other code branches on.
 */
package com.xd.sdk.common

import com.google.gson.annotations.SerializedName
import com.xd.sdk.common.base.RegionType
import com.xd.sdk.common.config.TDSConfig
import com.xd.sdk.common.entities.ADConfig
import com.xd.sdk.common.entities.AppsFlyerConfig
import com.xd.sdk.common.entities.DouYinConfig
import com.xd.sdk.common.entities.FacebookConfig
import com.xd.sdk.common.entities.FirebaseConfig
import com.xd.sdk.common.entities.GoogleConfig
import com.xd.sdk.common.entities.KwaiConfig
import com.xd.sdk.common.entities.LineConfig
import com.xd.sdk.common.entities.PushConfig
import com.xd.sdk.common.entities.TapSdkConfig
import com.xd.sdk.common.entities.TikTokConfig
import com.xd.sdk.common.entities.TwitterConfig
import com.xd.sdk.common.entities.XhsConfig

/**
 * 游戏配置，由 assets 中的配置文件解析，部分字段由服务端配置覆盖
 */
class XDConfig(
    @SerializedName("client_id")
    @JvmField var clientId: String,
    @SerializedName("app_id")
    @JvmField var appId: String?,
    /**
     * CN 或 Global
     */
    @SerializedName("region_type")
    @JvmField var regionType: String?,
    @SerializedName("server_region")
    @JvmField var serverRegion: String?,
    @SerializedName("report_url")
    @JvmField var reportUrl: String?,
    @SerializedName("logout_url")
    @JvmField var logoutUrl: String?,
    @SerializedName("web_pay_url")
    @JvmField var webPayUrl: String?,
    @SerializedName("bind_entries")
    @JvmField var bindEntryList: List<String>?,
    @SerializedName("bind_entries_config")
    @JvmField var bindEntriesConfig: List<TDSConfig.BindEntriesConfig>?,
    @SerializedName("enable_tap_post_auth")
    @JvmField var enableTapPostAuth: Boolean,
    @SerializedName("enable_douyin_cps")
    @JvmField var enableDouYinCPS: Boolean,
    @SerializedName("enable_douyin_cps_report")
    @JvmField var enableDouYinCPSReport: Boolean,
    @SerializedName("web_white_list")
    @JvmField var webWhiteList: List<String>?,
    @SerializedName("game_logos")
    @JvmField var gameLogos: List<String>?,
    @SerializedName("tapsdk")
    @JvmField var tapSdkConfig: TapSdkConfig?,
    @SerializedName("facebook")
    @JvmField var facebookConfig: FacebookConfig?,
    @SerializedName("google")
    @JvmField var googleConfig: GoogleConfig?,
    @SerializedName("twitter")
    @JvmField var twitterConfig: TwitterConfig?,
    @SerializedName("line")
    @JvmField var lineConfig: LineConfig?,
    @SerializedName("wechat")
    @JvmField var weChatConfig: AppIdConfig?,
    @SerializedName("qq")
    @JvmField var qqConfig: AppIdConfig?,
    @SerializedName("weibo")
    @JvmField var weiBoConfig: AppIdConfig?,
    @SerializedName("kwai")
    @JvmField var kwaiConfig: KwaiConfig?,
    @SerializedName("douyin")
    @JvmField var douYinConfig: DouYinConfig?,
    @SerializedName("tiktok")
    @JvmField var tikTokConfig: TikTokConfig?,
    @SerializedName("xhs")
    @JvmField var xhsConfig: XhsConfig?,
    @SerializedName("ad_config")
    @JvmField var adConfig: ADConfig?,
    @SerializedName("appsflyer")
    @JvmField var appsFlyerConfig: AppsFlyerConfig?,
    @SerializedName("firebase")
    @JvmField var firebaseConfig: FirebaseConfig?,
    @SerializedName("push")
    @JvmField var pushConfig: PushConfig?,
    @SerializedName("apple")
    @JvmField var appleConfig: AppleConfig?
) {

    // Maps the free-text regionType onto the enum: only "Global" in any letter case gives Global.
    // Null, empty, "CN" or any other text gives CN. For example, "global" gives Global and "US"
    // gives CN.
    fun getRegionType(): RegionType {
        // Calling equals on the literal keeps a null regionType from throwing: equals returns
        // false, so null falls through to CN.
        return if ("Global".equals(regionType, ignoreCase = true)) RegionType.Global else RegionType.CN
    }

    /**
     * Apple 网页登录配置：Services ID
     */
    data class AppleConfig(@SerializedName("service_id") @JvmField val serviceId: String?)

    /**
     * 只需 app_id 的分享平台配置
     */
    data class AppIdConfig(@SerializedName("app_id") @JvmField val appId: String?)
}
