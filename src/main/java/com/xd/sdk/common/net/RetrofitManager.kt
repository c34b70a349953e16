/*
 * Thin shortcut that asks the Api singleton for a business service interface.
 */
package com.xd.sdk.common.net

/**
 * 业务接口服务的创建入口
 */
object RetrofitManager {
    fun <T> createService(clazz: Class<T>): T = Api.getInstance().getXDBizService(clazz)
}
