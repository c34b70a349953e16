/*
 * Looks up the region for the device's IP, tags it as IP-derived, caches it, and delivers one
 * result to the caller's observer on the main thread. If the stream is empty, the observer
 * receives an error.
 */
package com.xd.sdk.common.net

import com.xd.sdk.common.bean.XDGRegionInfo
import com.xd.sdk.common.utils.LocalCacheManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object IpApiManager {

    fun fetchIpRegionInfo(
        networkObserver: NetworkObserver<XDGRegionInfo>,
    ) {
        Api.getInstance().ipApiService.areaInformation
            .map {
                it.locationInfoType = "ip"
                LocalCacheManager.saveRegionInfo(it)
                it
            }
            .firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(networkObserver)
    }
}
