/*
 * Turns Retrofit response bodies into typed objects and unwraps any envelope that has both code
 * and data, so only data is bound. Apart from Unit, which returns without reading anything, each
 * converter first parses the whole body into a JsonElement tree. It then binds the chosen element
 * to the declared type with the Gson passed to create. No request body converter is defined here,
 * so Retrofit asks its other factories for request bodies.
 */
package com.xd.sdk.common.net.converter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import kotlin.Unit;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 业务接口的响应为 {code, msg, data}：取出 data 再按声明的类型解析；没有 data 时按整体解析。
 * 请求体交给 Retrofit 自带的 Gson 转换器。
 */
public final class GsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Parse errors surface as IOException, so Retrofit reports them like network failures. The
        // body is closed on every path, including the early Unit return.
        return (Converter<ResponseBody, Object>) body -> {
            try {
                if (type == Unit.class) {
                    return Unit.INSTANCE;
                }
                JsonElement element = gson.fromJson(body.charStream(), JsonElement.class);
                if (element != null && element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    // Both keys are needed: {"code":0,"data":{"id":1}} binds {"id":1}, while
                    // {"code":0,"msg":"x"} binds the whole object.
                    if (object.has("code") && object.has("data")) {
                        element = object.get("data");
                    }
                }
                return gson.fromJson(element, type);
            } catch (RuntimeException e) {
                throw new IOException("parse response error: " + e.getMessage(), e);
            } finally {
                body.close();
            }
        };
    }
}
