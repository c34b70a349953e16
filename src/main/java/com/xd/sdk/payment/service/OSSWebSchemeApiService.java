/*
 * Retrofit interface with one GET that loads a JSON scheme config. The leading slash makes
 * Retrofit drop any path part of the base URL.
 */
package com.xd.sdk.payment.service;

import com.xd.sdk.payment.entities.WebSchemesConfig;

import io.reactivex.Observable;

import retrofit2.http.GET;

public interface OSSWebSchemeApiService {
    @GET("/sdk6.0/webview/android-scheme.json")
    Observable<WebSchemesConfig> fetchOSSWebSchemesData();
}
