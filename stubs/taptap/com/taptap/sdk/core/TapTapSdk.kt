// Stand-in for the TapTap SDK v4 entry point (the maker's SDK, not served by a registry): keeps the
// options it is started with, registers the device-id (gid) service and holds the ids this device
// gets, made here on first use and kept in SharedPreferences.
package com.taptap.sdk.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.common.services.GidService
import com.taptap.sdk.servicemanager.ServiceManager
import com.xd.sdk.common.utils.XDLogger
import java.util.UUID

object TapTapSdk {
    internal var context: Context? = null
        private set
    internal var options: TapTapSdkOptions? = null
        private set
    internal var language: TapTapLanguage = TapTapLanguage.AUTO
        private set
    private val ids = mutableMapOf<String, String>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun init(context: Context, sdkOptions: TapTapSdkOptions, vararg options: TapTapSdkBaseOptions) {
        this.context = context.applicationContext
        this.options = sdkOptions
        language = sdkOptions.language
        options.filterIsInstance<TapTapEventOptions>().firstOrNull()?.let { TapTapEvent.options = it }
        ServiceManager.register(GidService::class.java, LocalGidService)
        XDLogger.i("TapTapSdk stand-in started, client ${sdkOptions.clientId}, region ${sdkOptions.regionType}")
    }

    fun setPreferredLanguage(language: TapTapLanguage) {
        this.language = language
    }

    internal fun prefs(): SharedPreferences? = context?.getSharedPreferences("taptap_sdk", Context.MODE_PRIVATE)

    /** An id of this device under [key], made on first use and kept. */
    @Synchronized
    internal fun localId(key: String): String = ids.getOrPut(key) {
        prefs()?.getString(key, null) ?: UUID.randomUUID().toString().also { id ->
            prefs()?.edit()?.putString(key, id)?.apply()
        }
    }

    /** Answers as the SDK does, on the main thread. */
    internal fun runOnMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    private object LocalGidService : GidService {
        override fun registerTdidCallback(callback: GidService.TdidCallback) {
            callback.onTdidUpdated(localId("tdid"))
        }
    }
}
