/*
 * Parses a non-empty JSON string with Gson; null or empty input yields null.
 */
@file:JvmName("HttpRequestWebFunctionKt")

package com.xd.sdk.web.function

import com.xd.sdk.common.utils.GsonUtils

inline fun <reified T> String?.json2Obj(): T? = if (!isNullOrEmpty()) GsonUtils.json2Obj(this, T::class.java) else null
