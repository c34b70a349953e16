/*
 * Generic calls for requests that pages make. Each takes its address per call through @Url,
 * headers as a map, and either a query map or a raw body. The reply body is parsed into a Gson
 * JsonObject and delivered as a Single.
 */
package com.xd.sdk.web.api

import com.google.gson.JsonObject
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * 页面通过 httpRequest 发起的请求
 */
interface WebApi {
    @GET
    fun get(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @QueryMap params: Map<String, String>
    ): Single<JsonObject>

    @POST
    fun post(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody?
    ): Single<JsonObject>
}
