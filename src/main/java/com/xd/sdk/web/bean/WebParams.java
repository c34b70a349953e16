/*
 * Immutable parameters assembled through Builder. build() copies the builder's fields into a new
 * WebParams, rejects a missing activity, and replaces a missing URL with an empty string.
 * functionName and data are passed through as given, null included.
 */
package com.xd.sdk.web.bean;

import android.app.Activity;

/**
 * 打开或预加载网页的参数：页面所在的 Activity、链接，以及调用页面函数时的函数名与数据。
 * 未给出的函数名保持为 null：页面不调用任何函数
 */
public class WebParams {
    private final Activity activity;
    private final String url;
    private final String functionName;
    private final Object data;

    private WebParams(Builder builder) {
        // Checked here so that every WebParams holds an activity; build() throws
        // IllegalArgumentException otherwise.
        if (builder.activity == null) {
            throw new IllegalArgumentException("WebParams needs an activity");
        }
        activity = builder.activity;
        // getUrl never returns null; an unset URL becomes empty.
        url = builder.url == null ? "" : builder.url;
        functionName = builder.functionName;
        data = builder.data;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Activity getActivity() {
        return activity;
    }

    public String getUrl() {
        return url;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object getData() {
        return data;
    }

    public static class Builder {
        private Activity activity;
        private String url;
        private String functionName;
        private Object data;

        /**
         * Package-private, so code outside this package obtains a builder through newBuilder().
         */
        Builder() {
        }

        public Builder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder functionName(String functionName) {
            this.functionName = functionName;
            return this;
        }

        public Builder data(Object data) {
            this.data = data;
            return this;
        }

        /**
         * Each call makes a new WebParams, so later setter calls on the builder do not change one
         * already built.
         */
        public WebParams build() {
            return new WebParams(this);
        }
    }
}
