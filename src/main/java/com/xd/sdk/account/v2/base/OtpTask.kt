/*
 * Runs a flow from an Activity and emits one result of type T.
 */
package com.xd.sdk.account.v2.base

import android.app.Activity

import io.reactivex.Single

interface OtpTask<T> {
    fun process(activity: Activity): Single<T>
}
