/*
 * Sends a cloud log event for each step of a login attempt through one shared instance. Each
 * public method gets a property set from generateCloudLogProperties, which stamps the tag, the
 * current event_session_id and CloudLogHelper.tempLoginType. The method adds its own fields and
 * passes the set to logEvent, which adds a logid and the event name before sending. Events sent
 * before the first loginStart carry an empty session id. Events sent after a later loginStart
 * carry the newer id.
 */
package com.xd.sdk.account.analytics;

import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.analytics.aliyun.CloudLogHelper;
import com.xd.sdk.core.analytics.aliyun.CloudLogProperties;

import java.util.UUID;

/**
 * Singleton that reports the steps of one login attempt to the cloud log under the tag
 * "sdklogin". loginStart opens a new event_session_id; every later step of that attempt, and the
 * union login request (as its eventSessionId query), carries the same id.
 */
public class LoginLogger {
    /**
     * The public field and getInstance give the same object, which is created when the class
     * loads.
     */
    public static final LoginLogger instance = new LoginLogger();
    private static final String log_tag = "sdklogin";
    /**
     * Empty until the first loginStart. Each later loginStart overwrites it, so only the latest
     * attempt's id is held.
     */
    private String event_session_id = "";

    private LoginLogger() {
    }

    public static LoginLogger getInstance() {
        return instance;
    }

    public String getEventSessionId() {
        return event_session_id;
    }

    public void loginStart() {
        event_session_id = UUID.randomUUID().toString();
        // The new id is echoed to the debug log only when log debugging is on.
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("loginStart call: " + event_session_id);
        }
        // Sent after the id is replaced, so the start event itself carries the new id.
        logEvent("sdklogin_start", generateCloudLogProperties());
    }

    public void loginSuccess() {
        logEvent("sdklogin_success", generateCloudLogProperties());
    }

    public void loginFailed(String reason) {
        logWithReason("sdklogin_failed", reason);
    }

    /**
     * Sends sdklogin_risk with a reason field, the same shape as the failure events.
     */
    public void loginRiskSuccess(String reason) {
        logWithReason("sdklogin_risk", reason);
    }

    public void login2Authorize() {
        logEvent("sdklogin_authorize", generateCloudLogProperties());
    }

    public void login2AuthorizeSuccess() {
        logEvent("sdklogin_authorize_success", generateCloudLogProperties());
    }

    public void login2AuthorizeFailed(String reason) {
        logWithReason("sdklogin_authorize_failed", reason);
    }

    public void loginPreLoginSuccess() {
        logEvent("sdklogin_prelogin_success", generateCloudLogProperties());
    }

    public void loginPreLoginFailed(String reason) {
        logWithReason("sdklogin_prelogin_failed", reason);
    }

    public void loginAntiAddictionStartup() {
        logEvent("sdklogin_anti_addiction_startup", generateCloudLogProperties());
    }

    /**
     * msg is stored under the key reason, and a null msg or extras becomes an empty string. code
     * is stored as given.
     */
    public void loginAntiAddictionResult(int code, String msg, String extras) {
        CloudLogProperties logProperties = generateCloudLogProperties();
        logProperties.set("code", code);
        logProperties.set("reason", msg == null ? "" : msg);
        logProperties.set("extras", extras == null ? "" : extras);
        logEvent("sdklogin_anti_addiction_result", logProperties);
    }

    public void logout(String logoutType) {
        CloudLogProperties logProperties = generateCloudLogProperties();
        logProperties.set("logout_type", logoutType == null ? "" : logoutType);
        logEvent("sdklogin_logout", logProperties);
    }

    public void continueTapTapWebLoginPage(String tag, String extras) {
        CloudLogProperties logProperties = generateCloudLogProperties();
        // tag is passed to set as it is, while a null extras becomes an empty string.
        logProperties.set("page_tag", tag);
        logProperties.set("extras", extras == null ? "" : extras);
        logEvent("sdklogin_taptap_web_page", logProperties);
    }

    public void smsLoginPage(String areaCode, String phone) {
        CloudLogProperties logProperties = generateCloudLogProperties();
        logProperties.set("area_code", areaCode == null ? "" : areaCode);
        logProperties.set("phone", phone == null ? "" : phone);
        logEvent("sdklogin_sms_page", logProperties);
    }

    public void emailLoginPage() {
        logEvent("sdklogin_email_page", generateCloudLogProperties());
    }

    /**
     * Goes through logWithTimes with button_type as the integer key instead of times, and with no
     * reason.
     */
    public void phoneBtnClick(int buttonType) {
        logWithTimes("sdklogin_sms_button_click", "button_type", buttonType, null);
    }

    public void emailBtnClick(int buttonType) {
        logWithTimes("sdklogin_email_button_click", "button_type", buttonType, null);
    }

    public void captchaPage(String scene, int times) {
        logCaptcha("sdklogin_captcha_page", scene, times);
    }

    public void captchaSuccess(String scene, int times) {
        logCaptcha("sdklogin_captcha_success", scene, times);
    }

    /**
     * Shared by the captcha page and captcha success events: scene, with null turned into an empty
     * string, plus the count times.
     */
    private void logCaptcha(String eventName, String scene, int times) {
        CloudLogProperties logProperties = generateCloudLogProperties();
        logProperties.set("scene", scene == null ? "" : scene);
        logProperties.set("times", times);
        logEvent(eventName, logProperties);
    }

    public void mobileOtpSendSuccess(int times) {
        logWithTimes("sdklogin_sms_send_success", "times", times, null);
    }

    public void mobileOtpSendFailed(int times, String reason) {
        logWithTimes("sdklogin_sms_send_failed", "times", times, reason);
    }

    public void mobileOtpVerifySuccess(int times) {
        logWithTimes("sdklogin_sms_verify_success", "times", times, null);
    }

    public void mobileOtpVerifyFailed(int times, String reason) {
        logWithTimes("sdklogin_sms_verify_failed", "times", times, reason);
    }

    public void emailOtpSendSuccess(int times) {
        logWithTimes("sdklogin_email_send_success", "times", times, null);
    }

    public void emailOtpSendFailed(int times, String reason) {
        logWithTimes("sdklogin_email_send_failed", "times", times, reason);
    }

    public void emailOtpVerifySuccess(int times) {
        logWithTimes("sdklogin_email_verify_success", "times", times, null);
    }

    public void emailOtpVerifyFailed(int times, String reason) {
        logWithTimes("sdklogin_email_verify_failed", "times", times, reason);
    }

    private void logWithReason(String eventName, String reason) {
        CloudLogProperties logProperties = generateCloudLogProperties();
        logProperties.set("reason", reason == null ? "" : reason);
        logEvent(eventName, logProperties);
    }

    /**
     * key and value give one integer field, and reason is added only when non-null. For example,
     * mobileOtpSendFailed(2, "timeout") yields times=2 and reason=timeout, while the success
     * events carry no reason key.
     */
    private void logWithTimes(String eventName, String key, int value, String reason) {
        CloudLogProperties logProperties = generateCloudLogProperties();
        logProperties.set(key, value);
        if (reason != null) {
            logProperties.set("reason", reason);
        }
        logEvent(eventName, logProperties);
    }

    private void logEvent(String eventName, CloudLogProperties logProperties) {
        // logid joins the session id, event name and current milliseconds. For example, id abc,
        // sdklogin_success and time 1000 give abcsdklogin_success1000. Two same-named events of
        // one attempt within one millisecond share a logid.
        logProperties.set("logid", event_session_id + eventName + System.currentTimeMillis());
        logProperties.set("name", eventName);
        CloudLogHelper.logEvent(logProperties);
        XDLogger.i("send log event : " + eventName);
    }

    private CloudLogProperties generateCloudLogProperties() {
        CloudLogProperties properties = new CloudLogProperties();
        properties.set("tag", log_tag);
        properties.set("event_session_id", event_session_id);
        // tempLoginType is read at each event, so an event records its value at send time, not at
        // loginStart.
        properties.set("login_type", CloudLogHelper.tempLoginType);
        return properties;
    }
}
