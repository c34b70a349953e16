/*
 * Collects analytics events and posts each one as JSON to a cloud log endpoint, with one HTTP
 * request per event. A single instance, created by init, holds an HTTP client, a random session ID
 * and two property maps that are filled once: the common properties during init, and the device
 * properties when initImmutableDeviceProperties is called. Each event merges the caller's
 * properties with these maps. Once device properties exist, it also merges freshly gathered values
 * such as screen, network, user and tracking IDs. The request runs on an IO thread, and the
 * property object is cleared on the main thread afterwards. init must run first; until then
 * logEvent logs an error and drops the event.
 */
package com.xd.sdk.core.analytics.aliyun;

import android.content.Context;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.entities.TapDBConfig;
import com.xd.sdk.common.entities.TapSdkConfig;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.net.HostManager;
import com.xd.sdk.common.net.config.ApiEndpoint;
import com.xd.sdk.common.net.interceptors.HttpLoggingInterceptor;
import com.xd.sdk.common.tracker.ads.ADsSdkHelper;
import com.xd.sdk.common.utils.CurrentSessionDataManager;
import com.xd.sdk.common.utils.DeviceUtils;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.GoogleAdsIdUtils;
import com.xd.sdk.common.utils.LocalCacheManager;
import com.xd.sdk.common.utils.NetworkUtils;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.isc.IscException;
import com.xd.sdk.core.isc.IscServiceManager;
import com.xd.sdk.taptap.wrapper.TapSDKWrapper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云日志服务帮助类
 */
public class CloudLogHelper {

    /**
     * Singleton; it stays null until init is called with a non-null context, and the static entry
     * points check for that.
     */
    private static volatile CloudLogHelper INSTANCE;
    private final Context context;
    private String session_uuid = "";
    private OkHttpClient logClient;
    /**
     * Filled in generateImmutableCommonProperties, plus app_version from
     * generateImmutableDeviceProperties, and merged into every event.
     */
    private final Map<String, Object> immutableCommonPropertiesMap = new HashMap<>(7);
    /**
     * Stays empty until initImmutableDeviceProperties runs; while it is empty, events carry
     * neither device nor mutable properties.
     */
    private final Map<String, Object> immutableDeviceInfoPropertiesMap = new HashMap<>(7);
    /**
     * Increments only in generateCommonMutableProperties, so events sent before device properties
     * exist do not advance it. For example, the first event after initImmutableDeviceProperties
     * gets event_index "1".
     */
    private long eventIndex = 0L;// 事件索引
    /**
     * Tracking IDs cached after the first non-empty lookup; while a value is empty, every event
     * tries the lookup again.
     */
    private String mAppsFlyerUID = "";
    private String mFirebaseAppInstanceID = "";
    /**
     * Written by the lookup observer on the main thread and read on whichever thread builds an
     * event, hence volatile.
     */
    private volatile String mTapDBDeviceId = ""; // TapSDK deviceId
    /**
     * Static so other code can set it; sent as login_type, with null turned into an empty string.
     */
    public static String tempLoginType = ""; // 临时缓存的登录类型
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Key whose value logEvent(Map) writes to the info log.
     */
    private static final String SHOW_VALUE = "name";

    /**
     * Keeps the application context so the singleton does not hold on to an activity.
     */
    private CloudLogHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    private static CloudLogHelper getInstance(Context context) {
        synchronized (CloudLogHelper.class) {
            if (INSTANCE == null) {
                INSTANCE = new CloudLogHelper(context);
            }
        }

        return INSTANCE;
    }

    /**
     * Does nothing once INSTANCE exists, so repeated calls keep the first session ID. The session
     * ID is assigned before the common properties are built because they copy it.
     */
    public static synchronized void init(Context context) {
        if (INSTANCE == null) {
            if (context == null) {
                XDLogger.e("illegal params \"context\", please check!");
                return;
            }

            CloudLogHelper instance = getInstance(context);
            instance.initClient();
            instance.session_uuid = UUID.randomUUID().toString();
            instance.generateImmutableCommonProperties();
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("CloudLogHelper init call: " + instance.session_uuid);
            }
        }
    }

    /**
     * Must follow init. Device properties are filled only on the first call, and after that every
     * event also gets device and mutable properties.
     */
    public static void initImmutableDeviceProperties() {
        INSTANCE.generateImmutableDeviceProperties();
    }

    public static void logEvent(CloudLogProperties logProperties) {
        if (INSTANCE == null) {
            XDLogger.e("track method called error, CloudLogHelper not initialized yet, please call init method first");
            return;
        }

        INSTANCE.uploadLog(logProperties);
    }

    /**
     * @param map 日志属性，键为空或值为 null 的项会被移除
     * @return 会话 ID（session_uuid）
     */
    public static String logEvent(Map<String, Object> map) {
        if (INSTANCE == null) {
            XDLogger.e("track method called error, CloudLogHelper not initialized yet, please call init method first");
            return "";
        }

        // Entries with an empty key or a null value are removed through the iterator, so the
        // caller's own map is changed. An exception while checking one entry is logged and the
        // loop continues. For example, {name: "login", "": 1, x: null} keeps only name and logs
        // "send log event: login".
        if (map != null) {
            CloudLogProperties logProperties = new CloudLogProperties();
            Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                try {
                    Map.Entry<String, Object> entry = it.next();
                    String k = entry.getKey();
                    Object v = entry.getValue();

                    if (TextUtils.isEmpty(k) || v == null) {
                        XDLogger.w("logEvent unsupported params: key=" + k + ", value=" + v + ", remove it");
                        it.remove();
                        continue;
                    }

                    if (TextUtils.equals(SHOW_VALUE, k)) {
                        XDLogger.i("send log event: " + v);
                    }
                } catch (Exception e) {
                    XDLogger.w("logEvent check params error: " + e.getMessage());
                }
            }

            logProperties.putAll(map);
            INSTANCE.uploadLog(logProperties);
        }

        // Returns the session ID, or an empty string when not initialized; a null map sends
        // nothing but still returns the ID.
        return INSTANCE.session_uuid;
    }

    /**
     * The logging interceptor is set to level NONE, so requests and responses are not logged.
     */
    private void initClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(logInterceptor);
        logClient = builder.build();
    }

    /**
     * Runs once from init. Client ID and channel are added only when non-empty, while a missing
     * launch time becomes an empty string.
     */
    private void generateImmutableCommonProperties() {
        immutableCommonPropertiesMap.put("session_uuid", session_uuid);
        immutableCommonPropertiesMap.put("source", "client");
        immutableCommonPropertiesMap.put("os", "Android");
        immutableCommonPropertiesMap.put("sdk_version", "7.3.3");

        String channel = "";
        String clientId = XDConfigManager.getInstance().getXDClientId();
        TapSdkConfig tapSdkConfig = XDConfigManager.getInstance().getXdConfig().tapSdkConfig;

        if (tapSdkConfig != null) {
            TapDBConfig tapDBConfig = tapSdkConfig.getTapDBConfig();

            if (tapDBConfig != null) {
                channel = tapDBConfig.getChannel();
            }
        }

        if (!TextUtils.isEmpty(clientId)) {
            immutableCommonPropertiesMap.put("xd_client_id", clientId);
        }

        if (!TextUtils.isEmpty(channel)) {
            immutableCommonPropertiesMap.put("channel", channel);
        }

        String gameLaunchTime = LocalCacheManager.getGameLaunchTime();
        immutableCommonPropertiesMap.put("game_first_open_timestamp", gameLaunchTime != null ? gameLaunchTime : "");
    }

    /**
     * The non-empty check turns repeated calls into no-ops, and putPropertiesSafe turns null
     * values into empty strings. app_version goes into the common map, not the device map.
     */
    private void generateImmutableDeviceProperties() {
        if (!immutableDeviceInfoPropertiesMap.isEmpty()) {
            return;
        }

        putPropertiesSafe("device_id", CurrentSessionDataManager.getInstance().getGuestUniqueID());
        immutableCommonPropertiesMap.put("app_version", DeviceUtils.getPackageVersion(context));
        putPropertiesSafe("os_version", DeviceUtils.getOSVersion());
        putPropertiesSafe("brand", DeviceUtils.getDeviceBrand());
        putPropertiesSafe("model", DeviceUtils.getDeviceModel());
        putPropertiesSafe("provider", DeviceUtils.getCarrier(context));
        putPropertiesSafe("structure", DeviceUtils.getCPUAbi());
        putPropertiesSafe("mccnc", DeviceUtils.getMobileNetworkCode(context));
        String adChannelName = ADsSdkHelper.getADChannelName(context);
        putPropertiesSafe("ad_channel", adChannelName == null ? "" : adChannelName);

        // The environment is resolved in priority order: cloud, then sandbox, otherwise local.
        String env;
        if (TapSDKWrapper.INSTANCE.isRunInCloud()) {
            env = "cloud";
        } else if (TapSDKWrapper.INSTANCE.isRunInSandbox()) {
            env = "sandbox";
        } else {
            env = "local";
        }

        putPropertiesSafe("env", env);
    }

    /**
     * Returns the cached ID when one is present. Otherwise it starts an asynchronous lookup on a
     * new thread and returns null at once, so the event that triggered the lookup reports an empty
     * device_id_in_db; events built after the lookup finishes carry the cached value. A null
     * lookup result is turned into an error that is only logged, leaving the cache empty for the
     * next attempt.
     */
    private String getTapDBDeviceId() {
        if (!TextUtils.isEmpty(mTapDBDeviceId)) {
            return mTapDBDeviceId;
        }

        try {
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    String deviceId = TapSDKWrapper.INSTANCE.getTapDBDeviceId(context);

                    if (deviceId == null) {
                        emitter.onError(new IllegalStateException("get deviceId from TapDB return null"));
                    } else {
                        emitter.onNext(deviceId);
                    }

                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<String>() {
                        @Override
                        public void onNext(String deviceId) {
                            if (EnvHelper.isLogDebuggable()) {
                                XDLogger.d("tap db d id: " + deviceId);
                            }

                            mTapDBDeviceId = deviceId;
                        }

                        @Override
                        public void onError(Throwable e) {
                            XDLogger.e("getTapDBDeviceId error: " + e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Throwable e) {
            XDLogger.e("preGetTapDBDeviceId throwable: " + e.getMessage());
        }

        return null;
    }

    private void putPropertiesSafe(String key, String value) {
        immutableDeviceInfoPropertiesMap.put(key, value == null ? "" : value);
    }

    /**
     * Gathers the values that can change between events, bumping the event index on each call.
     * Orientation and screen size come from the application context's current configuration.
     */
    private Map<String, Object> generateCommonMutableProperties() {
        Map<String, Object> dynamicProperties = new HashMap<>();
        int orientation = context.getResources().getConfiguration().orientation;
        dynamicProperties.put("orientation", orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");

        // Index 0 is reported as width and index 1 as height, both as decimal strings.
        int[] screenArgs = DeviceUtils.getScreenSize(context);

        dynamicProperties.put("width", Integer.toString(screenArgs[0]));
        dynamicProperties.put("height", Integer.toString(screenArgs[1]));
        dynamicProperties.put("lang", Locale.getDefault().getLanguage());
        dynamicProperties.put("network", NetworkUtils.INSTANCE.getNetworkType(context));
        dynamicProperties.put("android_id", DeviceUtils.getAndroidId(context));
        dynamicProperties.put("google_id", GoogleAdsIdUtils.getGoogleAdsIdSync());
        eventIndex++;
        dynamicProperties.put("event_index", Long.toString(eventIndex));

        // user props
        XDGUser xdUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
        // Stays empty when no user is signed in; in that case the account key is left out
        // altogether.
        String accountType = "";

        if (xdUser != null) {
            dynamicProperties.put("account", xdUser.getId());
            String loginTypeEntryName = xdUser.getLoginTypeEntryName();
            accountType = loginTypeEntryName != null ? loginTypeEntryName : "";
        }

        dynamicProperties.put("login_type", tempLoginType == null ? "" : tempLoginType);
        dynamicProperties.put("user_login_type", accountType);

        // third track
        // appsflyer
        if (TextUtils.isEmpty(mAppsFlyerUID)) {
            // Looked up by name through the inter-service manager. On failure the error is logged
            // and the empty value remains, so the next event tries again; a null result is sent as
            // an empty string.
            try {
                mAppsFlyerUID = (String) IscServiceManager.getService("XDThirdTrack")
                        .getMethod("getAppsflyerUID")
                        .call(context);
            } catch (IscException e) {
                XDLogger.w("getAppsFlyerUID error: " + e.getMessage());
            }
        }

        dynamicProperties.put("appsflyer_id", mAppsFlyerUID == null ? "" : mAppsFlyerUID);

        // firebase
        if (TextUtils.isEmpty(mFirebaseAppInstanceID)) {
            try {
                mFirebaseAppInstanceID = (String) IscServiceManager.getService("XDThirdTrack")
                        .getMethod("getFirebaseAppInstanceId")
                        .call(context);
            } catch (IscException e) {
                XDLogger.w("getFirebaseAppInstanceId error: " + e.getMessage());
            }
        }

        dynamicProperties.put("firebase_app_instance_id", mFirebaseAppInstanceID == null ? "" : mFirebaseAppInstanceID);

        // tapsdk deviceId
        String did = getTapDBDeviceId();
        dynamicProperties.put("device_id_in_db", did != null ? did : "");

        // battery
        try {
            // Battery percentage from BatteryManager; if any exception occurs, the battery key is
            // left out of the event.
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            String battery = Integer.toString(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            dynamicProperties.put("battery", battery);
        } catch (Exception e) {
            XDLogger.w("get battery level error: " + e);
        }

        return dynamicProperties;
    }

    /**
     * Merges the common properties and the send time in milliseconds. It adds device and mutable
     * properties only once device properties exist, then posts the event on an IO thread. Success,
     * HTTP error, exception and missing client each emit a value, so the property object is
     * cleared on the main thread in every case.
     */
    private void uploadLog(CloudLogProperties logProperties) {
        logProperties.putAll(immutableCommonPropertiesMap);
        logProperties.set("time", Long.toString(System.currentTimeMillis()));

        if (!immutableDeviceInfoPropertiesMap.isEmpty()) {
            logProperties.putAll(immutableDeviceInfoPropertiesMap);
            logProperties.putAll(generateCommonMutableProperties());
        }

        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                if (logClient != null) {
                    try {
                        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, makeUploadJsonObject(logProperties).toString());
                        // The region-specific endpoint goes through host replacement before use,
                        // and every request carries the log API version header.
                        String requestUrl = HostManager.getReplacedHost(ApiEndpoint.ALI_CLOUD.getByRegionType());

                        Request request = new Request.Builder()
                                .url(requestUrl)
                                .addHeader("x-log-apiversion", "0.6.0")
                                .post(requestBody)
                                .build();

                        Response response = logClient.newCall(request).execute();

                        if (response.isSuccessful()) {
                            emitter.onNext(true);
                        } else {
                            XDLogger.e("uploadLog failed: code: " + response.code() + ", message: " + response.message());
                            emitter.onNext(false);
                        }

                        response.close();
                    } catch (Exception e) {
                        XDLogger.e("uploadLog error: " + e.getMessage());
                        emitter.onNext(false);
                    }
                } else {
                    emitter.onNext(false);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(Object object) {
                        logProperties.clear();
                    }

                    @Override
                    public void onError(Throwable e) {
                        XDLogger.e("uploadLog failed: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Wraps the event as {"__logs__":[{"content":"<properties as JSON>"}]}. The content field is a
     * JSON string, not a nested object, and the array holds exactly one entry.
     */
    private JSONObject makeUploadJsonObject(CloudLogProperties logProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONArray arrayObject = new JSONArray();
        JSONObject logJsonObject = new JSONObject();

        logJsonObject.put("content", new JSONObject(logProperties.getLogProperties()).toString());
        arrayObject.put(logJsonObject);

        if (arrayObject.length() > 0) {
            jsonObject.put("__logs__", arrayObject);
        }

        return jsonObject;
    }
}
