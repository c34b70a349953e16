package com.xd.sdk.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gson 序列化工具
 */
public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    public static String obj2Json(Object obj) {
        return GSON.toJson(obj);
    }

    /**
     * 解析失败返回 null
     */
    public static <T> T json2Obj(String json, Class<T> clz) {
        try {
            return GSON.fromJson(json, clz);
        } catch (JsonParseException e) {
            XDLogger.e("json2Obj error: " + e.getMessage());
            return null;
        }
    }

    /**
     * 解析失败返回空列表
     */
    public static <T> List<T> json2List(String json, Class<T[]> clz) {
        T[] array = json2Obj(json, clz);
        return array == null ? new ArrayList<>() : Arrays.asList(array);
    }
}
