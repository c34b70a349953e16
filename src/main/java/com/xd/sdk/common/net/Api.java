/*
 * Hands out Retrofit service proxies from one shared instance and caches one Retrofit per base URL
 * in retrofitMap, so each host gets its client built once. The business service goes through
 * getXDBizService, which adds host-change, dynamic-timeout, common-query and server-time
 * interceptors. The IP and DB services use getService with a plain client, and the IP client is
 * capped at three seconds. Base URLs come from HostManager, which the constructor initialises
 * before any lookup.
 */
package com.xd.sdk.common.net;

import com.xd.sdk.common.net.config.ApiEndpoint;
import com.xd.sdk.common.net.interceptors.ChangeHostInterceptor;
import com.xd.sdk.common.net.interceptors.CommonQueriesRewriteInterceptor;
import com.xd.sdk.common.net.interceptors.DynamicTimeoutInterceptor;
import com.xd.sdk.common.net.interceptors.ServerTimeInterceptor;
import com.xd.sdk.common.net.service.CommonApi;
import com.xd.sdk.common.net.service.DBApiService;
import com.xd.sdk.common.net.service.IpApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class Api {

    public static final int DEFINE_TIME_OUT_3_SECONDS = 3;
    private static volatile Api sInstance;
    /**
     * Keyed by base URL and shared by every getService variant, so the first call for a URL fixes
     * its client: a later call with a timeout for the same URL reuses the earlier client
     * unchanged.
     */
    private final Map<String, Retrofit> retrofitMap;
    private DBApiService mDBApiService;
    private IpApiService mIpApiService;
    private CommonApi mCommonApiService;

    /**
     * HostManager is initialised here so that getXDBizBaseUrl and the region endpoints can be
     * resolved before the first service is requested.
     */
    private Api() {
        retrofitMap = new HashMap<>();
        // init host
        HostManager.getInstance().init();
    }

    public static Api getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (sInstance == null) {
            synchronized (Api.class) {
                if (sInstance == null) {
                    sInstance = new Api();
                }
            }
        }
        return sInstance;
    }

    public CommonApi getCommonApiService() {
        if (mCommonApiService == null) {
            // The proxy is kept after the first call, so the business base URL is read only once
            // for this service.
            mCommonApiService = getXDBizService(CommonApi.class);
        }
        return mCommonApiService;
    }

    public IpApiService getIpApiService() {
        if (mIpApiService == null) {
            // IP lookups use a three-second connect, read and write timeout.
            mIpApiService = getService(HostManager.getReplacedHost(ApiEndpoint.IP.getByRegionType()), IpApiService.class,
                    DEFINE_TIME_OUT_3_SECONDS);
        }
        return mIpApiService;
    }

    public DBApiService getDBApiService() {
        if (mDBApiService == null) {
            // The region's DB endpoint is passed through HostManager.getReplacedHost, and the
            // result serves both as the cache key and as the base URL.
            mDBApiService = getService(HostManager.getReplacedHost(ApiEndpoint.DB.getByRegionType()), DBApiService.class);
        }
        return mDBApiService;
    }


    public synchronized <T> T getXDBizService(Class<T> tClass) {
        T retService;
        String businessBaseUrl = getXDBizBaseUrl();
        Retrofit retrofit = retrofitMap.get(businessBaseUrl);
        if (retrofit == null) {
            // OkHttp runs application interceptors in the order they are added, after the logging
            // interceptor that NetworkHelper adds first.
            List<Interceptor> xdBizInterceptors = new ArrayList<>();
            // change host
            xdBizInterceptors.add(new ChangeHostInterceptor());
            // dynamic timeout
            xdBizInterceptors.add(new DynamicTimeoutInterceptor());
            // Adding common parameters;
            xdBizInterceptors.add(new CommonQueriesRewriteInterceptor());
            // server time
            xdBizInterceptors.add(new ServerTimeInterceptor());

            retrofit = NetworkHelper.buildRetrofit(businessBaseUrl,
                    NetworkHelper.getOkHttpClientBuilder(xdBizInterceptors).build());

            retrofitMap.put(businessBaseUrl, retrofit);
        }
        // A new proxy is created on every call, even when the Retrofit comes from the cache.
        retService = retrofit.create(tClass);
        return retService;
    }

    public synchronized <T> T getService(String baseUrl, Class<T> tClass) {
        Retrofit retrofit = retrofitMap.get(baseUrl);
        if (retrofit == null) {
            retrofit = NetworkHelper.buildRetrofit(baseUrl, NetworkHelper.getOkHttpClientBuilder(null).build());
            retrofitMap.put(baseUrl, retrofit);
        }
        return retrofit.create(tClass);
    }

    public synchronized <T> T getService(String baseUrl, Class<T> tClass, int connOutTime) {
        Retrofit retrofit = retrofitMap.get(baseUrl);
        if (retrofit == null) {
            final OkHttpClient.Builder okHttpClientBuilder = NetworkHelper.getOkHttpClientBuilder(null);
            // Zero or a negative value leaves the builder's default timeouts in place.
            if (connOutTime > 0) {
                okHttpClientBuilder.connectTimeout(connOutTime, TimeUnit.SECONDS)
                        .readTimeout(connOutTime, TimeUnit.SECONDS)
                        .writeTimeout(connOutTime, TimeUnit.SECONDS);
            }
            retrofit = NetworkHelper.buildRetrofit(baseUrl, okHttpClientBuilder.build());
            retrofitMap.put(baseUrl, retrofit);
        }
        return retrofit.create(tClass);
    }

    /**
     * 获取业务域名前缀
     */
    private String getXDBizBaseUrl() {
        return HostManager.getInstance().getXDBaseUrl();
    }
}
