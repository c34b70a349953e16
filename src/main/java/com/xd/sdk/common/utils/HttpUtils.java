package com.xd.sdk.common.utils;

import android.net.Uri;

import java.util.Map;

/**
 * URL 工具
 */
public class HttpUtils {

    /**
     * 在 uri 原有查询参数后追加 params；null 的 key 或 value 跳过
     */
    public static Uri buildUri(Uri uri, Map<String, String> params) {
        Uri.Builder builder = uri.buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.build();
    }
}
