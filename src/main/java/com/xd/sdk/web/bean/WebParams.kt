package com.xd.sdk.web.bean

import android.app.Activity

/**
 * 打开或预加载网页的参数：页面所在的 Activity、链接，以及调用页面函数时的函数名与数据
 */
class WebParams private constructor(builder: Builder) {
    val activity: Activity = requireNotNull(builder.activity) { "WebParams needs an activity" }
    val url: String = builder.url ?: ""
    val functionName: String = builder.functionName ?: ""
    val data: Any? = builder.data

    class Builder internal constructor() {
        internal var activity: Activity? = null
        internal var url: String? = null
        internal var functionName: String? = null
        internal var data: Any? = null

        fun activity(activity: Activity) = apply { this.activity = activity }

        fun url(url: String?) = apply { this.url = url }

        fun functionName(functionName: String?) = apply { this.functionName = functionName }

        fun data(data: Any?) = apply { this.data = data }

        fun build() = WebParams(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
