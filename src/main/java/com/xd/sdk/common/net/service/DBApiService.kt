/*
 * Retrofit interface with three ad callback calls: list the events a user and client ID may
 * report, query one event's report status, and post completion. Unlike CommonApi, these paths have
 * no leading slash, so Retrofit appends them to the base URL's path instead of the host root.
 */
package com.xd.sdk.common.net.service

import com.xd.sdk.common.bean.ADNeedReportEventData
import com.xd.sdk.common.bean.ADReportCompleteParams
import com.xd.sdk.common.bean.ADReportCompleteResult
import com.xd.sdk.common.bean.CheckADReportStatus
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface DBApiService {

    /**
     * 获取可上报事件列表
     */
    @GET("api/sdk/callback/reportable-events")
    fun getNeedReportEvents(
        @Query("userId") userId: String,
        @Query("tClientId") tClientId: String
    ): Observable<ADNeedReportEventData>

    /**
     * 检查事件上报
     */
    @GET("api/sdk/callback/report-event")
    fun checkClientReportEvent(
        @Query("userId") userId: String,
        @Query("eventName") eventName: String,
        @Query("tClientId") tClientId: String
    ): Observable<CheckADReportStatus>

    /**
     * 上报完成
     */
    @POST("api/sdk/callback/report-event-complete")
    fun reportEventComplete(
        @Body params: ADReportCompleteParams
    ): Observable<ADReportCompleteResult>
}
