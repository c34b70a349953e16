/*
 * Sends privacy-agreement events to the cloud log through one process-wide instance.
 * loginAskPrivacy starts a new random event session id and then sends an ask event.
 * loginAgreePrivacy sends an agree event under whatever id is current, so an agree is tied to the
 * most recent ask, or to an empty id if no ask came first. Both methods build a property set
 * carrying the shared tag and session id, add their own fields with nulls turned into empty
 * strings, and pass it to logEvent, which stamps the id and name and submits it.
 */
package com.xd.sdk.common.tracker.aliyun;

import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.analytics.aliyun.CloudLogHelper;
import com.xd.sdk.core.analytics.aliyun.CloudLogProperties;

import java.util.UUID;

public class AgreementLogger {
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AgreementLogger INSTANCE;
    /**
     * Shared by both events. It starts empty and only loginAskPrivacy replaces it.
     */
    private String event_session_id = "";
    private static final String log_tag = "sdkprotocol";

    private AgreementLogger() {
    }

    public static AgreementLogger getInstance() {
        if (INSTANCE == null) {
            synchronized (AgreementLogger.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AgreementLogger();
                }
            }
        }
        return INSTANCE;
    }

    public void loginAskPrivacy(int showScene, String loginChannel, String guestFromChannel, String version) {
        // Must run before generateCloudLogProperties, which copies the id into the properties when
        // it builds them.
        event_session_id = UUID.randomUUID().toString();
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("loginAskPrivacy call: " + event_session_id);
        }
        CloudLogProperties logProperties = generateCloudLogProperties();
        logProperties.set("popup_type", showScene);
        logProperties.set("account", loginChannel == null ? "" : loginChannel);
        logProperties.set("a_region", guestFromChannel == null ? "" : guestFromChannel);
        logProperties.set("a_version", version == null ? "" : version);
        logEvent("sdkprotocol_privacy_ask", logProperties);
    }

    public void loginAgreePrivacy(int showScene, String loginChannel, String guestFromChannel, String version, String agreeContent) {
        CloudLogProperties logProperties = generateCloudLogProperties();
        logProperties.set("popup_type", showScene);
        logProperties.set("account", loginChannel == null ? "" : loginChannel);
        logProperties.set("a_region", guestFromChannel == null ? "" : guestFromChannel);
        logProperties.set("a_version", version == null ? "" : version);
        logProperties.set("extras", agreeContent == null ? "" : agreeContent);
        logEvent("sdkprotocol_privacy_agree", logProperties);
    }

    private void logEvent(String eventName, CloudLogProperties logProperties) {
        // The id is a plain concatenation: the session id, then the event name, then the
        // millisecond time. Two events with the same name in one session therefore differ only by
        // their time.
        logProperties.set("logid", event_session_id + eventName + System.currentTimeMillis());
        logProperties.set("name", eventName);
        CloudLogHelper.logEvent(logProperties);
        XDLogger.i("send log event : " + eventName);
    }

    private CloudLogProperties generateCloudLogProperties() {
        CloudLogProperties properties = new CloudLogProperties();
        properties.set("tag", log_tag);
        properties.set("event_session_id", event_session_id);
        return properties;
    }
}
