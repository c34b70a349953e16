/*
 * A Callback whose onStart does nothing by default; AbstractSubscriber calls it on subscribe.
 */
package com.xd.sdk.common.callback

/**
 * 带开始通知的回调
 */
abstract class CallbackStub<T> : Callback<T> {
    open fun onStart() {}
}
