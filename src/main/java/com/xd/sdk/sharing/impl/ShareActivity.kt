/*
 * Hosts one share. It reads the parameter from the launching intent, picks the platform
 * implementation through ShareManager, and runs it on the main looper behind a loading indicator.
 * Each outcome goes to ShareManager.instance.handleShareResult, and then the activity finishes.
 * Activity results are passed to the implementation, and a pending-cancel flag is checked on every
 * resume. The loading indicator is dismissed on stop, and on destroy the broadcast manager under a
 * fixed key is torn down. launchActivity writes the parameter under the same "shareParam" key that
 * onCreate reads.
 */
package com.xd.sdk.sharing.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import kotlin.jvm.JvmStatic

/**
 * 所有分享入口
 */
class ShareActivity : Activity() {

    private var shareImpl: AbsShare? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33 added the typed getParcelableExtra overload. Older releases use the untyped call
        // plus a safe cast, so an extra of the wrong type also yields null.
        val param = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("shareParam", ISharePlatformParam::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>("shareParam") as? ISharePlatformParam
        } ?: run {
            // 参数异常
            this.finish()
            // A missing or unusable parameter finishes the activity without reporting any
            // ShareResult, so the caller's callback is not invoked from here.
            return
        }
        shareImpl = ShareManager.getShareImpl(param.platform)

        // The posted block runs only after onCreate has returned, so the loading indicator and the
        // platform call start once creation is done.
        Handler(Looper.getMainLooper()).post {
            showLoading(this)
            try {
                // The lambda receives the implementation's result, forwards it to the shared
                // manager and then closes this activity.
                shareImpl?.share(this, param) {
                    ShareManager.instance.handleShareResult(it)
                    finish()
                }
            } catch (e: NoClassDefFoundError) {
                XDLogger.w("share error: ${e.message}")
                ShareManager.instance.handleShareResult(
                    ShareResult.Failed(-4, "share error: ${e.message}")
                )
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (ShareManager.instance.shouldCancelShareOnResume) {
            XDLogger.w("Share cancelled on resume")
            // The flag is reset before the result is reported, so a later resume cannot deliver a
            // second Cancel.
            ShareManager.instance.shouldCancelShareOnResume = false
            ShareManager.instance.handleShareResult(ShareResult.Cancel)
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the platform implementation process results of activities it started from this one.
        shareImpl?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStop() {
        super.onStop()
        LoadingManager.dismissLoading()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered first, then the manager is removed from the registry under
        // the same key.
        SimpleLocalBroadcastManager.getBroadCastManager("com.xd.sharing.mix.share.broadcast")
            .unRegisterReceiver()
        SimpleLocalBroadcastManager.removeBroadCastManager("com.xd.sharing.mix.share.broadcast")
        shareImpl = null
    }

    companion object{
        @JvmStatic
        fun launchActivity(context: Context, param: ISharePlatformParam) {
            val intent = Intent(context, ShareActivity::class.java)
            intent.putExtra("shareParam", param)
            context.startActivity(intent)
        }
    }
}
