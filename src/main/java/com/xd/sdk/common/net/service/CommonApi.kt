/*
 * Retrofit interface for the SDK's init config, agreement, config upload and device preference
 * endpoints; each call returns an RxJava stream of the decoded response.
 */
package com.xd.sdk.common.net.service

import com.xd.sdk.common.config.XDGServerConfig
import com.xd.sdk.common.data.model.DevicePreferencesConfig
import com.xd.sdk.common.entities.AgreementConfigV2
import com.xd.sdk.common.entities.AgreementConfirmParam
import com.xd.sdk.common.entities.AgreementConfirmResult
import com.xd.sdk.common.entities.UploadConfigWrapper
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 网络服务提供的方法
 */
interface CommonApi {

    /**
     * These paths begin with a slash, so Retrofit resolves them against the host root and drops
     * any path segments in the base URL.
     */
    @GET("/api/init/v1/config")
    fun fetchTDSCoreConfig(): Observable<XDGServerConfig>

    @GET("/api/init/v2/agreement")
    fun fetchAgreementConfigV2(): Observable<AgreementConfigV2>

    @POST("/api/account/v1/agreement/confirm")
    fun uploadAgreementConfirm(@Body agreementConfirmParam: AgreementConfirmParam): Observable<AgreementConfirmResult>

    /**
     * 上传配置
     */
    @POST("/api/v1/config/upload")
    fun uploadConfig(@Body configWrapper: UploadConfigWrapper): Observable<Any>

    @POST("/api/config/v1/device/set")
    fun updateDevicePreferences(@Body devicePreferencesConfig: DevicePreferencesConfig): Single<Unit>
}
