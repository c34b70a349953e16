/*
 * Fetches the advertising ID on the io scheduler and caches it for synchronous reads.
 */
package com.xd.sdk.common.utils;

import android.app.Application;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Google 广告 ID：异步获取后缓存
 */
public class GoogleAdsIdUtils {
    private static volatile String googleAdsId = "";

    public static Observable<String> fetchGoogleAdsIdAsync(Application app) {
        // Nothing runs until the Observable is subscribed. A failed lookup goes to onError and
        // leaves the cache as it was, and a null ID is stored as an empty string.
        return Observable.fromCallable(() -> {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
            googleAdsId = id == null ? "" : id;
            return googleAdsId;
        }).subscribeOn(Schedulers.io());
    }

    public static String getGoogleAdsIdSync() {
        // Empty until a fetch has completed.
        return googleAdsId;
    }
}
