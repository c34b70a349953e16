/*
 * Shares one Gson instance that skips fields declared by Throwable, and wraps it in JSON helpers
 * that turn parse failures into null or an empty list.
 */
package com.xd.sdk.common.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gson 序列化工具
 */
public class GsonUtils {
    /**
     * 异常（如 XDGError）只序列化自身字段，不含 Throwable 的堆栈等内部字段
     */
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Only fields declared in Throwable itself are skipped, so a subclass's own fields are
            // still written.
            return f.getDeclaringClass() == Throwable.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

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
            // A null json string also gives null.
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
        // A successful parse returns a fixed-size list backed by the array, which rejects add and
        // remove, while a failed parse returns a growable ArrayList. For example, "[1,2]" with
        // Integer[].class gives [1, 2].
        return array == null ? new ArrayList<>() : Arrays.asList(array);
    }
}
