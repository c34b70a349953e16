/*
 * Tags a class with a name string that reflection can read at run time.
 */
package com.xd.sdk.core.isc

import java.lang.annotation.Inherited
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Inherited
@Target(
    AnnotationTarget.CLASS
)
@Retention(AnnotationRetention.RUNTIME)
annotation class IscService(val value: String)
