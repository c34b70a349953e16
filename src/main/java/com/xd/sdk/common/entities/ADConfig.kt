package com.xd.sdk.common.entities;

import com.google.gson.annotations.SerializedName;

/**
 * 广告归因配置
 */
public class ADConfig {
    @SerializedName("tt_config")
    public TTConfig ttConfig;
    @SerializedName("gdt_config")
    public GDTConfig gdtConfig;

    public static class TTConfig {
        @SerializedName("enable")
        public boolean enable;

        public boolean isEnable() {
            return enable;
        }
    }

    public static class GDTConfig {
        @SerializedName("user_action_set_id")
        public String userActionSetID;
        @SerializedName("app_secret_key")
        public String appSecretKey;
    }
}
