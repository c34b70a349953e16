/*
 * Decides whether an agreement dialog must be shown before the app continues, shows it, and
 * records and reports the user's consent. checkAgreementSignedStatus fetches the server config and
 * caches it. If the fetch fails it falls back to the cached copy, then to a built-in default
 * chosen by region. handleAgreementConfig stores the config in session fields, and
 * checkAgreementNeedShow compares its version with the one signed for that region, read from
 * shared preferences; when nothing is stored there, data from the older protocol files is migrated
 * instead. On agreement, option choices go into session state and the caller's continuation runs;
 * on decline the process exits. uploadAgreementConfirm and updateDevicePreferences depend on the
 * session fields set by an earlier check.
 */
package com.xd.sdk.common.utils

import android.app.Activity
import android.content.Context
import com.xd.sdk.common.base.NetRespObserver
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGRegionInfo
import com.xd.sdk.common.callback.IExitCallback
import com.xd.sdk.common.callback.OnNetReqResultListener
import com.xd.sdk.common.data.model.DeviceConfig
import com.xd.sdk.common.data.model.DevicePreferencesConfig
import com.xd.sdk.common.entities.AgreementConfigV2
import com.xd.sdk.common.entities.AgreementConfigV2Wrapper
import com.xd.sdk.common.entities.AgreementConfirmParam
import com.xd.sdk.common.entities.AgreementConfirmResult
import com.xd.sdk.common.entities.AgreementOptionConfig
import com.xd.sdk.common.entities.SubAgreement
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.net.Api
import com.xd.sdk.common.net.CommonApiManager
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.tracker.aliyun.AgreementLogger
import com.xd.sdk.common.ui.AgreementDialogFragmentV2
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import kotlin.system.exitProcess

/**
 * One shared instance, reached through getInstance. The session fields below therefore live as
 * long as the process.
 */
class AgreementManager private constructor() {

    companion object {
        /**
         * Version given to the built-in KR default; the CN, US and global defaults use
         * AGREEMENT_VERSION. It is compared with the stored signed version through graterThan.
         */
        private const val KR_AGREEMENT_VERSION = "1.0.1"
        private const val AGREEMENT_VERSION = "1.0.0"

        /**
         * Prefix joined with the region to form the per-region key, so region "KR" is stored under
         * key_for_new_agreement_KR.
         */
        private const val KEY_FOR_NEW_AGREEMENT = "key_for_new_agreement_"
        /**
         * Preferences file that holds the signed config for every region; clear wipes the whole
         * file.
         */
        private const val SP_NAME_FOR_NEW_AGREEMENT = "new_agreement_cache_config"

        /**
         * The synchronized lazy creates the instance once, even when the first getInstance calls
         * come from several threads.
         */
        private val sharedInstance: AgreementManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AgreementManager() }

        fun getInstance(): AgreementManager = sharedInstance

        /**
         * The CN default uses region DF and sets no options or sub agreements. It has separate
         * first-time and repeat texts, which generateAgreementConfigWrapper picks between.
         */
        private fun generateCNDefaultAgreementConfig(appContext: Context): AgreementConfigV2 {
            return AgreementConfigV2(
                agreementVersion = AGREEMENT_VERSION,
                agreementRegion = AGREEMENT_REGION_DF,
                titleFirst = Res.getStringValue(appContext, "xdg_default_agreement_title_first_cn"),
                summaryFirst = Res.getStringValue(appContext, "xdg_default_agreement_summary_first_cn"),
                promptFirst = Res.getStringValue(appContext, "xdg_default_agreement_prompt_first_cn"),
                title = Res.getStringValue(appContext, "xdg_default_agreement_title_cn"),
                summary = Res.getStringValue(appContext, "xdg_default_agreement_summary_cn"),
                prompt = Res.getStringValue(appContext, "xdg_default_agreement_prompt_cn"),
                agree = Res.getStringValue(appContext, "xdg_common_accept"),
                disagree = Res.getStringValue(appContext, "xdg_common_decline")
            )
        }

        /**
         * The same title and prompt serve for both the first-time and repeat views. The first
         * argument is true for the three agreement, privacy and age options and false for the two
         * push options, whose selections onAgreed later reads.
         */
        private fun generateKRDefaultAgreementConfig(appContext: Context): AgreementConfigV2 {
            val title = Res.getStringValue(appContext, "xdg_default_agreement_title_kr")
            val prompt = Res.getStringValue(appContext, "xdg_default_agreement_prompt_kr")
            return AgreementConfigV2(
                agreementVersion = KR_AGREEMENT_VERSION,
                agreementRegion = "KR",
                title = title,
                prompt = prompt,
                titleFirst = title,
                promptFirst = prompt,
                agree = Res.getStringValue(appContext, "xdg_special_kr_agreement_btn_agree"),
                disagree = Res.getStringValue(appContext, "xdg_special_kr_agreement_btn_disagree"),
                agreeAll = Res.getStringValue(appContext, "xdg_default_agreement_all_options_kr"),
                options = listOf(
                    AgreementOptionConfig(true, Res.getStringValue(appContext, "xdg_default_agreement_kr_options_user_agreement"), SPECIAL_KR_OPTION_AGREEMENT),
                    AgreementOptionConfig(true, Res.getStringValue(appContext, "xdg_default_agreement_kr_options_privacy_policy"), SPECIAL_KR_OPTION_PRIVACY),
                    AgreementOptionConfig(true, Res.getStringValue(appContext, "xdg_default_agreement_kr_options_user_age"), SPECIAL_KR_OPTION_AGE),
                    AgreementOptionConfig(false, Res.getStringValue(appContext, "xdg_default_agreement_kr_options_day_push"), SPECIAL_KR_OPTION_DAY_PUSH),
                    AgreementOptionConfig(false, Res.getStringValue(appContext, "xdg_default_agreement_kr_options_night_push"), SPECIAL_KR_OPTION_NIGHT_PUSH)
                ),
                subAgreements = listOf(
                    SubAgreement(SUB_USER_AGREEMENT, DEFAULT_USER_AGREEMENT_GLOBAL),
                    SubAgreement(SUB_PRIVACY_POLICY, DEFAULT_PRIVACY_POLICY_GLOBAL)
                )
            )
        }

        /**
         * The US default carries a single option, named age16, plus the two default sub
         * agreements.
         */
        private fun generateUSDefaultAgreementConfig(appContext: Context): AgreementConfigV2 {
            return AgreementConfigV2(
                agreementVersion = AGREEMENT_VERSION,
                agreementRegion = "US",
                titleFirst = Res.getStringValue(appContext, "xdg_default_agreement_title_first"),
                summaryFirst = Res.getStringValue(appContext, "xdg_default_agreement_summary_first"),
                promptFirst = Res.getStringValue(appContext, "xdg_default_agreement_prompt_first"),
                title = Res.getStringValue(appContext, "xdg_default_agreement_title"),
                summary = Res.getStringValue(appContext, "xdg_default_agreement_summary"),
                prompt = Res.getStringValue(appContext, "xdg_default_agreement_prompt"),
                agree = Res.getStringValue(appContext, "xdg_common_accept"),
                disagree = Res.getStringValue(appContext, "xdg_common_decline"),
                options = listOf(
                    AgreementOptionConfig(true, Res.getStringValue(LifeUtil.getApp(), "xdg_default_agreement_us_options_title"), SPECIAL_US_OPTION_AGE)
                ),
                subAgreements = listOf(
                    SubAgreement(SUB_USER_AGREEMENT, DEFAULT_USER_AGREEMENT_GLOBAL),
                    SubAgreement(SUB_PRIVACY_POLICY, DEFAULT_PRIVACY_POLICY_GLOBAL)
                )
            )
        }

        /**
         * The region is used as given; getDefaultAgreementConfigByRegion always passes DF here.
         * The empty options list means onAgreed and the extras builders have nothing to read.
         */
        private fun generateGlobalDefaultAgreementConfig(appContext: Context, region: String): AgreementConfigV2 {
            return AgreementConfigV2(
                agreementVersion = AGREEMENT_VERSION,
                agreementRegion = region,
                titleFirst = Res.getStringValue(appContext, "xdg_default_agreement_title_first"),
                summaryFirst = Res.getStringValue(appContext, "xdg_default_agreement_summary_first"),
                promptFirst = Res.getStringValue(appContext, "xdg_default_agreement_prompt_first"),
                title = Res.getStringValue(appContext, "xdg_default_agreement_title"),
                summary = Res.getStringValue(appContext, "xdg_default_agreement_summary"),
                prompt = Res.getStringValue(appContext, "xdg_default_agreement_prompt"),
                agree = Res.getStringValue(appContext, "xdg_common_accept"),
                disagree = Res.getStringValue(appContext, "xdg_common_decline"),
                options = listOf(),
                subAgreements = listOf(
                    SubAgreement(SUB_USER_AGREEMENT, DEFAULT_USER_AGREEMENT_GLOBAL),
                    SubAgreement(SUB_PRIVACY_POLICY, DEFAULT_PRIVACY_POLICY_GLOBAL)
                )
            )
        }

        /**
         * Picks the first-time texts when isFirstCheck is true and the repeat texts otherwise.
         * Agree, disagree, agreeAll and options are shared by both cases. The options list is
         * handed over as the same reference, so dialog selections land on the config passed in.
         */
        fun generateAgreementConfigWrapper(
            agreementConfigV2: AgreementConfigV2,
            isFirstCheck: Boolean
        ): AgreementConfigV2Wrapper {
            return if (isFirstCheck) {
                AgreementConfigV2Wrapper(
                    agreementConfigV2.agreementRegion,
                    title = agreementConfigV2.titleFirst,
                    summary = agreementConfigV2.summaryFirst,
                    prompt = agreementConfigV2.promptFirst,
                    agree = agreementConfigV2.agree,
                    disagree = agreementConfigV2.disagree,
                    agreeAll = agreementConfigV2.agreeAll,
                    options = agreementConfigV2.options
                )
            } else {
                AgreementConfigV2Wrapper(
                    agreementConfigV2.agreementRegion,
                    title = agreementConfigV2.title,
                    summary = agreementConfigV2.summary,
                    prompt = agreementConfigV2.prompt,
                    agree = agreementConfigV2.agree,
                    disagree = agreementConfigV2.disagree,
                    agreeAll = agreementConfigV2.agreeAll,
                    options = agreementConfigV2.options
                )
            }

        }

        /**
         * Option names. onAgreed matches on the two push names, and all of them become keys in the
         * upload extras and the logger extras.
         */
        private const val SPECIAL_KR_OPTION_AGREEMENT = "agreement"
        private const val SPECIAL_KR_OPTION_PRIVACY = "privacy"
        private const val SPECIAL_KR_OPTION_AGE = "age"
        private const val SPECIAL_KR_OPTION_DAY_PUSH = "dayPush"
        private const val SPECIAL_KR_OPTION_NIGHT_PUSH = "nightPush"
        private const val SPECIAL_US_OPTION_AGE = "age16"

        /**
         * Default sub-agreement targets used by the KR, US and global defaults.
         */
        const val DEFAULT_USER_AGREEMENT_GLOBAL = "https://protocol.example/sdk-agreement-1.0.0.html"
        const val DEFAULT_PRIVACY_POLICY_GLOBAL = "https://protocol.example/sdk-privacy-1.0.0.html"

        const val SUB_USER_AGREEMENT = "terms-of-service"
        const val SUB_PRIVACY_POLICY = "privacy-policy"

        /**
         * Preference files written by the older SDK. The CN file is read by this name alone, while
         * the global name is joined with the region and the user id.
         */
        private const val SP_NAME_FOR_OLD_CN_PROTOCOL = "protocol_config"
        private const val SP_NAME_FOR_OLD_GLOBAL_PROTOCOL = "privacy_preference"

        /**
         * Region code shared by the CN default and every default region other than KR and US.
         */
        private const val AGREEMENT_REGION_DF = "DF"
    }

    /**
     * Config from the most recent check, never the dialog copy. updateDevicePreferences reads its
     * region, and clear shows it again.
     */
    private var curSessionAgreement: AgreementConfigV2? = null

    // The config the session agreed to, with the options as the user left them in the dialog.
    private var agreedSessionAgreement: AgreementConfigV2? = null

    /**
     * When set, it replaces exitProcess(0) as the response to the user declining.
     */
    var mExitCallback: IExitCallback? = null

    // if fetching fails, fall back to the cached server config, then to the built-in default config
    fun checkAgreementSignedStatus(activity: Activity, onAgreedFunc: () -> Unit) {
        // With the UI disabled, no fetch happens and both session fields stay null. Later calls to
        // uploadAgreementConfirm, updateDevicePreferences and clear then do nothing beyond their
        // own checks.
        if (!EnvHelper.isIsAgreementUIEnable()) {
            XDLogger.i("agreement ui is disabled, skip check")
            onAgreedFunc()
            return
        }

        Api.getInstance().commonApiService.fetchAgreementConfigV2()
            .map { result ->
                LocalCacheManager.saveServerAgreementConfigV2(result)
                result
            }
            .onErrorResumeNext(Function<Throwable, ObservableSource<AgreementConfigV2>> { t ->
                val agreementConfigCache = LocalCacheManager.getServerAgreementConfigV2Cache()
                // The logged flag is true when no cached config exists.
                XDLogger.i("fetch agreement failed: ${t.message}, try to get cache: ${agreementConfigCache == null}")
                if (agreementConfigCache != null) {
                    Observable.just(agreementConfigCache)
                } else {
                    // This fallback may itself make a network call for region lookup when no CN
                    // region or target region is configured.
                    getDefaultAgreementConfigObs()
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NetRespObserver(object : OnNetReqResultListener<AgreementConfigV2> {
                // Runs on the main thread because of observeOn, so handleAgreementConfig can show
                // the dialog directly.
                override fun onSuccess(t: AgreementConfigV2) {
                    handleAgreementConfig(activity, t, onAgreedFunc)
                }

                // Reached only if the whole fallback chain also errors, because onErrorResumeNext
                // has already absorbed the fetch failure.
                override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                    XDLogger.w("checkAgreementSignedStatus unexpected error: $xdgError")
                    onAgreedFunc()//此处认为同意,避免阻碍流程
                }
            }))
    }

    /**
     * The local signed version is saved only after the server accepts the upload. A failed upload
     * leaves the stored version as it was, so the next check can show the dialog again.
     */
    fun uploadAgreementConfirm(userId: String) {
        if (!EnvHelper.isIsAgreementUIEnable()) {
            XDLogger.i("agreement ui is disabled, skip upload")
            return
        }

        agreedSessionAgreement?.let { agreement ->
            val lastSignedVersion = getUserSignedAgreementVersion(agreement.agreementRegion ?: "")
            // A missing stored version is compared as an empty string. A null agreementVersion
            // counts as nothing to upload, so the method returns without a request.
            val needUpload = agreement.agreementVersion?.let { it.graterThan(lastSignedVersion ?: "") } ?: false
            if (!needUpload) {
                return
            }

            // Sends client id, guest id, region, version, the caller's userId and the option name
            // to selection map.
            Api.getInstance().commonApiService.uploadAgreementConfirm(
                AgreementConfirmParam(
                    XDConfigManager.getInstance().getXDClientId(),
                    CurrentSessionDataManager.getInstance().getGuestUniqueID(),
                    agreement.agreementRegion,
                    agreement.agreementVersion,
                    userId,
                    getUploadAgreementExtras(agreement)
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(NetRespObserver(object : OnNetReqResultListener<AgreementConfirmResult> {
                    override fun onSuccess(t: AgreementConfirmResult) {
                        XDLogger.i("uploadAgreementConfirm success: $t")
                        // Stores the whole agreed config, selections included, as JSON under the
                        // region key that checkAgreementNeedShow reads.
                        saveUserSignedAgreement(agreement)
                    }

                    override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                        XDLogger.e("uploadAgreementConfirm error: $httpErrCode, $xdgError")
                    }
                }))
        }
    }

    /**
     * Does nothing until a config has been handled. The KR push choices come from
     * CurrentSessionDataManager, which onAgreed fills, so calling this before agreement sends
     * whatever the session held. Every other region sends DeviceConfig(true).
     */
    fun updateDevicePreferences() {
        curSessionAgreement?.let {
            val devicePreferencesConfig = if ("KR" == it.agreementRegion) {
                DevicePreferencesConfig(
                    deviceConfig = DeviceConfig(
                        null,
                        CurrentSessionDataManager.getInstance().isKrOptionalDayPushSelected(),
                        CurrentSessionDataManager.getInstance().isKrOptionalNightPushSelected()
                    )
                )
            } else {
                DevicePreferencesConfig(deviceConfig = DeviceConfig(true))
            }
            CommonApiManager.updateDevicePreferences(devicePreferencesConfig)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<Unit>() {

                    override fun onRequestSuccess(data: Unit) {
                        XDLogger.i("updateDevicePreferencesOnAgreed success")
                    }

                    override fun onRequestFailure(networkError: NetworkError) {
                        XDLogger.w("updateDevicePreferencesOnAgreed error: ${networkError.detailMsg}")
                    }
                })
        }
    }

    /**
     * Needs a config from an earlier check: with curSessionAgreement null, showAgreementDialog
     * returns without showing anything or calling onAgreedFunc.
     */
    fun clear(activity: Activity, onAgreedFunc: (() -> Unit)? = null) {
        if (!EnvHelper.isIsAgreementUIEnable()) {
            XDLogger.i("agreement ui is disabled, skip clear")
            onAgreedFunc?.invoke()
            return
        }
        // Wiping every region's stored version first means the next uploadAgreementConfirm finds
        // nothing stored and uploads again.
        SP.getSP(SP_NAME_FOR_NEW_AGREEMENT).clear()
        // Passes true, so the first-time texts are shown. The device preferences are updated
        // before the caller's continuation runs.
        showAgreementDialog(activity, curSessionAgreement, true) {
            updateDevicePreferences()
            onAgreedFunc?.invoke()
        }
    }

    private fun handleAgreementConfig(
        activity: Activity,
        agreementConfigV2: AgreementConfigV2,
        onAgreedFunc: () -> Unit
    ) {
        // Kept for the whole session so updateDevicePreferences and clear work on the config that
        // was actually checked. uploadAgreementConfirm takes the agreed copy once the dialog is agreed.
        curSessionAgreement = agreementConfigV2
        // Set here as well, so a user who needs no dialog still has a config for
        // uploadAgreementConfirm, which then skips the upload unless the version is newer than the
        // stored one.
        agreedSessionAgreement = agreementConfigV2
        // The callback receives whether to show the dialog and whether to use the first-time
        // texts.
        checkAgreementNeedShow(agreementConfigV2) { shouldShow, isFirst ->
            if (shouldShow) {
                showAgreementDialog(activity, agreementConfigV2, isFirst, onAgreedFunc)
            } else {
                onAgreedFunc()
            }
        }
    }

    private fun showAgreementDialog(
        activity: Activity,
        agreementConfig: AgreementConfigV2?,
        isFirstCheck: Boolean,
        onAgreedFunc: (() -> Unit)? = null
    ) {
        agreementConfig?.let {
            // Each option is copied, so any selection changes made through the dialog reach only
            // these copies. On agreement, the copy becomes agreedSessionAgreement.
            val agreement: AgreementConfigV2 = agreementConfig.copy(
                options = agreementConfig.options?.map { option -> option.copy() }
            )
            // No logged-in user gives an empty id in both logger calls.
            val uid: String = GlobalUserStore.currentXDUser?.id ?: ""
            // Region code for the logger: KR is 2, US is 3, and any other region, DF included, is
            // 1.
            val regionType: Int = when (agreement.agreementRegion) {
                "KR" -> {
                    2
                }

                "US" -> {
                    3
                }

                else -> {
                    // default GLOBAL
                    1
                }
            }

            AgreementDialogFragmentV2.newInstance(generateAgreementConfigWrapper(agreement, isFirstCheck)) { isAgreed ->
                if (isAgreed) {
                    // Replacing the session copy lets uploadAgreementConfirm send the options as
                    // the user left them rather than as fetched.
                    agreedSessionAgreement = agreement
                    // Runs before onAgreedFunc, so the push choices are already in session state
                    // when the caller, for example clear, calls updateDevicePreferences.
                    onAgreed(agreement)
                    AgreementLogger.getInstance().loginAgreePrivacy(
                        regionType, uid, agreement.agreementRegion ?: "", agreement.agreementVersion ?: "", generateAgreementLoggerExtras(
                            agreement
                        )
                    )
                    onAgreedFunc?.invoke()
                } else {
                    // Declining never reaches onAgreedFunc.
                    if (mExitCallback != null) {
                        mExitCallback!!.onExit()
                    } else {
                        exitProcess(0)
                    }
                }
            }.show(
                activity.fragmentManager,
                "AgreementNativeDialogFragment"
            )
            // Logged right after show, before the user answers.
            AgreementLogger.getInstance().loginAskPrivacy(
                regionType,
                uid,
                agreement.agreementRegion, agreement.agreementVersion
            )
        }

    }

    /**
     * Acts only for region KR with a non-empty options list, and only the day and night push
     * options are stored, each to both the local cache and the session. All other options are
     * ignored here.
     */
    private fun onAgreed(agreementConfigV2: AgreementConfigV2) {
        agreementConfigV2.options?.let { options ->
            if (options.isNotEmpty()
                && "KR" == agreementConfigV2.agreementRegion
            ) {
                options.forEach { option ->
                    when (option.name) {
                        SPECIAL_KR_OPTION_DAY_PUSH -> {
                            LocalCacheManager.setCurrentKRDayPushServiceEnable(option.isSelected)
                            CurrentSessionDataManager.getInstance()
                                .setKrOptionalDayPushSelected(option.isSelected)
                        }

                        SPECIAL_KR_OPTION_NIGHT_PUSH -> {
                            LocalCacheManager.setCurrentKRNightPushServiceEnable(option.isSelected)
                            CurrentSessionDataManager.getInstance()
                                .setKrOptionalNightPushSelected(option.isSelected)
                        }
                    }
                }
            }
        }
    }

    /**
     * Produces, for example, agreement_enable,dayPush_disable when agreement is selected and
     * dayPush is not. Null options give an empty string.
     */
    private fun generateAgreementLoggerExtras(agreementConfigV2: AgreementConfigV2): String {
        return agreementConfigV2.options?.joinToString(separator = ",") { option ->
            "${option.name}_${if (option.isSelected) "enable" else "disable"}"
        } ?: ""
    }

    /**
     * With the UI disabled it reports (false, false), so handleAgreementConfig calls onAgreedFunc
     * straight away.
     */
    private fun checkAgreementNeedShow(agreementConfigV2: AgreementConfigV2, onCheckResult: (Boolean, Boolean) -> Unit) {
        if (!EnvHelper.isIsAgreementUIEnable()) {
            onCheckResult(false, false)
            return
        }

        val region = agreementConfigV2.agreementRegion
        // A null region skips the stored lookup and goes to the old-SDK path.
        val lastSignedVersion = region?.let { getUserSignedAgreementVersion(it) }
        // A stored version exists, so show only when the config's version is greater. The
        // first-time texts are chosen only when the stored JSON had no agreementVersion, because
        // optString then yields an empty string.
        lastSignedVersion?.let { version ->
            onCheckResult(
                agreementConfigV2.agreementVersion?.let { it.graterThan(version) } ?: false,
                version.isEmpty()
            )
            return
        }

        //兼容老SDK
        checkAgreementNeedShowOnOldSdk(agreementConfigV2, onCheckResult)
    }

    /**
     * Runs only when nothing is stored under the new key. Old data counts as already signed; no
     * old data, or no logged-in user outside CN, means a first-time dialog.
     */
    private fun checkAgreementNeedShowOnOldSdk(agreementConfigV2: AgreementConfigV2, onCheckResult: (Boolean, Boolean) -> Unit) {
        val sp: SP? = if (XDConfigManager.getInstance().isRegionTypeCN()) {
            SP.getSP(SP_NAME_FOR_OLD_CN_PROTOCOL)
        } else {
            val user = GlobalUserStore.currentXDUser

            if (user != null) {
                SP.getSP("${SP_NAME_FOR_OLD_GLOBAL_PROTOCOL}_${agreementConfigV2.agreementRegion}_${user.id}")
            } else {
                //no user, just show agreement
                null
            }
        }

        val demoterOldAgreementData = sp?.getAll()
        // Any entry in the old file counts as consent. The current config is saved as signed and
        // the old file is cleared, so this migration happens once.
        if (!demoterOldAgreementData.isNullOrEmpty()) {
            saveUserSignedAgreement(agreementConfigV2)
            sp?.clear()
            onCheckResult(false, false)
        } else {
            onCheckResult(true, true)
        }
    }


    /**
     * CN always gets the CN default. Otherwise a configured target region wins, and only then does
     * the region lookup run.
     */
    private fun getDefaultAgreementConfigObs(): Observable<AgreementConfigV2> {
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            return Observable.just(generateCNDefaultAgreementConfig(LifeUtil.getApp()))
        } else {
            //已配置目标地区时直接使用该地区
            val targetCountryOrRegion = EnvHelper.getTargetCountryOrRegion()
            if (!targetCountryOrRegion.isNullOrEmpty()) {
                return Observable.just(getDefaultAgreementConfigByRegion(targetCountryOrRegion))
            } else {
                // If the lookup fails, it uses the cached region info, then local location
                // parameters built without device info. The country code then picks the default.
                return Api.getInstance().ipApiService.areaInformation
                    .onErrorResumeNext(Function<Throwable, ObservableSource<XDGRegionInfo>> { t ->
                        val regionInfoCache = LocalCacheManager.getRegionInfoCache()
                        XDLogger.i("check area info failed: ${t.message}, try to read cache: ${regionInfoCache == null}")
                        Observable.just(
                            LocalCacheManager.getRegionInfoCache() ?: LocationUtils.getLocalLocationParamWithoutDeviceInfo()
                        )
                    })
                    .flatMap { result: XDGRegionInfo ->
                        Observable.just(getDefaultAgreementConfigByRegion(result.countryCode))
                    }
            }
        }
    }

    /**
     * The match is exact, so KR and US stay, while anything else, for example JP or a lowercase
     * kr, becomes DF before the ignore-case checks below.
     */
    private fun getDefaultAgreementConfigByRegion(region: String): AgreementConfigV2 {
        val regionType = when (region) {
            "KR", "US" -> {
                region
            }

            else -> {
                AGREEMENT_REGION_DF
            }
        }

        XDLogger.i("get default agreement config: $regionType")
        val appContext = LifeUtil.getApp()
        return when {
            regionType.equals("KR", true) -> {
                generateKRDefaultAgreementConfig(appContext)
            }

            regionType.equals("US", true) -> {
                generateUSDefaultAgreementConfig(appContext)
            }

            else -> {
                generateGlobalDefaultAgreementConfig(appContext, regionType)
            }
        }
    }

    /**
     * Maps each option name to its selection. A null name becomes an empty key, a repeated name
     * keeps the last value, and null options give null.
     */
    private fun getUploadAgreementExtras(agreement: AgreementConfigV2): Map<String, Any>? {
        return agreement.options?.map { option ->
            Pair(option.name ?: "", option.isSelected)
        }?.toMap()
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed. It returns an empty string
     * when the JSON lacks agreementVersion, which checkAgreementNeedShow treats as a first check.
     */
    private fun getUserSignedAgreementVersion(region: String): String? {
        val lastSignedVersion = SP.getSP(SP_NAME_FOR_NEW_AGREEMENT)
            .getString(KEY_FOR_NEW_AGREEMENT + region, "")

        if (lastSignedVersion.isNullOrEmpty()) {
            return null
        }
        return try {
            JSONObject(lastSignedVersion).optString("agreementVersion")
        } catch (e: JSONException) {
            XDLogger.w("getUserSignedAgreementVersion error: $e")
            null
        }
    }

    /**
     * Stores the whole config as JSON, so getUserSignedAgreementVersion can pull its
     * agreementVersion back out.
     */
    private fun saveUserSignedAgreement(agreementConfigV2: AgreementConfigV2?) {
        agreementConfigV2?.let {
            SP.getSP(SP_NAME_FOR_NEW_AGREEMENT)
                .putString(KEY_FOR_NEW_AGREEMENT + it.agreementRegion, GsonUtils.obj2Json(it))
        }
    }
}
