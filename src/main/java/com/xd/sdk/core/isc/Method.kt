/*
 * Invokes a wrapped reflected method with a null receiver and rethrows any failure as
 * IscException.
 */
package com.xd.sdk.core.isc

class Method(private val method: java.lang.reflect.Method) {
    @Throws(IscException::class)
    fun <T> call(vararg args: Any?): T {
        return try {
            method.invoke(null, *args) as T
        } catch (e: Throwable) {
            throw IscException(e)
        }
    }
}
