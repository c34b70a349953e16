package com.xd.sdk.core.isc

import java.util.concurrent.ConcurrentHashMap

/**
 * 模块间调用：按 @IscService 注册类，按 @IscMethod 查找其静态方法
 */
object IscServiceManager {
    private val services = ConcurrentHashMap<String, Service>()

    @JvmStatic
    @Throws(IscException::class)
    fun register(clazz: Class<*>) {
        val name = clazz.getAnnotation(IscService::class.java)?.value
            ?: throw IscException("${clazz.name} has no @IscService annotation")
        val methods = clazz.methods.mapNotNull { method ->
            method.getAnnotation(IscMethod::class.java)?.let { it.value to Method(method) }
        }.toMap()
        services[name] = Service(name, methods)
    }

    @JvmStatic
    @Throws(IscException::class)
    fun getService(name: String): Service {
        return services[name] ?: throw IscException("Isc service $name is not registered")
    }

    class Service(private val name: String, private val methods: Map<String, Method>) {
        @Throws(IscException::class)
        fun getMethod(methodName: String): Method {
            return methods[methodName] ?: throw IscException("Isc service $name has no method $methodName")
        }
    }
}
