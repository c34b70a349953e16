/*
 * Tags functions or property accessors with a bridge name string, kept at run time so reflection
 * can read it.
 */
package com.xd.sdk.core.enginebridge.annotation

import java.lang.annotation.Inherited
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Inherited
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class BridgeMethod(val value: String)
