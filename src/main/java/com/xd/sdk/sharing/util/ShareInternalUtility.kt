/*
 * Turns a media location, given as a Uri or a path string, into a Uri another app can open, and
 * checks whether a target sharing app is installed. Both getMediaUri overloads dispatch on scheme:
 * the string form parses scheme-prefixed strings and re-enters the Uri form, while bare paths and
 * scheme-less Uris go to handleAbsolutePath. Existing local files become FileProvider Uris through
 * createFileProviderUri. The grant callback runs only when a local file or readable content Uri is
 * returned; http(s) Uris and unchanged fallback inputs come back without it. isAppInstalled and
 * getSharePlatformByType are independent lookups keyed by SharePlatformType.
 */
package com.xd.sdk.sharing.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.kwai.opensdk.sdk.utils.KwaiPlatformUtil
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.tencent.tauth.Tencent
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.FileUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.SharePlatformType
import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import com.xingin.xhssharesdk.XhsShareSdkTools
import java.io.File

object ShareInternalUtility {
    /**
     * 获取媒体的真实Uri
     *
     * @param mediaUri               媒体的Uri
     * @param grantUriPermissionBlock 授予Uri读权限的回调
     */
    @JvmStatic
    fun getMediaUri(
        context: Context,
        mediaUri: Uri?,
        grantUriPermissionBlock: ((Uri) -> Unit)? = null
    ): Uri? {
        // A null Uri yields null without logging.
        if (mediaUri == null) {
            return null
        }

        try {
            // A Uri without a scheme, such as one parsed from "/sdcard/a.png", has a null scheme
            // and so falls to the else branch, which treats its text as a path; any other unknown
            // scheme does the same.
            return when (mediaUri.scheme) {
                ContentResolver.SCHEME_FILE -> handleFileUri(context, mediaUri, grantUriPermissionBlock)
                "http", "https" -> mediaUri
                ContentResolver.SCHEME_CONTENT -> handleContentUri(context, mediaUri, grantUriPermissionBlock)
                else -> handleAbsolutePath(context, mediaUri.toString(), grantUriPermissionBlock)
            }
        } catch (e: Exception) {
            // FileProvider.getUriForFile throws when the file lies outside the provider's
            // configured paths; handleFileUri does not catch this, so it ends here and the result
            // is null.
            XDLogger.w("ShareInternalUtility getMediaUri(Uri) error: ${e.message}")
        }

        return null
    }

    /**
     * 获取媒体的真实Uri
     *
     * @param mediaAbsolutePath      媒体的绝对路径
     * @param grantUriPermissionBlock 授予Uri读权限的回调
     */
    @JvmStatic
    fun getMediaUri(
        context: Context,
        mediaAbsolutePath: String?,
        grantUriPermissionBlock: ((Uri) -> Unit)? = null
    ): Uri? {
        // Null or empty input returns null.
        if (mediaAbsolutePath.isNullOrEmpty()) {
            return null
        }

        // Only these four prefixes are parsed as Uris; any other string, including one with a
        // different scheme, is handled as a filesystem path.
        if (mediaAbsolutePath.startsWith(ContentResolver.SCHEME_CONTENT + "://") ||
            mediaAbsolutePath.startsWith(ContentResolver.SCHEME_FILE + "://") ||
            mediaAbsolutePath.startsWith("http://") ||
            mediaAbsolutePath.startsWith("https://")
        ) {
            try {
                val uri = Uri.parse(mediaAbsolutePath)
                return getMediaUri(context, uri, grantUriPermissionBlock)
            } catch (e: Exception) {
                XDLogger.w("ShareInternalUtility parse Uri error: ${e.message}")
            }
            return null
        } else {
            return handleAbsolutePath(context, mediaAbsolutePath, grantUriPermissionBlock)
        }
    }

    private fun handleContentUri(
        context: Context,
        contentUri: Uri,
        grantUriPermissionBlock: ((Uri) -> Unit)? = null
    ): Uri? {
        try {
            // Opening a stream only tests that the Uri is readable; use closes it at once. A null
            // stream falls through to the path lookup below.
            context.contentResolver.openInputStream(contentUri)?.use {
                grantUriPermissionBlock?.invoke(contentUri) // Uri开头是content://的无需转换，同时授予读权限
                return contentUri
            } ?: run {
                // Resolves the content Uri to a real file path so it can be re-exposed through
                // this app's FileProvider.
                val path = FileUtils.getMatchedPath(context, contentUri)
                if (!path.isNullOrEmpty()) {
                    val file = File(path)
                    if (file.exists()) {
                        return createFileProviderUri(context,file, grantUriPermissionBlock)
                    }
                }
            }
        } catch (e: Exception) {
            XDLogger.w("handleContentUri error: ${e.message}")
        }
        // Reached when resolution fails or throws; the original Uri is returned but the grant
        // callback is not invoked for it.
        return contentUri
    }

    private fun handleFileUri(
        context: Context,
        fileUri: Uri,
        grantUriPermissionBlock: ((Uri) -> Unit)? = null
    ): Uri {
        // A null or empty path, or a missing file, returns the input Uri unchanged with no grant.
        fileUri.path?.let { filePath ->
            if (filePath.isNotEmpty()) {
                val file = File(filePath)
                if (file.exists()) {
                    return createFileProviderUri(context,file, grantUriPermissionBlock)
                }
            }
        }
        return fileUri
    }

    private fun handleAbsolutePath(
        context: Context,
        absolutePath: String,
        grantUriPermissionBlock: ((Uri) -> Unit)? = null
    ): Uri? {
        try {
            // When getMatchedPath yields null the raw string is used as the path.
            val path = FileUtils.getMatchedPath(context, Uri.parse(absolutePath)) ?: absolutePath
            val file = File(path)
            if (file.exists()) {
                return createFileProviderUri(context,file, grantUriPermissionBlock)
            }

            // With no file on disk, FileUtils is asked for an image content Uri for the path; only
            // if it finds one is that Uri granted and returned, otherwise null.
            val imageContentUri = FileUtils.getImageContentUriByFilePath(context, absolutePath)
            imageContentUri?.let {
                grantUriPermissionBlock?.invoke(it)
                return it
            }
        } catch (e: Exception) {
            XDLogger.w("handleAbsolutePath error: ${e.message}")
        }
        return null
    }

    private fun createFileProviderUri(context: Context, file: File, grantUriPermissionBlock: ((Uri) -> Unit)? = null): Uri {
        // The authority is the package name plus ".fileprovider", e.g. "com.example.game" gives
        // "com.example.game.fileprovider"; the QQ check below builds the same authority.
        val fileUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        grantUriPermissionBlock?.invoke(fileUri)
        return fileUri
    }

    /**
     * Returns false for a null activity, for platforms without a branch, and whenever a check
     * throws.
     */
    fun isAppInstalled(activity: Activity?, sharePlatformType: SharePlatformType): Boolean {
        if (activity == null) {
            XDLogger.w("isAppInstalled error : activity is null")
            return false
        }

        try {
            val packageManager = activity.packageManager
            when (sharePlatformType) {
                // getPackageInfo throws NameNotFoundException for an absent package rather than
                // returning null, so the missing-app case is the catch below returning false.
                SharePlatformType.WeChat -> return packageManager.getPackageInfo(
                    "com.tencent.mm",
                    PackageManager.GET_SIGNATURES
                ) != null

                SharePlatformType.QQ -> {
                    // QQ needs an app id from the SDK config; without one the check reports not
                    // installed instead of calling the SDK.
                    var appId = XDConfigManager.getInstance().xdConfig?.qqConfig?.appId
                    if (appId.isNullOrEmpty()) {
                        XDLogger.w("QQ app_id not found, check XDConfig.json file")
                        return false
                    }
                    // From Android Q the Tencent instance is created with this app's FileProvider
                    // authority; older versions use the two-argument form.
                    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Tencent.createInstance(
                            appId,
                            activity.applicationContext,
                            activity.packageName + ".fileprovider"
                        ).isQQInstalled(activity)
                    } else {
                        Tencent.createInstance(
                            appId,
                            activity.applicationContext
                        ).isQQInstalled(activity)
                    }
                }

                SharePlatformType.Weibo -> return WBAPIFactory.createWBAPI(activity).isWBAppInstalled

                SharePlatformType.Twitter -> return packageManager.getPackageInfo(
                    "com.twitter.android",
                    0
                ) != null

                SharePlatformType.Facebook -> return packageManager.getPackageInfo(
                    "com.facebook.katana",
                    0
                ) != null

                SharePlatformType.Line -> return packageManager.getPackageInfo(
                    "jp.naver.line.android",
                    0
                ) != null

                SharePlatformType.XHS -> return XhsShareSdkTools.isXhsInstalled(activity)

                SharePlatformType.DouYin -> {
                    // The DouYin factory holds shared static configuration; it is initialised here
                    // only once, on the first check that finds no config, and debug mode follows
                    // the log setting.
                    if (DouYinOpenApiFactory.getConfig() == null) {
                        val appId = XDConfigManager.getInstance().xdConfig?.douYinConfig?.appId
                        if (appId.isNullOrEmpty()) {
                            XDLogger.w("DouYin app_id not found, check XDConfig.json file")
                            return false
                        }

                        val clientKey = DouYinOpenConfig(appId)
                        DouYinOpenApiFactory.init(clientKey)
                        if (EnvHelper.isLogDebuggable()) {
                            DouYinOpenApiFactory.setDebuggable(true)
                        }
                    }
                    val douYinOpenApi = DouYinOpenApiFactory.create(activity)
                    // A null API object counts as not installed.
                    return douYinOpenApi != null && douYinOpenApi.isAppInstalled()
                }

                SharePlatformType.TapTap -> return TapSDKWrapper.isAppInstalled(activity)

                SharePlatformType.TikTok -> return TikTokAppCheckUtil.isTikTokAppInstalled(activity)

                SharePlatformType.Instagram -> return packageManager.getPackageInfo(
                    "com.instagram.android",
                    0
                ) != null

                // The result lists whichever of the two named app variants are present, so a
                // non-empty list means at least one is installed.
                SharePlatformType.KuaiShou -> return KwaiPlatformUtil.validateAppInstalled(
                    activity,
                    "kwai_app",
                    "nebula_app"
                ).isNotEmpty()

                else -> return false
            }
        } catch (e: Throwable) {
            // Catching Throwable means Errors as well as exceptions from any platform SDK end as a
            // logged false.
            XDLogger.e("check isAppInstalled error : ${e.message}")
        }
        return false
    }

    @JvmStatic
    fun getSharePlatformByType(type: Int):SharePlatformType? {
        // Linear scan that returns the first platform whose type matches; an unknown type returns
        // null.
        for (platform in SharePlatformType.values()) {
            if (platform.type == type) {
                return platform
            }
        }
        return null
    }
}
