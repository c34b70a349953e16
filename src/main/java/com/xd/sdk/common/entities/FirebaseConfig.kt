package com.xd.sdk.common.entities;

import com.google.gson.annotations.SerializedName;

/**
 * 配置文件中的 Firebase 配置
 */
public class FirebaseConfig {
    @SerializedName("enable_track")
    public boolean enableTrack;
}
