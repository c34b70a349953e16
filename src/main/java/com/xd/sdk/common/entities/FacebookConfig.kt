package com.xd.sdk.common.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 配置文件中的 Facebook 配置
 */
public class FacebookConfig {
    @SerializedName("app_id")
    public String appId;
    @SerializedName("client_token")
    public String clientToken;
    @SerializedName("permissions")
    public List<String> permissionList;
}
