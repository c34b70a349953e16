/*
 * Builds a transformer that calls showLoading on subscribe and LoadingManager.dismissLoading when
 * the stream completes, errors or is disposed.
 */
package com.xd.sdk.common.utils

import android.app.Activity
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import io.reactivex.ObservableTransformer
import java.lang.ref.WeakReference

object RxLoadingTransformer {

    /**
     * 为网络请求自动生成 加载框 和取消加载框 的动作
     * 使用弱引用持有 Activity
     */
    @JvmStatic
    fun <T> newAutoLoadingTransformer(activity: Activity): ObservableTransformer<T, T> {
        // The weak reference lets the Activity be collected; after that, showLoading receives
        // null.
        val weakRef = WeakReference(activity)
        return ObservableTransformer { upstream ->
            upstream
                .doOnSubscribe {
                    showLoading(weakRef.get())
                }
                .doFinally {
                    LoadingManager.dismissLoading()
                }
        }
    }

}
