package com.xd.sdk.account.service

import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.bean.CodeSendResult
import com.xd.sdk.account.bean.UnbindTypeBean
import com.xd.sdk.account.entity.RefreshToken
import com.xd.sdk.account.entity.TapSessionToken
import com.xd.sdk.account.v2.bean.AreaCodeInfo
import com.xd.sdk.account.v2.bean.WebSessionCode
import com.xd.sdk.common.bean.XDAccessToken
import com.xd.sdk.common.bean.XDGUser

import io.reactivex.Single

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 游戏登录和绑定等接口
 */
interface AccountApi {

    /**
     * 获取短信区号列表
     */
    @GET("/api/login/v1/sms/regions")
    fun getAreaCodeInfos(): Single<List<AreaCodeInfo>>

    /**
     * 同步 TapSessionToken
     */
    @POST("/api/login/v1/syn")
    fun getTapSessionToken(): Single<TapSessionToken>

    /**
     * 刷新用户token，获取新签发的 token
     */
    @POST("/api/login/v1/token/refresh")
    fun refreshToken(): Single<RefreshToken>

    /**
     * 获取用户资料
     */
    @GET("/api/account/v2/info")
    fun getUserInfo(): Single<XDGUser>

    /**
     * 发送验证码
     */
    @POST("/api/login/v1/verification/code/send")
    fun sendVerificationCode(
        @Body reqParamBody: RequestBody?,
        @HeaderMap headers: Map<String, String>
    ): Single<CodeSendResult>

    /**
     * 联合登录
     * eventSessionId: 登录事件会话ID
     */
    @POST("/api/login/v1/union")
    fun unionLogin(@Body unionTokenBody: RequestBody?, @Query("eventSessionId") eventSessionId: String?): Single<XDAccessToken>

    /**
     * 绑定登录
     */
    @POST("/api/account/v1/bind")
    fun unionBind(@Body unionTokenBody: RequestBody): Single<BindStatusBean>

    /**
     * 解除绑定
     */
    @POST("/api/account/v1/unbind")
    fun unbind(@Body unbindTypeBean: UnbindTypeBean): Single<BindStatusBean>

    /**
     * 申请解绑验证码
     */
    @POST("/api/account/v1/unbind/verification/code/send")
    fun sendVerificationCode4Unbind(
        @Body reqParamBody: RequestBody?,
        @HeaderMap headers: Map<String, String>
    ): Single<CodeSendResult>

    /**
     * 申请code
     */
    @POST("/api/account/v1/apply/code")
    fun applyCode(@Body scopeMap: Map<String, String>): Single<WebSessionCode>

    /**
     * 撤销注销
     */
    @POST("/api/account/v1/cancel-delete")
    fun cancelDeleteAccount(): Single<Boolean>

}
