/*
 * Builds the common parameters sent with each business request. Builder setters store non-null
 * values under short keys, and build copies them into a fixed map. Each convertToHeadMap call
 * copies that map again, adds the time in seconds, and adds adId when the ArgumentsMethod supplies
 * a non-empty one. Fixed values never change after build; only time and adId vary from call to
 * call.
 */
package com.xd.sdk.common.net.client;

import java.util.HashMap;
import java.util.Map;

/**
 * 每个业务请求附带的公共参数：设备与应用信息在同意协议后构建一次，时间戳每次请求传入
 */
public class ArgumentsLoader {
    private final Map<String, String> fixedArguments;
    private final ArgumentsMethod argumentsMethod;

    private ArgumentsLoader(Builder builder) {
        // Copying the builder's map means that setters called after build do not change this
        // loader.
        this.fixedArguments = new HashMap<>(builder.arguments);
        this.argumentsMethod = builder.argumentsMethod;
    }

    /**
     * Returns a new map on each call, so callers may add or change entries without touching the
     * fixed arguments.
     */
    public Map<String, String> convertToHeadMap(long timestamp) {
        Map<String, String> map = new HashMap<>(fixedArguments);
        // Integer division drops the last three digits, so milliseconds are sent as whole seconds:
        // 1700000000999 gives "1700000000".
        map.put("time", String.valueOf(timestamp / 1000));
        // With no ArgumentsMethod set, adId is never added.
        if (argumentsMethod != null) {
            String adId = argumentsMethod.getGoogleAdsId();
            // Null or empty IDs leave the key out instead of sending an empty value.
            if (adId != null && !adId.isEmpty()) {
                map.put("adId", adId);
            }
        }
        return map;
    }

    public interface ArgumentsMethod {
        long getTimestamp();

        String getGoogleAdsId();
    }

    public static class Builder {
        private final Map<String, String> arguments = new HashMap<>();
        private ArgumentsMethod argumentsMethod;

        /**
         * A null value is skipped, so its key is absent rather than sent as "null". Repeating a
         * setter overwrites the earlier value.
         */
        private Builder put(String key, String value) {
            if (value != null) {
                arguments.put(key, value);
            }
            return this;
        }

        /**
         * The method is kept by reference and asked for the ad ID on each convertToHeadMap call,
         * not at build time.
         */
        public Builder argumentsMethod(ArgumentsMethod method) {
            this.argumentsMethod = method;
            return this;
        }

        public Builder channel(String channel) {
            return put("chn", channel);
        }

        public Builder appVersionNum(String versionCode) {
            return put("appVerCode", versionCode);
        }

        public Builder appVersionName(String versionName) {
            return put("appVer", versionName);
        }

        public Builder location(String location) {
            return put("loc", location);
        }

        public Builder did(String did) {
            return put("did", did);
        }

        public Builder setOrigDid(String origDid) {
            return put("origDid", origDid);
        }

        public Builder androidId(String androidId) {
            return put("androidId", androidId);
        }

        public Builder resolution(String resolution) {
            return put("res", resolution);
        }

        public Builder cpu(String cpu) {
            return put("cpu", cpu);
        }

        public Builder memory(String memory) {
            return put("mem", memory);
        }

        public Builder platform(String platform) {
            return put("pt", platform);
        }

        public Builder osVersion(String osVersion) {
            return put("sys", osVersion);
        }

        public Builder brand(String brand) {
            return put("brand", brand);
        }

        public Builder model(String model) {
            return put("model", model);
        }

        public Builder packageName(String packageName) {
            return put("pkgName", packageName);
        }

        public Builder packageSignature(String signature) {
            return put("pkgSign", signature);
        }

        public Builder setMnn(String carrier) {
            return put("carrier", carrier);
        }

        public Builder setMccNc(String mccnc) {
            return put("mccmnc", mccnc);
        }

        public ArgumentsLoader build() {
            return new ArgumentsLoader(this);
        }
    }
}
