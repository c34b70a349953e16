/*
 * Tags a function parameter with a name string that reflection can read at run time.
 */
package com.xd.sdk.core.enginebridge.annotation

import java.lang.annotation.Inherited
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Inherited
@Target(
    AnnotationTarget.VALUE_PARAMETER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class BridgeParam(val value: String)
