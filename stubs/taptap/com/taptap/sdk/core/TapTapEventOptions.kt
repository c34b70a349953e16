// Stand-in for the TapTap SDK v4 event (analytics) options (the maker's SDK).
package com.taptap.sdk.core

import org.json.JSONObject

class TapTapEventOptions private constructor(
    val channel: String,
    val enableTapTapEvent: Boolean,
    val overrideBuiltInParameters: Boolean,
    val autoIAPEventEnabled: Boolean,
    val properties: JSONObject?,
) : TapTapSdkBaseOptions {

    class Builder {
        private var channel = ""
        private var enableTapTapEvent = true
        private var overrideBuiltInParameters = false
        private var autoIAPEventEnabled = true
        private var properties: JSONObject? = null

        fun channel(channel: String) = apply { this.channel = channel }
        fun enableTapTapEvent(enable: Boolean) = apply { enableTapTapEvent = enable }
        fun overrideBuiltInParameters(override: Boolean) = apply { overrideBuiltInParameters = override }
        fun autoIAPEventEnabled(enabled: Boolean) = apply { autoIAPEventEnabled = enabled }
        fun properties(properties: JSONObject) = apply { this.properties = properties }
        fun build() = TapTapEventOptions(channel, enableTapTapEvent, overrideBuiltInParameters, autoIAPEventEnabled, properties)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
