package com.xd.sdk.common.entities;

import com.google.gson.annotations.SerializedName;


/**
 * 配置文件中的 Twitter 配置
 */
public class TwitterConfig {
    @SerializedName("consumer_key")
    public String consumerKey;
    @SerializedName("consumer_secret")
    public String consumerSecret;
}
