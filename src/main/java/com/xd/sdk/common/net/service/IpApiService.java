/*
 * Retrofit service whose single GET /myloc2 call emits region information as an Observable.
 */
package com.xd.sdk.common.net.service;

import com.xd.sdk.common.bean.XDGRegionInfo;

import io.reactivex.Observable;

import retrofit2.http.GET;

public interface IpApiService {

    @GET("/myloc2")
    Observable<XDGRegionInfo> getAreaInformation();

}
