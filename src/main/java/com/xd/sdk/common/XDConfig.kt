package com.xd.sdk.common;

import com.google.gson.annotations.SerializedName;
import com.xd.sdk.common.base.RegionType;
import com.xd.sdk.common.config.TDSConfig;
import com.xd.sdk.common.entities.ADConfig;
import com.xd.sdk.common.entities.AppsFlyerConfig;
import com.xd.sdk.common.entities.DouYinConfig;
import com.xd.sdk.common.entities.FacebookConfig;
import com.xd.sdk.common.entities.FirebaseConfig;
import com.xd.sdk.common.entities.GoogleConfig;
import com.xd.sdk.common.entities.KwaiConfig;
import com.xd.sdk.common.entities.LineConfig;
import com.xd.sdk.common.entities.PushConfig;
import com.xd.sdk.common.entities.TapSdkConfig;
import com.xd.sdk.common.entities.TikTokConfig;
import com.xd.sdk.common.entities.TwitterConfig;
import com.xd.sdk.common.entities.XhsConfig;

import java.util.List;

/**
 * 游戏配置，由 assets 中的配置文件解析，部分字段由服务端配置覆盖
 */
public class XDConfig {
    @SerializedName("client_id")
    public String clientId;
    @SerializedName("app_id")
    public String appId;
    /**
     * CN 或 Global
     */
    @SerializedName("region_type")
    public String regionType;
    @SerializedName("server_region")
    public String serverRegion;
    @SerializedName("report_url")
    public String reportUrl;
    @SerializedName("logout_url")
    public String logoutUrl;
    @SerializedName("web_pay_url")
    public String webPayUrl;
    @SerializedName("bind_entries")
    public List<String> bindEntryList;
    @SerializedName("bind_entries_config")
    public List<TDSConfig.BindEntriesConfig> bindEntriesConfig;
    @SerializedName("enable_tap_post_auth")
    public boolean enableTapPostAuth;
    @SerializedName("enable_douyin_cps")
    public boolean enableDouYinCPS;
    @SerializedName("enable_douyin_cps_report")
    public boolean enableDouYinCPSReport;
    @SerializedName("web_white_list")
    public List<String> webWhiteList;
    @SerializedName("game_logos")
    public List<String> gameLogos;
    @SerializedName("tapsdk")
    public TapSdkConfig tapSdkConfig;
    @SerializedName("facebook")
    public FacebookConfig facebookConfig;
    @SerializedName("google")
    public GoogleConfig googleConfig;
    @SerializedName("twitter")
    public TwitterConfig twitterConfig;
    @SerializedName("line")
    public LineConfig lineConfig;
    @SerializedName("wechat")
    public AppIdConfig weChatConfig;
    @SerializedName("qq")
    public AppIdConfig qqConfig;
    @SerializedName("weibo")
    public AppIdConfig weiBoConfig;
    @SerializedName("kwai")
    public KwaiConfig kwaiConfig;
    @SerializedName("douyin")
    public DouYinConfig douYinConfig;
    @SerializedName("tiktok")
    public TikTokConfig tikTokConfig;
    @SerializedName("xhs")
    public XhsConfig xhsConfig;
    @SerializedName("ad_config")
    public ADConfig adConfig;
    @SerializedName("appsflyer")
    public AppsFlyerConfig appsFlyerConfig;
    @SerializedName("firebase")
    public FirebaseConfig firebaseConfig;
    @SerializedName("push")
    public PushConfig pushConfig;
    @SerializedName("apple")
    public AppleConfig appleConfig;

    public RegionType getRegionType() {
        return "Global".equalsIgnoreCase(regionType) ? RegionType.Global : RegionType.CN;
    }

    /**
     * Apple 网页登录配置：Services ID
     */
    public static class AppleConfig {
        @SerializedName("service_id")
        public String serviceId;
    }

    /**
     * 只需 app_id 的分享平台配置
     */
    public static class AppIdConfig {
        @SerializedName("app_id")
        public String appId;
    }
}
