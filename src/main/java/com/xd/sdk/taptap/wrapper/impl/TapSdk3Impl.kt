/*
 * Wraps the Tap SDK behind ITapSdkFeature: startup, login, web-cookie cleanup, TapDB analytics,
 * sharing and the Themis device id (tdid). init builds a TapConfig and starts TapBootstrap, then
 * initThemis. In the CN region the Themis callback pushes the tdid into _tdidSubject and starts
 * TapDB with tdid-enriched properties; otherwise the subject is failed and TapDB starts with plain
 * properties. Each login registers callbacks and a pre-approved flag that releaseLogin clears on
 * success, cancel or error. Anti-addiction and payment-limit checks here always report success.
 */
package com.xd.sdk.taptap.wrapper.impl

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.tapsdk.bootstrap.TapBootstrap
import com.tapsdk.bootstrap.account.TDSUser
import com.taptap.sdk.AccessToken
import com.taptap.sdk.AccountGlobalError
import com.taptap.sdk.LoginManager
import com.taptap.sdk.RegionType
import com.taptap.sdk.TapLoginHelper
import com.taptap.sdk.TapPhoneLoginManager
import com.taptap.sdk.themis.lite.ThemisLite
import com.taptap.sdk.themis.lite.ThemisLiteCallback
import com.taptapshare.TapTapShareBuilder
import com.taptapshare.TapTapShareUtil
import com.tds.common.entities.TapConfig
import com.tds.common.localize.LocalizeManager
import com.tds.common.localize.TapLanguage
import com.tds.common.utils.TapGameUtil
import com.tds.tapdb.sdk.TapDB
import com.xd.sdk.taptap.wrapper.AntiAddictionCallback
import com.xd.sdk.taptap.wrapper.ITapSdkFeature
import com.xd.sdk.taptap.wrapper.LoginCallbackWrapper
import com.xd.sdk.taptap.wrapper.LoginResult
import com.xd.sdk.taptap.wrapper.model.Config
import com.xd.sdk.taptap.wrapper.model.LanguageWrapper
import com.xd.sdk.taptap.wrapper.model.LoginOptions
import com.xd.sdk.taptap.wrapper.model.ShareOptions
import com.xd.sdk.taptap.wrapper.model.ShareResultCode
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal class TapSdk3Impl : ITapSdkFeature {
    /**
     * Holds the tdid outcome for fetchTdid and getCurrentTdid. Once onError is called the subject
     * is terminal, so later onNext calls are ignored and value reads as null.
     */
    private val _tdidSubject = BehaviorSubject.create<String>()

    @Suppress("SpellCheckingInspection")
    override fun init(activity: Activity, config: Config) {
        // TapBootstrap must be initialised before Themis, because the Themis path may go on to
        // call TapDB.init.
        initTapBootstrap(activity, buildTapConfig(activity, config))
        initThemis(activity, config)
    }

    override fun setupLanguage(language: LanguageWrapper) {
        LocalizeManager.changeGameSelectedLanguage(language.parse())
    }

    override fun login(
        activity: Activity,
        permissions: Array<String>,
        options: LoginOptions,
        callbackWrapper: LoginCallbackWrapper
    ) {
        // Set before the login starts; releaseLogin resets it to false whichever way the login
        // ends.
        LoginManager.getInstance().setPreApproved(options.isPreApproved)
        // Registered anew on every login and unregistered in releaseLogin, so each callback serves
        // a single login attempt.
        TapLoginHelper.registerLoginCallback(loginCallback(callbackWrapper))
        registerPhoneLoginIfNeeded(options)
        TapLoginHelper.startTapLogin(activity, *permissions)
    }

    /**
     * When the TapTap app is missing, the login falls back to the web flow.
     */
    override fun isWebLogin(activity: Activity): Boolean = !TapGameUtil.isTapTapInstalled(activity)

    override fun clearWebAuthCookie(context: Context) {
        // Any failure while clearing cookies is dropped without logging.
        runCatching {
            clearTapWebCookies(context)
        }
    }

    override fun logout() {
        // A NoClassDefFoundError means the TDS user classes are absent at runtime and is ignored
        // quietly; any other failure is logged.
        runCatching {
            TDSUser.logOut()
        }.onFailure { throwable ->
            if (throwable !is NoClassDefFoundError) {
                Log.e("XDLogger", "TapSdkImpl logout failed", throwable)
            }
        }
    }

    /**
     * False when there is no current token or its access_token is null or empty.
     */
    override fun isTokenActive(): Boolean = !AccessToken.getCurrentAccessToken()?.access_token.isNullOrEmpty()

    override fun getTapDBDeviceId(context: Context): String = TapDB.getDeviceId(context)

    override fun trackUserId(userId: String, properties: JSONObject?) {
        TapDB.setUser(userId, properties)
    }

    override fun trackRole(roleId: String, roleName: String, roleLevel: Int, serverId: String) {
        TapDB.setServer(serverId)
        TapDB.setName(roleName)
        TapDB.setLevel(roleLevel)
    }

    override fun trackEvent(eventName: String, jsonObject: JSONObject?) {
        TapDB.trackEvent(eventName, jsonObject)
    }

    override fun startAntiAddiction(activity: Activity, userId: String, onResult: (Result<Boolean>) -> Unit) {
        // Reports success at once without any check; the two members below are no-ops.
        onResult(Result.success(true))
    }

    override fun exitAntiAddiction() = Unit

    override fun registerAntiAddictionCallback(callback: AntiAddictionCallback) = Unit

    override fun share(activity: Activity, options: ShareOptions): ShareResultCode {
        activity.let { context ->
            val builder = options.buildShareBuilder()
            val code = builder.build().share(context)
            // Maps the share return code: 0 is Success, -1 is NotInstalled, -2 is Unsupported, and
            // anything else (for example -3) is Unknown.
            return when (code) {
                0 -> ShareResultCode.Success
                -1 -> ShareResultCode.NotInstalled
                -2 -> ShareResultCode.Unsupported
                else -> ShareResultCode.Unknown
            }
        }
    }

    override fun isTapTapInstalled(activity: Activity): Boolean = TapTapShareUtil.checkTapTapInstall(activity)

    override fun fetchTdid(timeout: Long): Single<String> {
        // Emits the cached tdid at once if one exists, and fails at once with the stored
        // IllegalArgumentException if the subject errored. Otherwise it waits up to timeout
        // milliseconds (3000 means 3 s) and then fails with a TimeoutException.
        return _tdidSubject.firstOrError().timeout(timeout, TimeUnit.MILLISECONDS)
    }

    /**
     * Null before Themis delivers a tdid and also after the subject has failed.
     */
    override fun getCurrentTdid(): String? = _tdidSubject.value

    /**
     * Always allows the payment, whatever the amount.
     */
    override fun checkPaymentLimit(activity: Activity, amount: Int): Single<Boolean> = Single.just(true)

    private fun initTapBootstrap(activity: Activity, tapConfig: TapConfig) {
        runCatching {
            TapBootstrap.init(activity, tapConfig)
        }.onFailure { throwable ->
            if (throwable !is NoClassDefFoundError) {
                Log.e("XDLogger", "TapSdkImpl init failed", throwable)
            }
        }
    }

    private fun buildTapConfig(activity: Activity, config: Config): TapConfig {
        return TapConfig.Builder()
            .withAppContext(activity)
            // 0 = CN region, 1 = global region
            .withRegionType(if (config.isCn) 0 else 1)
            .withClientId(config.clientId)
            .withClientToken(config.clientToken)
            .withServerUrl(config.serverUrl)
            .build()
    }

    /**
     * The non-CN path has no tdid, so TapDB gets deviceLoginProperties unchanged.
     */
    private fun handleNonCnInit(activity: Activity, config: Config) {
        if (config.dbEnable) {
            initTapDb(activity, config, config.deviceLoginProperties)
        }
    }

    private fun initThemis(activity: Activity, config: Config) {
        if (!config.isCn) {
            // Failing the subject makes pending and future fetchTdid calls fail fast instead of
            // waiting for their timeout.
            _tdidSubject.onError(IllegalArgumentException("tdid is is disabled for non-CN regions"))
            handleNonCnInit(activity, config)
            return
        }
        // Returning here also skips TapDB, which on the CN path is started only from the tdid
        // callback.
        if (config.themisOAIDKey == "be_ignore") {
            _tdidSubject.onError(IllegalArgumentException("tdid is disabled by ignore key"))
            return
        }
        // tdidTimeout is passed to Themis as given; the result arrives later in tdidCallback.
        ThemisLite.InitThemis_v3(config.xdClientId, themisCallback(activity, config), "", config.tdidTimeout)
    }

    private fun themisCallback(activity: Activity, config: Config) = object : ThemisLiteCallback {
        // A null tdid becomes an empty string and is still published, so subscribers may receive
        // "".
        override fun tdidCallback(tdid: String?) = handleTdid(activity, config, tdid ?: "")

        override fun gidDataCallback(gidData: String?) = Unit
    }

    private fun handleTdid(activity: Activity, config: Config, tdid: String) {
        // If Themis calls back more than once, the subject keeps the latest tdid, and TapDB.init
        // runs again each time.
        _tdidSubject.onNext(tdid)
        if (config.dbEnable) {
            initTapDb(activity, config, buildTapDbProperties(config, tdid))
        }
    }

    private fun buildTapDbProperties(config: Config, tdid: String): JSONObject {
        // The properties are copied through a toString round trip, so the put below never changes
        // the config's own object.
        val properties = config.deviceLoginProperties?.let { JSONObject(it.toString()) } ?: JSONObject()
        // With key "device_id4" the tdid goes to TapDB.setCustomOAID and stays out of the
        // properties. With any other key, for example "oaid", the result is {"oaid": tdid}. An
        // empty tdid leaves the properties as they are.
        if (tdid.isNotEmpty() && config.themisOAIDKey != "be_ignore") {
            if (config.themisOAIDKey == "device_id4") {
                TapDB.setCustomOAID(tdid)
            } else {
                properties.put(config.themisOAIDKey, tdid)
            }
        }
        return properties
    }

    private fun initTapDb(activity: Activity, config: Config, properties: JSONObject?) {
        // isCn is passed straight through as TapDB's region flag.
        TapDB.init(
            activity,
            config.clientId,
            config.dbGameChannel,
            config.dbGameVersion,
            config.isCn,
            properties
        )
    }

    private fun loginCallback(callbackWrapper: LoginCallbackWrapper) =
        object : TapLoginHelper.TapLoginResultCallback {
            override fun onLoginSuccess(tapAccessToken: AccessToken?) {
                // Callbacks are released before the result is delivered, so the wrapper can start
                // another login from inside onLoginResult.
                releaseLogin()
                callbackWrapper.onLoginResult(
                    LoginResult.Success(
                        buildJson {
                            // A null token yields empty kid and macKey, and scope comes from
                            // convert().
                            put("kid", tapAccessToken?.kid ?: "")
                            put("macKey", tapAccessToken?.mac_key ?: "")
                            put("scope", tapAccessToken.convert())
                        }
                    )
                )
            }

            override fun onLoginCancel() {
                releaseLogin()
                callbackWrapper.onLoginResult(LoginResult.Cancel)
            }

            override fun onLoginError(accountGlobalError: AccountGlobalError?) {
                releaseLogin()
                callbackWrapper.onLoginResult(
                    LoginResult.Error(accountGlobalError as? Throwable ?: IllegalStateException("Unknown error during Tap login"))
                )
            }
        }

    private fun registerPhoneLoginIfNeeded(options: LoginOptions) {
        val phoneVerifyToken = options.phoneVerifyToken
        val preferLoginType = options.preferLoginType
        // The phone callback is needed when either field is non-empty. It forwards the requested
        // permissions to continueWebLogin, and does nothing if phoneLoginCallback2 is null at that
        // moment.
        if (!phoneVerifyToken.isNullOrEmpty() || !preferLoginType.isNullOrEmpty()) {
            TapPhoneLoginManager.getInstance().registerClientLoginCallback2 { permissions ->
                TapPhoneLoginManager.getInstance().phoneLoginCallback2?.continueWebLogin(
                    options.phoneVerifyToken,
                    options.preferLoginType,
                    *permissions
                )
            }
        }
    }

    private fun clearTapWebCookies(context: Context) {
        // Only cookies for the CN authorize URL are blanked one by one.
        val url = RegionType.CN.authorizeUrl()
        val cookieManager = CookieManager.getInstance()
        val cookieSyncManager = CookieSyncManager.createInstance(context.applicationContext)
        // Keeps only the cookie names: "a=1; b=2" becomes ["a", "b"].
        val existingCookies = (cookieManager.getCookie(url) ?: "")
            .split(";")
            .toMutableList()
            .map { it.trim().substringBefore("=") }

        // Each cookie is overwritten with an empty value, so it is cleared even before the
        // asynchronous removeAllCookies below finishes.
        existingCookies.forEach { cookie ->
            cookieManager.setCookie(url, "$cookie=")
        }

        // The removal runs asynchronously, and its result is only logged.
        cookieManager.removeAllCookies { success ->
            Log.i("XDLogger", "TapOneKeySignInHelper clearTapWebAuthCookie: remove all cookies success: $success")
        }
        // Flushes the cookie changes through the sync manager created above.
        cookieSyncManager.sync()
    }

    private fun ShareOptions.buildShareBuilder(): TapTapShareBuilder {
        // Null text fields become empty strings. Footer images and the fail URL are added only
        // when present, and the fail URL only when it is not blank.
        val builder = TapTapShareBuilder()
            .addAppId(appId.orEmpty())
            .addTitle(title.orEmpty())
            .addContents(contents.orEmpty())
            .addHashtagIds(hashtagIds.orEmpty())
            .addGroupLabelId(groupLabelId.orEmpty())
        footerImageUrls?.let {
            builder.addFooterImageUrls(it)
        }
        failUrl?.takeIf { it.isNotBlank() }?.let { url ->
            builder.addFailUrl(url)
        }
        return builder
    }

    private fun releaseLogin() {
        TapLoginHelper.unregisterLoginCallback()
        TapPhoneLoginManager.getInstance().removeClientLoginCallback()
        // Undoes the flag set at the start of login.
        LoginManager.getInstance().setPreApproved(false)
    }

    /**
     * Runs the given block on a new JSONObject and returns it, as used for the login success
     * payload.
     */
    private inline fun buildJson(builder: JSONObject.() -> Unit): JSONObject = JSONObject().apply(builder)

    private fun LanguageWrapper.parse(): TapLanguage {
        // The when is exhaustive, so a new LanguageWrapper entry will not compile until it is
        // mapped. Some names differ between the two enums: JP to JA, KR to KO, and ZH_CN and ZH_TW
        // to ZH_HANS and ZH_HANT.
        return when (this) {
            LanguageWrapper.AUTO -> TapLanguage.AUTO
            LanguageWrapper.DE -> TapLanguage.DE
            LanguageWrapper.EN -> TapLanguage.EN
            LanguageWrapper.ES -> TapLanguage.ES
            LanguageWrapper.FR -> TapLanguage.FR
            LanguageWrapper.ID -> TapLanguage.ID
            LanguageWrapper.JP -> TapLanguage.JA
            LanguageWrapper.KR -> TapLanguage.KO
            LanguageWrapper.PT -> TapLanguage.PT
            LanguageWrapper.RU -> TapLanguage.RU
            LanguageWrapper.TH -> TapLanguage.TH
            LanguageWrapper.TR -> TapLanguage.TR
            LanguageWrapper.VI -> TapLanguage.VI
            LanguageWrapper.ZH_CN -> TapLanguage.ZH_HANS
            LanguageWrapper.ZH_TW -> TapLanguage.ZH_HANT
        }
    }

    private fun AccessToken?.convert(): String {
        // A scope set of {"public_profile", "friends"} becomes "public_profile,friends", and a
        // null token or null scopeSet gives "".
        return this?.scopeSet?.joinToString(",") ?: ""
    }
}
