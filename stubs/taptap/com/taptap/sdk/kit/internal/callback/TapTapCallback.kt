// Stand-in for the TapTap SDK v4 result callback (the maker's SDK).
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(result: T)

    fun onFail(exception: TapTapException)

    fun onCancel() {}
}
