package com.xd.sdk.taptap.wrapper.impl

import android.app.Activity
import android.content.Context

import com.taptap.sdk.common.services.GidService
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapFirstPartyLoginOptions
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapFirstPartyLogin
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.impl.data.model.LoginTypes
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.share.TapTapShareBuilder
import com.taptap.sdk.share.utils.TapTapShareUtil
import com.xd.sdk.taptap.wrapper.AntiAddictionCallback
import com.xd.sdk.taptap.wrapper.AntiAddictionCode
import com.xd.sdk.taptap.wrapper.ITapSdkFeature
import com.xd.sdk.taptap.wrapper.LoginCallbackWrapper
import com.xd.sdk.taptap.wrapper.LoginResult
import com.xd.sdk.taptap.wrapper.model.Config
import com.xd.sdk.taptap.wrapper.model.LanguageWrapper
import com.xd.sdk.taptap.wrapper.model.LoginOptions
import com.xd.sdk.taptap.wrapper.model.ShareOptions
import com.xd.sdk.taptap.wrapper.model.ShareResultCode

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

import org.json.JSONObject

internal class TapSdk4Impl : ITapSdkFeature {
    /**
     * TapDB X 采集 TD ID
     */
    private val _tdidSubject = BehaviorSubject.create<String>()
    override fun init(activity: Activity, config: Config) {
        TapTapSdk.init(
            activity,
            buildTapSdkOptions(config),
            *buildInitOptions(config)
        )
        // Until this runs, the subject is neither fed nor failed, so fetchTdid called before init
        // waits for its full timeout.
        registerTdid(config)
    }

    override fun setupLanguage(language: LanguageWrapper) {
        TapTapSdk.setPreferredLanguage(language.parse())

    }

    override fun login(
        activity: Activity,
        permissions: Array<String>,
        options: LoginOptions,
        callbackWrapper: LoginCallbackWrapper
    ) {
        TapTapFirstPartyLogin.login(
            permissions,
            activity,
            options.buildFirstPartyLoginOptions(),
            callbackWrapper.loginCallback()
        )
    }

    override fun isWebLogin(activity: Activity): Boolean {
        return TapTapFirstPartyLogin.getLoginType(activity) == LoginTypes.WEB
    }

    override fun clearWebAuthCookie(context: Context)  {
        TapTapLogin.logout()
    }

    override fun logout() {
        TapTapLogin.logout()
        // Also clears the event user, so later events are not tied to the account that logged out.
        TapTapEvent.clearUser()
    }

    override fun isTokenActive(): Boolean {
        // Active here only means a current account exists.
        return TapTapLogin.getCurrentTapAccount() != null
    }

    /**
     * 获取TapDB设备ID
     */
    override fun getTapDBDeviceId(context: Context): String {
        return TapTapEvent.getDeviceId()
    }

    override fun trackUserId(userId: String, properties: JSONObject?) {
        TapTapEvent.setUserId(userId, properties)
    }

    override fun trackRole(
        roleId: String, // ignore
        roleName: String,
        roleLevel: Int,
        serverId: String
    ) {
        // Both calls are sent on every trackRole. first_server is always the serverId passed to
        // this call.
        val serverPropertie = buildJson { it.put("first_server", serverId) }
        TapTapEvent.userInitialize(serverPropertie)

        val playerProps = buildJson {
            it.put("current_server", serverId)
            it.put("user_name", roleName)
            it.put("level", roleLevel)
        }
        TapTapEvent.userUpdate(playerProps)
    }

    override fun trackEvent(eventName: String, jsonObject: JSONObject?) {
        TapTapEvent.logEvent(eventName, jsonObject)
    }

    override fun registerAntiAddictionCallback(callback: AntiAddictionCallback) {
        TapTapCompliance.registerComplianceCallback(object : TapTapComplianceCallback {
            override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
                callback.onCallback(code.toAntiAddictionCode(), extra ?: emptyMap())
            }

        })
    }


    override fun startAntiAddiction(activity: Activity, userId: String, onResult: (Result<Boolean>) -> Unit) {
        TapTapCompliance.startup(activity, userId)
    }

    override fun exitAntiAddiction() {
        TapTapCompliance.exit()
    }


    override fun share(activity: Activity, options: ShareOptions): ShareResultCode {
        val b = options.buildShareBuilder()
        val result = b.build().share(activity)
        // Only 0, -1 and -2 have their own codes. Any other return value is reported as Unknown.
        return when (result) {
            0 -> ShareResultCode.Success
            -2 -> ShareResultCode.Unsupported
            -1 -> ShareResultCode.NotInstalled
            else -> ShareResultCode.Unknown
        }
    }

    override fun isTapTapInstalled(activity: Activity): Boolean {
        return TapTapShareUtil.checkTapTapInstall(activity)
    }

    /**
     * Emits the cached TD ID at once if there is one, otherwise waits for the first update. It
     * fails with a timeout after the given milliseconds, or immediately if registerTdid has
     * already failed the subject.
     */
    override fun fetchTdid(timeout: Long): Single<String> {
        return _tdidSubject.firstOrError()
            .timeout(timeout, TimeUnit.MILLISECONDS)
    }

    /**
     * @return TD ID String. Null if TD ID not available
     */
    override fun getCurrentTdid(): String? {
        // Null both before the first update and after the subject has failed.
        return _tdidSubject.value
    }

    override fun checkPaymentLimit(activity: Activity, amount: Int): Single<Boolean> {
        // Each subscription starts a new compliance check. The isDisposed guards drop results that
        // arrive after the subscriber has gone.
        return Single.create<Boolean> { emitter ->
            TapTapCompliance.checkPaymentLimit(
                activity,
                amount,
                object : TapTapCallback<CheckPaymentResult> {
                    override fun onSuccess(result: CheckPaymentResult) {
                        // The Single only ever succeeds with true. A false status becomes an error
                        // carrying the result description.
                        if (result.status) emitSuccess(emitter) else emitError(
                            emitter,
                            TapTapException(result.description)
                        )
                    }

                    override fun onFail(exception: TapTapException) {
                        emitError(emitter, exception)
                    }

                    override fun onCancel() {
                        super.onCancel()
                        // A cancel is reported as an error, so callers cannot tell it from a
                        // refused payment except by its message.
                        emitError(emitter, TapTapException("onCancel"))
                    }
                }
            )
        }
    }

    private fun buildInitOptions(config: Config): Array<TapTapSdkBaseOptions> {
        return buildList<TapTapSdkBaseOptions> {
            // Compliance options are passed only when the config is CN and anti-addiction is
            // enabled. Otherwise init gets only the event options.
            if (config.isCn && config.antiEnable) {
                add(
                    TapTapComplianceOptions(
                        config.antiShowSwitchAccount,
                        config.antiUseAgeRange
                    )
                )
            }
            add(
                TapTapEventOptions.builder()
                    // 分发渠道
                    .channel(config.dbGameChannel)
                    // 是否启用 TapDB
                    .enableTapTapEvent(config.dbEnable)
                    // 使用覆盖模式上传游戏内置账号数据
                    .overrideBuiltInParameters(true)
                    .autoIAPEventEnabled(false)
                    .apply {
                        // Properties are set only when present, so a null config leaves the
                        // builder default.
                        config.deviceLoginProperties?.let {
                            this.properties(it)
                        }
                    }
                    .build()
            )
        }.toTypedArray()
    }

    private fun buildTapSdkOptions(config: Config): TapTapSdkOptions {
        return TapTapSdkOptions(
            clientId = config.clientId,
            clientToken = config.clientToken,
            // 0: CN, 1: other regions
            regionType = if (config.isCn) 0 else 1,
            gameVersion = config.dbGameVersion,
            isEnableOAID = config.oAIDCert,
            isEnableLog = config.enableLog,
            language = config.languageWrapper.parse(),
            advertiserIDDeviceId = config.themisOAIDKey == "device_id4",
        )
    }

    /**
     * Publishes TD ID updates to [_tdidSubject], or fails it when TD ID is unavailable.
     */
    private fun registerTdid(config: Config) {
        // Each early return fails the subject for good, so this config never yields a TD ID.
        if (!config.isCn) {
            "tdid is is disabled for non-CN regions".also {
                _tdidSubject.onError(IllegalArgumentException(it))
            }
            return
        }

        if (config.themisOAIDKey == "be_ignore") {
            "tdid is disabled by ignore key".also {
                _tdidSubject.onError(IllegalArgumentException(it))
            }
            return
        }

        // The callback may fire more than once. Each call replaces the cached value, but fetchTdid
        // callers only take the first one they see.
        ServiceManager.getService(GidService::class.java)?.apply {
            registerTdidCallback(object : GidService.TdidCallback {
                override fun onTdidUpdated(tdid: String) {
                    _tdidSubject.onNext(tdid)
                }
            })
        } ?: run {
            val reason = "tdid service is null"
            _tdidSubject.onError(IllegalArgumentException(reason))
        }
    }

    private fun LoginOptions.buildFirstPartyLoginOptions() =
        TapFirstPartyLoginOptions.Builder()
            .isPreApproved(this.isPreApproved)
            .apply {
                // A blank token counts as no token, and the setter is skipped.
                this@buildFirstPartyLoginOptions.phoneVerifyToken?.ifBlank { null }?.let {
                    setPhoneVerifyToken(it)
                }
                this@buildFirstPartyLoginOptions.preferLoginType?.let {
                    setPreferLoginType(it)
                }
            }
            .build()

    private fun LoginCallbackWrapper.loginCallback(): TapTapCallback<TapTapAccount> {
        return object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {
                this@loginCallback.onLoginResult(
                    LoginResult.Success(
                        buildJson {
                            // scope holds the token scopes joined by commas, e.g. ["a","b"]
                            // becomes "a,b". It is an empty string when the token or its scopes
                            // are null.
                            it.put("kid", result.accessToken.kid)
                            it.put("macKey", result.accessToken.macKey)
                            it.put("scope", result.accessToken.convert())
                        }
                    )
                )
            }

            override fun onFail(exception: TapTapException) {
                this@loginCallback.onLoginResult(LoginResult.Error(exception))
            }

            override fun onCancel() {
                super.onCancel()
                this@loginCallback.onLoginResult(LoginResult.Cancel)
            }
        }
    }

    private fun ShareOptions.buildShareBuilder(): TapTapShareBuilder {
        return TapTapShareBuilder()
            .addTitle(title.orEmpty())
            .addContents(contents.orEmpty())
            .addHashtagIds(hashtagIds.orEmpty())
            .addGroupLabelId(groupLabelId.orEmpty())
            .addFooterImageUrls(footerImageUrls)
            .apply {
                // A blank failUrl is treated as absent, so addFailUrl is never called with an
                // empty or whitespace string.
                this@buildShareBuilder.failUrl?.ifBlank { null }?.let { this.addFailUrl(it) }
            }
    }

    /**
     * Wrapper and SDK names differ for some entries, e.g. JP to JA, KR to KO, ZH_CN to ZH_HANS.
     * With no else branch, a new LanguageWrapper entry will not compile until it is mapped here.
     */
    private fun LanguageWrapper.parse(): TapTapLanguage = when (this) {
        LanguageWrapper.AUTO -> TapTapLanguage.AUTO
        LanguageWrapper.DE -> TapTapLanguage.DE
        LanguageWrapper.EN -> TapTapLanguage.EN
        LanguageWrapper.ES -> TapTapLanguage.ES
        LanguageWrapper.FR -> TapTapLanguage.FR
        LanguageWrapper.ID -> TapTapLanguage.ID
        LanguageWrapper.JP -> TapTapLanguage.JA
        LanguageWrapper.KR -> TapTapLanguage.KO
        LanguageWrapper.PT -> TapTapLanguage.PT
        LanguageWrapper.RU -> TapTapLanguage.RU
        LanguageWrapper.TH -> TapTapLanguage.TH
        LanguageWrapper.TR -> TapTapLanguage.TR
        LanguageWrapper.VI -> TapTapLanguage.VI
        LanguageWrapper.ZH_CN -> TapTapLanguage.ZH_HANS
        LanguageWrapper.ZH_TW -> TapTapLanguage.ZH_HANT
    }

    /**
     * Codes not listed keep their raw value inside Unknown, so callers can still read them.
     */
    private fun Int.toAntiAddictionCode(): AntiAddictionCode {
        return when (this) {
            500 -> AntiAddictionCode.LoginSuccess(this)
            1001 -> AntiAddictionCode.SwitchAccount(this)
            1000 -> AntiAddictionCode.Exited(this)
            9002 -> AntiAddictionCode.RealNameStop(this)
            1050 -> AntiAddictionCode.DurationLimit(this)
            1030 -> AntiAddictionCode.PeriodRestrict(this)
            1100 -> AntiAddictionCode.AgeLimit(this)
            1200 -> AntiAddictionCode.InvalidClientOrNetworkError(this)
            else -> AntiAddictionCode.Unknown(this)
        }
    }


    private fun AccessToken?.convert(): String {
        return this?.scopes?.joinToString(",").orEmpty()
    }

    private fun emitError(emitter: SingleEmitter<Boolean>, exception: Throwable) {
        if (!emitter.isDisposed)
            emitter.onError(exception)
    }

    private fun emitSuccess(emitter: SingleEmitter<Boolean>) {
        if (!emitter.isDisposed)
            emitter.onSuccess(true)
    }


    private inline fun buildJson(builder: (JSONObject) -> Unit): JSONObject {
        return JSONObject().apply(builder)
    }
}
