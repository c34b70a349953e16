package com.xd.sdk.common.utils;

import com.xd.sdk.common.bean.XDGRegionInfo;
import com.xd.sdk.common.config.XDGServerConfig;
import com.xd.sdk.common.entities.AgreementConfigV2;

/**
 * SDK 本地缓存
 */
public class LocalCacheManager {
    private static final String SP_NAME = "xd_sdk_local_cache";
    private static final String KEY_SERVER_CONFIG = "server_config";
    private static final String KEY_AGREEMENT_CONFIG_V2 = "agreement_config_v2";
    private static final String KEY_REGION_INFO = "region_info";
    private static final String KEY_GAME_LAUNCH_TIME = "game_launch_time";
    private static final String KEY_KR_DAY_PUSH = "kr_day_push_enable";
    private static final String KEY_KR_NIGHT_PUSH = "kr_night_push_enable";
    private static final String KEY_AREA_CODE_INFO_LIST = "area_code_info_list";
    private static final String KEY_UPDATE_TOKEN_TIME = "update_third_token_time";

    private static SP sp() {
        return SP.getSP(SP_NAME);
    }

    private static <T> T read(String key, Class<T> clz) {
        return GsonUtils.json2Obj(sp().getString(key, null), clz);
    }

    public static void saveServerConfig(XDGServerConfig config) {
        sp().putString(KEY_SERVER_CONFIG, GsonUtils.obj2Json(config));
    }

    public static XDGServerConfig getServerConfigCache() {
        return read(KEY_SERVER_CONFIG, XDGServerConfig.class);
    }

    public static void saveServerAgreementConfigV2(AgreementConfigV2 config) {
        sp().putString(KEY_AGREEMENT_CONFIG_V2, GsonUtils.obj2Json(config));
    }

    public static AgreementConfigV2 getServerAgreementConfigV2Cache() {
        return read(KEY_AGREEMENT_CONFIG_V2, AgreementConfigV2.class);
    }

    public static void saveRegionInfo(XDGRegionInfo regionInfo) {
        sp().putString(KEY_REGION_INFO, GsonUtils.obj2Json(regionInfo));
    }

    public static XDGRegionInfo getRegionInfoCache() {
        return read(KEY_REGION_INFO, XDGRegionInfo.class);
    }

    /**
     * 记录首次启动游戏的时间，之后不再改变
     */
    public static void initGameLaunchTimeFirst() {
        if (getGameLaunchTime() == null) {
            sp().putString(KEY_GAME_LAUNCH_TIME, String.valueOf(System.currentTimeMillis()));
        }
    }

    public static String getGameLaunchTime() {
        return sp().getString(KEY_GAME_LAUNCH_TIME, null);
    }

    public static void setCurrentKRDayPushServiceEnable(boolean enable) {
        sp().putString(KEY_KR_DAY_PUSH, String.valueOf(enable));
    }

    public static void setCurrentKRNightPushServiceEnable(boolean enable) {
        sp().putString(KEY_KR_NIGHT_PUSH, String.valueOf(enable));
    }

    public static void saveAreaCodeInfoListJsonStr(String json) {
        sp().putString(KEY_AREA_CODE_INFO_LIST, json);
    }

    public static String getAreaCodeInfoListJsonStr() {
        return sp().getString(KEY_AREA_CODE_INFO_LIST, null);
    }

    /**
     * 上次刷新第三方 token 的时间，从未刷新时为 0
     */
    public static long getLastUpdateTokenTime() {
        return sp().getLong(KEY_UPDATE_TOKEN_TIME, 0L);
    }

    public static void setUpdateTokenTime(long time) {
        sp().putLong(KEY_UPDATE_TOKEN_TIME, time);
    }
}
