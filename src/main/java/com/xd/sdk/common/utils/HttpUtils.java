/*
 * Builds URIs with extra query parameters and parses query strings into a Bundle.
 */
package com.xd.sdk.common.utils;

import android.net.Uri;
import android.os.Bundle;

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
                    // Appends rather than replaces, so "page?a=1" plus {a: "2"} gives
                    // "page?a=1&a=2".
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.build();
    }

    /**
     * 解析 a=1&b=2 形式的查询串（已解码）；null 或空串得到空 Bundle
     */
    public static Bundle parseUrlQueryString(String query) {
        Bundle bundle = new Bundle();
        if (query == null || query.isEmpty()) {
            return bundle;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            // Splits each pair at its first '=': "a=b=c" gives key a with value "b=c", and "flag"
            // gives an empty value. Pairs with an empty key, such as "=1", are dropped, and a
            // repeated key keeps its last value.
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            if (!key.isEmpty()) {
                bundle.putString(Uri.decode(key), Uri.decode(value));
            }
        }
        return bundle;
    }
}
