/*
 * Keeps an offset between server and device clocks, refreshed at most once a minute, so
 * getCalibrationTime returns device time shifted by that offset.
 */
package com.xd.sdk.common.utils

class ServerTimeManager {
    companion object {
        private const val UPDATE_DURATION =  60 * 1_000

        val instance by lazy { ServerTimeManager() }
    }

    private var lastUpdateTime = 0L

    @Volatile
    private var timeOffset = 0L

    /**
     * 更新服务器时间
     */
    fun updateServerTime(serverTime: Long) {
        val localTime = System.currentTimeMillis()
        //策略：距上次更新超过 UPDATE_DURATION 时才更新
        if (serverTime > 0 && Math.abs(localTime - lastUpdateTime) > UPDATE_DURATION) {
            // Server 10000 and local 9000 give an offset of 1000.
            timeOffset = serverTime - localTime
            lastUpdateTime = localTime
        }
    }

    fun getCalibrationTime(): Long = System.currentTimeMillis() + timeOffset

}
