package com.xd.sdk.common.entities;

import com.google.gson.annotations.SerializedName;

/**
 * 配置文件中的 AppsFlyer 配置
 */
public class AppsFlyerConfig {
    @SerializedName("dev_key")
    public String devKey;
}
