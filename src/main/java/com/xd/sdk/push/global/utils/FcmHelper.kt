/*
 * Wraps the Firebase Messaging registration-token lookup in an RxJava Single and forwards opened
 * notifications to one registered callback. The token path turns the task's completion listener
 * into success or error on the emitter. The notification path parses an optional JSON extras
 * string into a string map before calling the callback, and it does nothing until a callback has
 * been set.
 */
package com.xd.sdk.push.global.utils

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.common.utils.safeOnError
import com.xd.sdk.common.utils.safeOnSuccess
import com.xd.sdk.push.global.callback.IFcmPushCallback
import io.reactivex.Single

internal object FcmHelper {
    fun getFcmToken(): Single<String> = Single.create {
        // This catches exceptions thrown while getting the instance or registering the listener,
        // and sends them to the emitter as errors.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result?.also { token -> it.safeOnSuccess(token) }
                } else {
                    XDLogger.w("Fetching FCM registration token failed: ${task.exception}")
                    task.exception?.also { exception -> it.safeOnError(exception) }
                }
            }
        }.onFailure { exception -> it.safeOnError(exception) }
    }

    /**
     * Only the latest callback is kept, because each call to setNotificationCallback replaces the
     * previous one.
     */
    private var notificationCallback: IFcmPushCallback? = null

    fun setNotificationCallback(callback: IFcmPushCallback) {
        notificationCallback = callback
    }

    fun onNotificationOpened(title: String?, summary: String?, extraJsonStr: String?) {
        notificationCallback?.apply {
            onOpened(title, summary, extraJsonStr?.let { jsonStr ->
                runCatching {
                    // Malformed JSON is logged and passed on as null, the same as a null input, so
                    // the callback still runs.
                    GsonUtils.getGson().fromJson<Map<String, String>>(jsonStr, object : TypeToken<Map<String, String>>() {}.type)
                }
                    .onFailure { e: Throwable -> XDLogger.w("onNotificationOpened failed to parse extraMap: ${e.message}") }
                    .getOrNull()
            })
        }
    }
}
