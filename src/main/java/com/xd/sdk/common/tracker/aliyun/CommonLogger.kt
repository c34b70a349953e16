/*
 * Reports two kinds of events to the cloud log through CloudLogHelper: handled URLs and uncaught
 * exceptions, using one lazily created shared instance. Each public call first sets a fresh random
 * eventSessionId. It then builds properties holding the tag and that id, and logEvent adds the
 * logid and name. Because the session id is shared state, it must be set before
 * generateCloudLogProperties reads it.
 */
package com.xd.sdk.common.tracker.aliyun

import com.xd.sdk.core.analytics.aliyun.CloudLogHelper
import com.xd.sdk.core.analytics.aliyun.CloudLogProperties
import java.util.UUID

class CommonLogger {

    private var eventSessionId: String = ""

    fun onHandleUrl(scheme: String?, host: String?) {
        // The event is skipped only when both values are null or empty; if just one is present,
        // the event is logged and the other is stored as null.
        if (scheme.isNullOrEmpty() && host.isNullOrEmpty()) {
            return
        }
        this.eventSessionId = UUID.randomUUID().toString()
        val properties = generateCloudLogProperties()
        properties["scheme"] = scheme
        properties["host"] = host
        logEvent("sdkcommon_handle_url", properties)
    }

    fun reportUncaughtException(reason: String) {
        this.eventSessionId = UUID.randomUUID().toString()
        val properties = generateCloudLogProperties()
        properties["reason"] = reason
        logEvent("sdkcommon_uncaught_exception", properties)
    }

    private fun generateCloudLogProperties(): CloudLogProperties {
        val properties = CloudLogProperties()
        properties["tag"] = LOG_TAG
        properties["event_session_id"] = eventSessionId
        return properties
    }

    private fun logEvent(eventName: String, properties: CloudLogProperties) {
        // For example, session id "abc" and event "sdkcommon_handle_url" at 1700 ms give the logid
        // "abcsdkcommon_handle_url1700".
        properties["logid"] = eventSessionId + eventName + System.currentTimeMillis()
        properties["name"] = eventName
        CloudLogHelper.logEvent(properties)
    }

    companion object {

        private const val LOG_TAG = "sdkcommon"

        @Volatile
        private var _instance: CommonLogger? = null

        @JvmStatic
        val instance: CommonLogger
            get() {
                // Double-checked locking: the outer check avoids locking once the instance exists,
                // and @Volatile makes the new instance visible to other threads.
                if (_instance == null) {
                    synchronized(this) {
                        if (_instance == null) {
                            _instance = CommonLogger()
                        }
                    }
                }
                return _instance!!
            }
    }
}
