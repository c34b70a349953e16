/*
 * Lets the web page send GET or POST requests through native networking and returns the JSON reply
 * to the page's callback. handler checks that the SDK is initialized and that data parses as JSON.
 * It then reads requestType, url, headers, params and extra.showLoading, and asks
 * buildWebNetworkRequest for a Single; a null Single means the type is unsupported. Each request
 * builds its own Retrofit instance and OkHttp client, so calls share no network state. The Single
 * runs on the io scheduler, shows a loading indicator on subscribe when asked, dismisses it in
 * doFinally, and reports success or failure through the same callback.
 */
package com.xd.sdk.web.function

import com.google.gson.JsonObject
import com.xd.sdk.common.XDGCommon
import com.xd.sdk.common.net.HostManager
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.net.convert2XDGError
import com.xd.sdk.common.net.interceptors.ChangeHostInterceptor
import com.xd.sdk.common.net.interceptors.CommonQueriesRewriteInterceptor
import com.xd.sdk.common.net.interceptors.DynamicTimeoutInterceptor
import com.xd.sdk.common.net.interceptors.HttpEventListener
import com.xd.sdk.common.net.interceptors.HttpLoggingInterceptor
import com.xd.sdk.common.net.interceptors.ServerTimeInterceptor
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.web.api.WebApi
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

/**
 * Performs HTTP requests on behalf of the web page
 */
class HttpRequestWebFunction : IWebFunction {

    override fun getName(): String {
        return "httpRequest"
    }

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name ${getName()} \n with data: $data ")

        // Requests are refused before any parsing while the SDK is not initialized; the page gets
        // a Failed response with no error code.
        if (!XDGCommon.isInitialized()) {
            callbackFunction.callback(WebBridgeResponse.Failed(errorCode = null, message = "sdk not initialized"))
            return
        }

        // This first parse only catches malformed JSON, so the parser's own message can be passed
        // back to the page.
        val e = runCatching {
            JSONObject(data)
        }.exceptionOrNull()
        if (e != null) {
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    errorCode = null,
                    message = e.message ?: "http request failed"
                )
            )
            return
        }

        // Second parse of the same string: it cannot throw here because the first parse succeeded,
        // so getOrThrow just unwraps the object.
        val request = runCatching {
            JSONObject(data)
        }.getOrThrow()

        // optString returns an empty string for missing fields, so an absent requestType falls
        // through to the unsupported branch below.
        val requestType = request.optString("requestType")
        val url = request.optString("url")
        val headers = request.optJSONObject("headers")
        val params = request.optJSONObject("params")
        val extra = request.optJSONObject("extra")
        // showLoading is null when extra is missing and false when the key is missing, so only an
        // explicit true shows the indicator.
        val showLoading = extra?.optBoolean("showLoading")
        val observable = buildWebNetworkRequest(
            url,
            requestType,
            headers,
            params
        )

        if (observable == null) {
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    errorCode = null,
                    message = "requestType: $requestType not supported"
                )
            )
            return
        }

        // The indicator appears on subscription, before the request goes out. It is dismissed when
        // the Single terminates or is disposed, even if this request never showed it.
        observable.doOnSubscribe {
                if (showLoading == true) webView.providerActivity()?.showLoading()
            }.doFinally {
                LoadingManager.dismissLoading()
            }.subscribe(
                object : NetworkObserver<JsonObject>() {
                    override fun onRequestSuccess(data: JsonObject) {
                        callbackFunction.callback(
                            WebBridgeResponse.Success(data)
                        )
                    }

                    // All failures carry the same message; only errorCode, converted from the
                    // NetworkError, tells them apart.
                    override fun onRequestFailure(networkError: NetworkError) {
                        callbackFunction.callback(
                            WebBridgeResponse.Failed(
                                errorCode = networkError.convert2XDGError(),
                                message = "http request failed"
                            )
                        )
                    }

                }
            )
    }


    /**
     * Returns null for any requestType other than get or post (matched case-insensitively), which
     * handler reports as unsupported.
     */
    private fun buildWebNetworkRequest(
        url: String,
        requestType: String,
        headers: JSONObject?,
        params: JSONObject?
    ): Single<JsonObject>? {
        // Relative urls resolve against the host from HostManager; results are delivered as RxJava
        // Singles subscribed on the io scheduler.
        val retrofit = Retrofit.Builder().baseUrl(HostManager.instance.getXDBaseUrl())
            .client(buildOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(
                RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())
            ).build()

        val webApi = retrofit.create(WebApi::class.java)
        var observable: Single<JsonObject>? = null
        when (requestType.lowercase(Locale.ROOT)) {
            "get" -> {
                // Headers and query params are converted from their JSON objects with Gson; an
                // absent object becomes an empty map.
                val realHeaders = headers?.toString()?.json2Obj<Map<String,String>>() ?: mapOf()
                val realParams = params?.toString()?.json2Obj<Map<String,String>>() ?: mapOf()
                observable = webApi.get(
                    url,
                    realHeaders,
                    realParams
                )
            }
            "post" -> {
                val realHeaders = headers?.toString()?.json2Obj<Map<String,String>>() ?: mapOf()
                // For POST, params are sent as they are as a JSON body with content type
                // application/json; without params the body is null.
                val body = if (params != null) {
                    params.toString().toRequestBody(
                        "application/json".toMediaTypeOrNull()
                    )
                } else null
                observable = webApi.post(
                    url,
                    realHeaders,
                    body
                )
            }
        }
        return observable
    }

    /**
     * Interceptors run in the order they are added, so logging comes first; its level is BODY only
     * when debug logging is on, otherwise NONE.
     */
    private fun buildOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().addInterceptor(
            HttpLoggingInterceptor().setLevel(
                if (EnvHelper.isLogDebuggable()) HttpLoggingInterceptor.Level.BODY
                else HttpLoggingInterceptor.Level.NONE
            )
        )
            .addInterceptor(ChangeHostInterceptor())
            .addInterceptor(DynamicTimeoutInterceptor())
            .addInterceptor(CommonQueriesRewriteInterceptor())
            .addInterceptor(ServerTimeInterceptor())
            .eventListenerFactory(HttpEventListener.FACTORY)
            .build()
    }
}
