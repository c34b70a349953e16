/*
 * Adds the SDK's shared query parameters to request URLs and produces signed authorization header
 * values. An ArgumentsLoader holding device, app and install identifiers is built once by
 * initAfterAgreementAgreed. Until then, buildNewRequestUrl adds only locale, SDK, app and region
 * parameters. getRequestAuthorizationHeaderString signs the method, the path with its query, the
 * host and the port with the current access token's kid and MAC key through SignHelper, and uses
 * requestPath to form the path.
 */
package com.xd.sdk.common.net;

import android.app.Application;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import com.xd.sdk.common.XDConfig;
import com.xd.sdk.common.bean.XDAccessToken;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.net.client.ArgumentsLoader;
import com.xd.sdk.common.net.rest.SignHelper;
import com.xd.sdk.common.tracker.ads.ADsSdkHelper;
import com.xd.sdk.common.utils.CurrentSessionDataManager;
import com.xd.sdk.common.utils.DeviceUtils;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.GUIDHelper;
import com.xd.sdk.common.utils.GoogleAdsIdUtils;
import com.xd.sdk.common.utils.LifeUtil;
import com.xd.sdk.common.utils.OldSdkGuestIDHelper;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;

import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class CommonParameterManager {


    private volatile static CommonParameterManager sInstance;
    /**
     * Null until initAfterAgreementAgreed runs; buildNewRequestUrl reads it for the identifier
     * parameters.
     */
    private ArgumentsLoader argumentsLoader;

    private CommonParameterManager() {
    }

    public static CommonParameterManager getInstance() {
        if (sInstance == null) {
            synchronized (CommonParameterManager.class) {
                if (sInstance == null) {
                    sInstance = new CommonParameterManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 同意协议后才进行初始化操作
     */
    public void initAfterAgreementAgreed() {
        // Idempotent: device data is collected only on the first call, and none is gathered before
        // it.
        if (argumentsLoader == null) {
            argumentsLoader = buildCommonParameter();
        }
    }

    public ArgumentsLoader getArgumentsLoader() {
        // Before initialisation this logs a warning and returns null, which callers must handle.
        if (argumentsLoader == null) {
            XDLogger.w("argumentsLoader is null, please call initAfterAgreedAgreement() method first.");
        }
        return argumentsLoader;
    }

    /**
     * Replace and add new common parameters for the given url.
     *
     * @param requestUrl Full request url
     * @return string of request url
     */
    public String buildNewRequestUrlString(String requestUrl, long timeStampMillis) {
        try {
            HttpUrl httpUrl = HttpUrl.parse(requestUrl);
            // An unparseable URL, or any exception while rebuilding it, gives back the input
            // string unchanged.
            if (httpUrl != null) {
                Request request = new Request.Builder().url(httpUrl).build();
                return buildNewRequestUrl(request, timeStampMillis).uri().toString();
            }
        } catch (Exception e) {
            XDLogger.e("buildNewRequestUrlString error: " + e.getMessage());
        }
        return requestUrl;
    }

    /**
     * @param requestUrl 完整的请求URL
     */
    public String getRequestAuthorizationHeaderString(String requestUrl, String httpMethod, long timestamp) {
        try {
            // Returns an empty string when no access token is held, when the URL cannot be parsed,
            // or when signing throws IllegalArgumentException.
            if (GlobalUserStore.INSTANCE.getCurrentAccessToken() != null) {
                final XDAccessToken currentAccessToken = GlobalUserStore.INSTANCE.getCurrentAccessToken();
                if (currentAccessToken != null) {
                    final HttpUrl httpUrl = HttpUrl.parse(requestUrl);
                    if (httpUrl != null) {
                        Log.d("HttpEventListener", httpUrl.host() + "," + httpUrl.port());
                        // HttpUrl fills in the scheme's default port when the URL has none, so an
                        // https URL without a port is signed with 443.
                        return SignHelper.createToken(
                                httpMethod,
                                requestPath(httpUrl),
                                httpUrl.host(),
                                httpUrl.port(),
                                currentAccessToken.getKid(),
                                currentAccessToken.getMacKey(),
                                timestamp
                        );
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            XDLogger.e(e.getMessage());
        }
        return "";
    }

    /**
     * Built new request url with new common parameters.
     *
     * @param request         Original Request
     * @param timeStampMillis millis of time stamp
     * @return HttpUrl
     */
    public HttpUrl buildNewRequestUrl(Request request, long timeStampMillis) {
        try {
            final HttpUrl.Builder builder = request.url().newBuilder();
            final ArgumentsLoader argumentsLoader = getArgumentsLoader();
            if (argumentsLoader != null) {
                // addQueryParameter appends, so a key already present in the URL ends up twice.
                // The fixed parameters below use setQueryParameter, which replaces every existing
                // value, so they also override any loader entry with the same name.
                final Map<String, String> commonParas = argumentsLoader.convertToHeadMap(timeStampMillis);
                for (Map.Entry<String, String> entry : commonParas.entrySet()) {
                    builder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            // Add common parameters
            Locale locale = LocaleList.getDefault().get(0);
            // lang is built from the first default locale: language en and country US give en_US,
            // and an empty country gives en_.
            builder
                    .setQueryParameter("lang", locale.getLanguage() + "_" + locale.getCountry())
                    .setQueryParameter("sdkLang", Res.INSTANCE.getLang())
                    .setQueryParameter("sdkVer", "7.3.3")
                    .setQueryParameter("sdkVerCode", String.valueOf(7030030));

            final XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
            String appIDString = xdConfig.appId;
            // appId, clientId and countryCode are added only when non-empty, so missing
            // configuration leaves them out rather than sending blanks.
            if (!TextUtils.isEmpty(appIDString)) {
                builder.setQueryParameter("appId", appIDString);
            }
            String clientIDString = xdConfig.clientId;
            if (!TextUtils.isEmpty(clientIDString)) {
                builder.setQueryParameter("clientId", clientIDString);
            }
            String countryCode = EnvHelper.getTargetCountryOrRegion();
            if (!TextUtils.isEmpty(countryCode)) {
                builder.setQueryParameter("countryCode", countryCode);
            }

            // region=CN is sent only for the CN region type; other regions get no region
            // parameter.
            if (XDConfigManager.getInstance().isRegionTypeCN()) {
                // Add region for China;
                builder.setQueryParameter("region", "CN");
            }

            return builder.build();
        } catch (Exception e) {
            XDLogger.e("buildNewRequestUrl error: " + e.getMessage());
        }
        return request.url();
    }

    public static String requestPath(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();
        // Joins the encoded path and query: /v1/user with query a=1 gives /v1/user?a=1, and with
        // no query it gives /v1/user. An empty query after ? is non-null, so the trailing ? is
        // kept.
        return query != null
                ? (new StringBuilder(path.length() + 1 + query.length())).append(path)
                .append('?')
                .append(query).toString()
                : path;
    }

    /**
     * 构建公参卡牌
     */
    private ArgumentsLoader buildCommonParameter() {
        final ArgumentsLoader argumentsLoader;

        String channel = ADsSdkHelper.getChannelName(LifeUtil.getApp());
        // did starts as the session guest ID. For the CN region, a non-empty GUIDHelper UID takes
        // precedence, then a non-empty old SDK guest ID, and otherwise the session value stays.
        String did = CurrentSessionDataManager.getInstance().getGuestUniqueID();
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            String guestId = GUIDHelper.INSTANCE.getUID();
            if (!TextUtils.isEmpty(guestId)) {
                did = guestId;
            } else {
                guestId = OldSdkGuestIDHelper.getOldGuestID();
                if (!TextUtils.isEmpty(guestId)) {
                    did = guestId;
                }
            }
        }

        final ArgumentsLoader.Builder builder = new ArgumentsLoader.Builder();
        final Application app = LifeUtil.getApp();
        // The timestamp and ads ID are fetched each time these callback methods are called rather
        // than captured here. Every other value below is read once at build time and fixed for the
        // loader's life.
        builder.argumentsMethod(new ArgumentsLoader.ArgumentsMethod() {
                    @Override
                    public long getTimestamp() {
                        return System.currentTimeMillis();
                    }

                    @Override
                    public String getGoogleAdsId() {
                        return GoogleAdsIdUtils.getGoogleAdsIdSync();
                    }
                })
                .channel(channel)
                .appVersionNum(DeviceUtils.getPackageVersionCode(LifeUtil.getApp()))
                .appVersionName(DeviceUtils.getPackageVersion(LifeUtil.getApp()))
                .location(DeviceUtils.getCountry(LifeUtil.getApp()))
                .did(did)
                .setOrigDid(GUIDHelper.INSTANCE.getUID())
                .androidId(DeviceUtils.getAndroidId(LifeUtil.getApp()))
                .resolution(DeviceUtils.getScreenResolution(LifeUtil.getApp()))
                .cpu(DeviceUtils.getCpuInfo())
                .memory(DeviceUtils.getTotalRAM())
                .platform("Android")
                .osVersion(DeviceUtils.getOSVersion())
                .brand(DeviceUtils.getDeviceName())
                .model(Build.MODEL)
                .packageName(LifeUtil.getApp().getPackageName())
                .packageSignature(DeviceUtils.getPackageSignature(LifeUtil.getApp()))
                .setMnn(DeviceUtils.getCarrier(app))
                .setMccNc(DeviceUtils.getMobileNetworkCode(app));
        argumentsLoader = builder.build();
        return argumentsLoader;
    }
}
