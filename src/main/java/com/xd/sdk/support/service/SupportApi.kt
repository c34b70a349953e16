package com.xd.sdk.support.service

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 客服接口
 */
interface SupportApi {

    /**
     * 获取客服页面地址；login 表示当前是否已登录（已登录时请求带用户 token）
     */
    @GET("/api/support/v1/url")
    fun getSupportUrl(
        @Query("path") path: String,
        @Query("params") params: String?,
        @Query("login") login: Boolean,
    ): Single<SupportUrl>

    /**
     * 查询当前用户是否有未读客服消息
     */
    @GET("/api/support/v1/unread")
    fun getUnreadStatus(): Single<UnreadStatus>
}

data class SupportUrl(val url: String)

data class UnreadStatus(val hasUnread: Boolean)
