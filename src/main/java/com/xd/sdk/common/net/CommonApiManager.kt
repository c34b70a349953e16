/*
 * Forwards device preference updates to the common API service from Api's singleton and returns
 * its Single as is.
 */
package com.xd.sdk.common.net

import com.xd.sdk.common.data.model.DevicePreferencesConfig

import io.reactivex.Single

object CommonApiManager {

    fun updateDevicePreferences(devicePreferencesConfig: DevicePreferencesConfig): Single<Unit> {
        return Api.getInstance().commonApiService.updateDevicePreferences(devicePreferencesConfig)
    }
    
}
