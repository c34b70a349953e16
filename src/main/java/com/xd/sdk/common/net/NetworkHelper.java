/*
 * Factory helpers that give every service the same Retrofit setup and an OkHttp builder with
 * logging and event listening, to which callers add their own interceptors and timeouts.
 */
package com.xd.sdk.common.net;

import com.xd.sdk.common.net.interceptors.HttpEventListener;
import com.xd.sdk.common.net.interceptors.HttpLoggingInterceptor;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.GsonUtils;

import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class NetworkHelper {

    private NetworkHelper() {
        // private constructor for tools;
    }

    public static Retrofit buildRetrofit(String baseUrl, OkHttpClient okHttpClient) {
        // Retrofit asks converter factories in the order they were added, so the custom Gson
        // factory gets the first chance and the standard one serves only types it declines. RxJava
        // calls are subscribed on the io scheduler.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(com.xd.sdk.common.net.converter.GsonConverterFactory.create(GsonUtils.getGson()))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
    }

    public static OkHttpClient.Builder getOkHttpClientBuilder(List<Interceptor> interceptors) {
        // Logging comes first and records full bodies only when logs are debuggable. A null or
        // empty list adds nothing more, and the builder is returned unbuilt so timeouts can still
        // be set.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor()
                        .setLevel(EnvHelper.isLogDebuggable()
                                ? HttpLoggingInterceptor.Level.BODY
                                : HttpLoggingInterceptor.Level.NONE))
                .eventListenerFactory(HttpEventListener.FACTORY);
        if (interceptors != null && !interceptors.isEmpty()) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        return builder;
    }
}
