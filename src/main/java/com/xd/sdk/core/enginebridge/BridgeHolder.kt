/*
 * Keeps one service instance per class, and registering the same class again replaces it. A lookup
 * scans the entries for a class whose BridgeService annotation value equals the name, and throws
 * ServiceError when none matches.
 */
package com.xd.sdk.core.enginebridge

import com.xd.sdk.core.enginebridge.annotation.BridgeService

import java.util.concurrent.ConcurrentHashMap

object BridgeHolder {
    private val serviceMap by lazy { ConcurrentHashMap<Class<out IBridgeService>, IBridgeService>() }
    fun register(serviceClz: Class<out IBridgeService>, service: IBridgeService) {
        serviceMap[serviceClz] = service
    }

    fun getBridgeService(serviceName: String): MutableMap.MutableEntry<Class<out IBridgeService>, IBridgeService> {
        return serviceMap.entries.firstOrNull {
            serviceName == it.key.getAnnotation(BridgeService::class.java)?.value
        }
            ?: throw BridgeException.ServiceError()
    }
}
