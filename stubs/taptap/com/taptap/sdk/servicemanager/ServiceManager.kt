// Stand-in for the TapTap SDK v4 service registry (the maker's SDK): services that TapTapSdk.init
// registers, looked up by type.
package com.taptap.sdk.servicemanager

object ServiceManager {
    private val services = mutableMapOf<Class<*>, Any>()

    @Synchronized
    internal fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    @Synchronized
    fun <T> getService(type: Class<T>): T? = type.cast(services[type])
}
