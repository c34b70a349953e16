/*
 * Singleton entry point of the common SDK module. It initializes the SDK in stages, each running
 * only if the one before succeeds: a check that the config asset exists, an asynchronous XDConfig
 * load, an agreement check, and then data collection and component setup. It also offers store
 * review, web pages, event tracking and language switching. The shared `initialized` flag becomes
 * true only at the end of the agreement-gated stage, and `storeReview` checks it. Most network
 * work runs as RxJava calls subscribed on the io scheduler and observed on the main thread; they
 * report by logging, not by a return value.
 */
package com.xd.sdk.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.xd.sdk.common.base.AbstractSubscriber
import com.xd.sdk.common.base.NetRespObserver
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGRegionInfo
import com.xd.sdk.common.callback.OnNetReqResultListener
import com.xd.sdk.common.callback.WebActionCallback
import com.xd.sdk.common.callback.XDGInitCallback
import com.xd.sdk.common.data.model.DeviceConfig
import com.xd.sdk.common.data.model.DevicePreferencesConfig
import com.xd.sdk.common.data.model.InitParams
import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.entities.UploadConfigWrapper
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.net.Api
import com.xd.sdk.common.net.CommonApiManager
import com.xd.sdk.common.net.CommonParameterManager
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.tracker.ads.ADsSdkHelper
import com.xd.sdk.common.utils.AgreementManager
import com.xd.sdk.common.utils.CheckClickHelper
import com.xd.sdk.common.utils.CurrentSessionDataManager
import com.xd.sdk.common.utils.D4MUtils
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.ExceptionUtils
import com.xd.sdk.common.utils.GUIDHelper
import com.xd.sdk.common.utils.GoogleAdsIdUtils
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.LocalCacheManager
import com.xd.sdk.common.utils.LocationUtils
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.TencentApiUtils
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDGBHelper
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.analytics.EventTrackerManager
import com.xd.sdk.core.analytics.aliyun.CloudLogHelper
import com.xd.sdk.core.isc.IscException
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import com.xd.sdk.taptap.wrapper.model.Config
import com.xd.sdk.taptap.wrapper.model.LanguageWrapper
import com.xd.sdk.web.WebRequest
import com.xd.sdk.web.bean.WebParams
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject

/**
 * Instances come only from getInstance, so every caller shares the same `initialized` flag and
 * init state.
 */
class XDCommonCore private constructor() : ICommonFeatures {

    /**
     * sdk 是否初始化
     */
    private var initialized = false

    /**
     * Hands off to sdkInit. The outcome arrives through the callback, possibly later and on
     * another call stack, never as a return value.
     */
    override fun initSDK(
        activity: Activity,
        initParams: InitParams, callback: XDGInitCallback?
    ) {
        sdkInit(activity, initParams, callback)
    }

    override fun isInitialized(): Boolean {
        // Returns the flag and logs an error whenever it is false, so each gated call made before
        // init finishes writes one log line.
        return initialized.also {
            if (!it) {
                XDLogger.e("SDK has not been initialized yet. Please initialize it first.")
            }
        }
    }

    /**
     * Passes the raw index to Res, then maps indices 0 to 13 to a TapSDK language. Any other
     * value, including negatives, gives AUTO: for example 5 gives KR and 14 gives AUTO.
     * initOtherComponent repeats these same pairs for TapSDK init, so the two tables must change
     * together.
     */
    override fun setLanguage(lang: Int) {
        Res.init(lang)
        val lw = when (lang) {
            0 -> LanguageWrapper.ZH_CN
            1 -> LanguageWrapper.ZH_TW
            2 -> LanguageWrapper.EN
            3 -> LanguageWrapper.TH
            4 -> LanguageWrapper.ID
            5 -> LanguageWrapper.KR
            6 -> LanguageWrapper.JP
            7 -> LanguageWrapper.DE
            8 -> LanguageWrapper.FR
            9 -> LanguageWrapper.PT
            10 -> LanguageWrapper.ES
            11 -> LanguageWrapper.TR
            12 -> LanguageWrapper.RU
            13 -> LanguageWrapper.VI
            else -> LanguageWrapper.AUTO
        }
        // 设置TapSDK的语言
        TapSDKWrapper.setupLanguage(lw)
    }

    override fun storeReview(context: Context) {
        // A debounced second tap returns here before the init check, so it produces no init error
        // log.
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return
        }
        if (!isInitialized()) {
            return
        }

        try {
            // First try: the Play Store app via a market URI. setPackage limits the intent to that
            // app, so on a device without it startActivity throws and control falls through to the
            // browser URL below.
            val uri = Uri.parse("market://details?id=${LifeUtil.getApp().packageName}")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage("com.android.vending")
            }
            context.startActivity(intent)
            // Returning here skips the web fallback once the store app has opened.
            return
        } catch (e: Exception) {
            XDLogger.w("storeReview error: ${e.message}")
        } catch (error: Error) {
            XDLogger.w("storeReview error: ${error.message}")
        }
        try {
            // Second try: the https store page in any handler. A failure here is only logged, and
            // the caller gets no signal.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${LifeUtil.getApp().packageName}"))
            )
        } catch (e: Exception) {
            XDLogger.w("storeReview error: ${e.message}")
        } catch (error: Error) {
            XDLogger.w("storeReview error: ${error.message}")
        }
    }

    /**
     * Whatever JSONException EventTrackerManager throws passes through to the caller.
     */
    @Throws(JSONException::class)
    override fun trackRole(roleInfo: RoleInfo) {
        EventTrackerManager.trackRole(roleInfo)
    }

    override fun trackEvent(eventName: String, eventsMap: Map<String, Any>?) {
        // A null map is sent as an empty map, so the tracker always gets a non-null map.
        EventTrackerManager.trackEvent(eventName, eventsMap ?: emptyMap())
    }

    override fun setAFCustomerId(customerId: String) {
        try {
            // Finds the XDThirdTrack service by name. It exists only if initXDModuleLib registered
            // it from manifest metadata, so before init or without that module this throws
            // IscException, which is logged and dropped. Other exception types are not caught.
            IscServiceManager.getService("XDThirdTrack").getMethod("setAppsflyerCustomerUserId")
                .call(customerId)
        } catch (e: IscException) {
            XDLogger.w("setAppsflyerCustomerUserId failed: ${e.message}")
        }
    }

    override fun preloadWebPage(activity: Activity, url: String) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return
        }

        // An empty url is logged and ignored. There is no callback to notify here, unlike
        // openWebPage.
        if (url.isEmpty()) {
            XDLogger.e("preloadWebPage error: url is null or empty")
            return
        }

        WebRequest.preloadWebPage(
            WebParams.newBuilder().activity(activity).url(url).build()
        )
    }

    override fun openWebPage(activity: Activity, url: String, callback: WebActionCallback?) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return
        }

        if (url.isEmpty()) {
            XDLogger.e("open web page error: url is null or empty")
            // An empty url still answers the callback, with action 0 and null data, so callers
            // waiting on it are not left hanging.
            callback?.onAction(0, null)
            return
        }
        WebRequest.openWebPage(
            WebParams.newBuilder()
                .activity(activity)
                .url(url)
                .build(),
            callback,
        )
    }

    private fun sdkInit(
        activity: Activity,
        initParams: InitParams,
        callback: XDGInitCallback?
    ) {
        // The flag only turns true at the end of initAfterAgreementAgreed, so this check rejects
        // only calls made after a full successful init.
        if (initialized) {
            callback?.initCallback(false, "sdk has been initialized. ")
            return
        }

        // Must come first: later steps such as fetchGoogleAdsIdAsync and storeReview read the
        // application through LifeUtil.getApp().
        LifeUtil.init(activity)

        LocalCacheManager.initGameLaunchTimeFirst()
        // Sends errors RxJava cannot deliver to any subscriber to ExceptionUtils, set up before
        // the many fire-and-forget Rx chains below start.
        RxJavaPlugins.setErrorHandler { throwable ->
            ExceptionUtils.handleRxException(throwable)
        }
        // A null lang leaves the language alone. A non-null one is applied before the config is
        // loaded.
        initParams.lang?.let {
            setLanguage(it)
        }
        // 检测config文件
        try {
            // Lists the root of the APK assets and looks for the config file name given by
            // EnvHelper. A missing file ends init with a failure callback. If the listing itself
            // throws, the catch below only logs, and init goes on to the config load.
            val files = activity.assets.list("")
            val existFile = (files?.toSet() ?: emptySet()).contains(EnvHelper.getConfigFileName())
            if (!existFile) {
                XDLogger.w("can't find target file: ${EnvHelper.getConfigFileName()}, init failed")
                callback?.initCallback(false, "can't find target XDConfig JSON file, please check!")
                return
            }
        } catch (th: Throwable) {
            XDLogger.e("check XDConfig.json file error: ${th.message}")
        }
        // 初始化XDConfig
        XDConfigManager.getInstance().init(activity, initParams) {
            val xdConfig = XDConfigManager.getInstance().xdConfig
            val xdClientId = xdConfig?.clientId
            if (xdClientId.isNullOrEmpty()) {
                callback?.initCallback(
                    false,
                    "transform local config file: XDConfig.json error, please check!"
                )
                return@init
            }

            // The GUID is seeded with the client id, which is why it comes after the clientId
            // check.
            GUIDHelper.init(activity.applicationContext, xdClientId)
            // 初始化全局用户
            GlobalUserStore.init()
            // 初始化阿里云日志
            CloudLogHelper.init(activity)

            // 协议签署后，数据收集及初始化其他组件
            AgreementManager.getInstance().checkAgreementSignedStatus(activity) {
                // This lambda is the only path to initAfterAgreementAgreed. If AgreementManager
                // never calls it, the init callback is never invoked and `initialized` stays
                // false.
                initAfterAgreementAgreed(activity, initParams, callback)
            }
        }
    }

    /**
     * Runs once the agreement is signed. It starts data collection, sets up components, marks the
     * SDK initialized and reports success, then launches follow-up background work whose results
     * never reach the init callback.
     */
    private fun initAfterAgreementAgreed(
        activity: Activity,
        initParams: InitParams,
        callback: XDGInitCallback?
    ) {
        // 获取googleAdsId
        fetchGoogleAdsIdAsync()
        // 设置公共参数
        CommonParameterManager.getInstance().initAfterAgreementAgreed()
        // The region is first set from the local file. For non-CN configs, fetchIpRegionInfo may
        // replace it later with an IP-based result.
        CloudLogHelper.initImmutableDeviceProperties()
        // Currently, only the region information set in the local file is obtained
        CurrentSessionDataManager.getInstance()
            .setCurrentRegionInfo(LocationUtils.getLocalLocationParam(activity))

        // 更新用户偏好
        AgreementManager.getInstance().updateDevicePreferences()

        // 初始化其他组件
        initOtherComponent(activity, initParams)

        // 设置腾讯SDK授权状态
        TencentApiUtils.setIsPermissionGranted(true)

        // The flag is set and success reported before web preload, config upload, IP region and
        // push registration run, so failures in those never turn init into a failure.
        initialized = true
        callback?.initCallback(true, "")

        // Preloads the configured URL unless the config disables web preload.
        if (!XDConfigManager.getInstance().isDisableWebPreload()) {
            WebRequest.preloadWebPage(
                WebParams.newBuilder()
                    .activity(activity)
                    .url(XDConfigManager.getInstance().webPreloadUrl)
                    .build()
            )
        }

        // 上传config配置选项
        uploadCurrentConfigParams(activity)

        // 国际版根据IP获取地区信息
        if (!XDConfigManager.getInstance().isRegionTypeCN()) {
            // On success the IP region replaces the local one, and it is already cached inside
            // fetchIpRegionInfo. On failure the cached region is used if there is one; otherwise
            // the region from the local file stays.
            fetchIpRegionInfo(object : OnNetReqResultListener<XDGRegionInfo> {
                override fun onSuccess(xdgRegionInfo: XDGRegionInfo) {
                    CurrentSessionDataManager.getInstance().setCurrentRegionInfo(xdgRegionInfo)
                }

                override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                    if (EnvHelper.isLogDebuggable()) {
                        XDLogger.d("fetchIpRegionInfo error:" + xdgError.message)
                    }
                    LocalCacheManager.getRegionInfoCache()?.let {
                        CurrentSessionDataManager.getInstance().setCurrentRegionInfo(it)
                    }
                }
            })
        }
        // 更新deviceRef
        updateDeviceReferenceOnFetchPushId(activity)
    }

    /**
     * Registers push through the XDPush service and sends the resulting id to the server as a
     * device preference. initXDModuleLib, which registers that service when enabled, runs before
     * this call inside initOtherComponent.
     */
    private fun updateDeviceReferenceOnFetchPushId(context: Context) {
        try {
            val module = IscServiceManager.getService("XDPush")
            module.getMethod("registerPush")
                .call(context) as Single<String?>
        } catch (th: Throwable) {
            XDLogger.w("get push id failed: ${th.message}")
            // Turning any lookup or cast failure into null makes the safe-call subscribe below a
            // no-op.
            null
        }?.subscribe({ pushId ->
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("updateDeviceReferenceOnFetch pushId: $pushId")
            }
            // An empty or null push id is logged and not sent.
            if (pushId.isNullOrEmpty()) {
                XDLogger.w("updateDeviceReference failed id is null or empty")
                return@subscribe
            }
            // The push type follows the region: "ALI" for CN configs, "FIREBASE" for all others.
            val source =
                if (XDConfigManager.getInstance().isRegionTypeCN()) "ALI" else "FIREBASE"
            CommonApiManager.updateDevicePreferences(
                DevicePreferencesConfig(
                    deviceConfig = DeviceConfig(
                        pushType = source,
                        pushId = pushId
                    )
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<Unit>() {
                    override fun onRequestSuccess(data: Unit) {
                        XDLogger.i("updateDeviceReferenceOnFetch success")
                    }

                    override fun onRequestFailure(networkError: NetworkError) {
                        XDLogger.w("updateDeviceReferenceOnFetch error: ${networkError.detailMsg}")
                    }
                })
        }, { error ->
            XDLogger.w("updateDeviceReferenceOnFetch error: ${error.message}")
        })
    }

    /**
     * map runs upstream of subscribeOn, so tagging the result as IP-derived and caching it both
     * happen on the io thread, before the listener sees it on the main thread. Failures reach the
     * listener's onFailure through NetRespObserver.
     */
    private fun fetchIpRegionInfo(onRegionInfoResultListener: OnNetReqResultListener<XDGRegionInfo>) {
        Api.getInstance().ipApiService.areaInformation
            .map {
                it.locationInfoType = "ip" // 数据是根据IP获取得到的
                LocalCacheManager.saveRegionInfo(it)
                return@map it
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NetRespObserver(onRegionInfoResultListener))
    }

    private fun uploadCurrentConfigParams(activity: Activity) {
        // Runs only when D4MUtils.configUploadEnable is set and a config is loaded. Otherwise it
        // returns quietly.
        if (!D4MUtils.configUploadEnable) {
            return
        }
        val xdConfig = XDConfigManager.getInstance().xdConfig ?: return
        Api.getInstance().commonApiService.uploadConfig(
            UploadConfigWrapper(xdConfig)
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NetRespObserver(object : OnNetReqResultListener<Any> {
                override fun onSuccess(t: Any) {
                    if (EnvHelper.isLogDebuggable()) {
                        XDLogger.d("uploadCurrentConfigParams 参数上报成功")
                    }
                    // The flag is checked again when the response arrives, so toasts appear only
                    // if uploading is still enabled by then.
                    if (D4MUtils.configUploadEnable) {
                        ToastUtils.showShort(activity, "参数上报成功")
                    }
                }

                override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                    if (EnvHelper.isLogDebuggable()) {
                        XDLogger.d("uploadCurrentConfigParams 参数上报失败：${xdgError.message}")
                    }
                    if (D4MUtils.configUploadEnable) {
                        ToastUtils.showShort(activity, "参数上报失败")
                    }
                }
            }))
    }

    /**
     * google advertising id
     */
    private fun fetchGoogleAdsIdAsync() {
        // The result is ignored by the empty subscriber lambda. The call is made only for its side
        // effects inside GoogleAdsIdUtils.
        GoogleAdsIdUtils.fetchGoogleAdsIdAsync(LifeUtil.getApp())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(AbstractSubscriber { _, _ -> })
    }

    /**
     * Starts XDGB, TapSDK, tdid-driven ads setup and event tracking, then the optional modules.
     * The order matters: properties and channel name are computed before TapSDK's Config is built
     * from them.
     */
    private fun initOtherComponent(activity: Activity, initParams: InitParams) {
        //  初始化XDGB SDK
        XDGBHelper.getInstance().onCreate(activity.applicationContext)

        // JSONObject.put returns the same object, so a caller-supplied dbProperties is changed in
        // place when the CN branch adds its key.
        var properties = initParams.dbProperties ?: JSONObject()

        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            properties = properties.put("device_id6", ADsSdkHelper.getClickId(activity))
        }

        // Storing properties on tapDBConfig is how they reach TapSDK: the Config below reads
        // it.deviceLoginProperties.
        XDConfigManager.getInstance().xdConfig?.tapSdkConfig?.tapDBConfig?.run {
            deviceLoginProperties = properties
        }

        // 获取渠道名称
        val channelName: String = ADsSdkHelper.getChannelName(activity)
        // The same channel name is passed to XDGB here and to TapSDK's Config below.
        XDGBHelper.getInstance().init(activity, channelName)

        // 初始化 TapSDK 并参与配置
        val tapSdkConfig = XDConfigManager.getInstance().xdConfig?.tapSdkConfig
        // TapSDK is set up only when the config has a tapSdkConfig section. Missing strings become
        // "", and a missing tapDBConfig leaves TapDB enabled by default.
        tapSdkConfig?.let {
            TapSDKWrapper.init(
                activity,
                Config(
                    XDConfigManager.getInstance().getXDClientId(),
                    it.clientId ?: "",
                    it.clientToken ?: "",
                    it.serverUrl ?: "",
                    XDConfigManager.getInstance().isRegionTypeCN(),
                    it.tapDBConfig?.enable ?: true,
                    it.tapDBConfig?.gameVersion ?: "",
                    channelName,
                    it.tapDBConfig?.deviceLoginProperties,
                    EnvHelper.isLogDebuggable(),
                    XDConfigManager.getInstance().getAntiConfig().enable,
                    XDConfigManager.getInstance().getAntiConfig().useAgeRange,
                    XDConfigManager.getInstance().getAntiConfig().showSwitchAccount,
                    when (initParams.lang) {
                        // Same index-to-language pairs as setLanguage, listed in a different
                        // order. Any value not listed, or null, gives AUTO.
                        0 -> LanguageWrapper.ZH_CN
                        1 -> LanguageWrapper.ZH_TW
                        2 -> LanguageWrapper.EN
                        6 -> LanguageWrapper.JP
                        5 -> LanguageWrapper.KR
                        3 -> LanguageWrapper.TH
                        4 -> LanguageWrapper.ID
                        7 -> LanguageWrapper.DE
                        10 -> LanguageWrapper.ES
                        8 -> LanguageWrapper.FR
                        9 -> LanguageWrapper.PT
                        12 -> LanguageWrapper.RU
                        11 -> LanguageWrapper.TR
                        13 -> LanguageWrapper.VI
                        else -> LanguageWrapper.AUTO
                    },
                    XDConfigManager.getInstance().getThemisOAIDKey(),
                    XDConfigManager.getInstance().getThemisTimeout(),
                    XDConfigManager.getInstance().getOAIDCert() ?: ""
                )
            )
        }
        // fetchTdid is called even when tapSdkConfig is null, using the themis timeout. Only CN
        // configs act on the result: ads setup gets the tdid on success, or null on error.
        TapSDKWrapper.fetchTdid(XDConfigManager.getInstance().getThemisTimeout()).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<String> {
            // The Disposable is not kept, so this request cannot be cancelled.
            override fun onSubscribe(d: Disposable) {
            }

            override fun onSuccess(tdid: String) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("fetch tdid success: $tdid")
                }
                if (XDConfigManager.getInstance().isRegionTypeCN()) {
                    ADsSdkHelper.initADsSDK(activity, tdid)
                }
            }

            override fun onError(e: Throwable) {
                if (XDConfigManager.getInstance().isRegionTypeCN()) {
                    XDLogger.e("fetch tdid error: ${e.message}")
                    ADsSdkHelper.initADsSDK(activity, null)
                }
            }
        })

        // 初始化数据埋点组件
        EventTrackerManager.init()

        // Optional modules start last, after EventTrackerManager.init, so their init can use
        // tracking that is already set up.
        initXDModuleLib(activity, initParams)
    }

    private fun initXDModuleLib(activity: Activity, initParams: InitParams){
        try {
            // Reads the app's manifest meta-data. If it is absent, no module loads.
            // Bundle.getBoolean returns false for a missing key, so each module must be switched
            // on explicitly.
            val metaData = activity.application.packageManager?.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA
            )?.metaData ?: return
            if (metaData.getBoolean(Module.Account.moduleLoaderName)) {
                initModule(activity, initParams, "com.xd.sdk.account.isc.IscXDAccountService", "XDAccount")
            }
            if (metaData.getBoolean(Module.Payment.moduleLoaderName)) {
                initModule(activity, initParams, "com.xd.sdk.payment.isc.IscXDPaymentService", "XDPayment")
            }
            if (metaData.getBoolean(Module.ThirdLogin.moduleLoaderName)) {
                initModule(activity, initParams, "com.xd.third.login.isc.IscThirdLoginService", "XDThirdLogin")
            }
            if (metaData.getBoolean(Module.ThirdLoginCN.moduleLoaderName)) {
                initModule(activity, initParams, "com.xd.third.logincn.isc.IscThirdLoginCNService", "XDThirdLoginCN")
            }
            if (metaData.getBoolean(Module.ThirdTrack.moduleLoaderName)) {
                // Each class name and service name is passed as written. They must match what
                // IscServiceManager registers, or the module logs a failure.
                initModule(activity, initParams, "com.xd.thrid.track.isc.IscThirdTrackService", "XDThirdTrack")
            }
            if (metaData.getBoolean(Module.Push.moduleLoaderName)) {
                initModule(activity, initParams, "com.xd.sdk.push.isc.IscPushService", "XDPush")
            }
        } catch (e: Exception) {
            XDLogger.w("initXDModuleLib error: ${e.message}")
        }
    }

    /**
     * Loads the class by reflection, registers it, looks it up by its simple service name and
     * calls its init with the activity and params. ClassNotFoundException and IscException are
     * logged here. Any other exception reaches initXDModuleLib's catch, which skips every module
     * after this one.
     */
    private fun initModule(
        activity: Activity, initParams: InitParams,
        iscClassName: String,
        serviceSimpleName: String
    ) {
        try {
            val iscClass: Class<*> = Class.forName(iscClassName)
            IscServiceManager.register(iscClass)
            val module = IscServiceManager.getService(serviceSimpleName)
            module.getMethod("init")
                .call<Any?>(activity, initParams)
            XDLogger.i("init $serviceSimpleName success")
        } catch (e: ClassNotFoundException) {
            XDLogger.w("init $serviceSimpleName failed:  ${e.message}")
        } catch (e: IscException) {
            XDLogger.w("init $serviceSimpleName failed:  ${e.message}")
        }
    }

    /**
     * Each object holds the manifest meta-data key that switches on its module in initXDModuleLib.
     */
    sealed class Module private constructor(val moduleLoaderName: String) {
        object Account : Module("com.xd.sdk.account.loader")
        object Payment : Module("com.xd.sdk.payment.loader")
        object ThirdLogin : Module("com.xd.third.login.loader")
        object ThirdTrack : Module("com.xd.third.track.loader")
        object ThirdLoginCN : Module("com.xd.third.logincn.loader")
        object Push : Module("com.xd.sdk.push.loader")
    }

    companion object {
        /**
         * Created on first access. Synchronized lazy init means concurrent first calls still get a
         * single instance.
         */
        private val sharedInstance: XDCommonCore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XDCommonCore() }

        fun getInstance(): XDCommonCore = sharedInstance
    }
}
