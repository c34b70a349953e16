/*
 * Wraps one lazily created AccountApi Retrofit service in a singleton and converts request objects
 * into JSON bodies before each call. Most methods return the service's Single as is. unionLogin
 * also logs pre-login outcomes through LoginLogger and logs a risk event for certain business
 * codes. On success it stores the returned access token in GlobalUserStore.
 */
package com.xd.sdk.account.utils

import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.bean.CodeSendResult
import com.xd.sdk.account.bean.UnbindTypeBean
import com.xd.sdk.account.entity.RefreshToken
import com.xd.sdk.account.entity.TapSessionToken
import com.xd.sdk.account.service.AccountApi
import com.xd.sdk.account.v2.bean.AreaCodeInfo
import com.xd.sdk.account.v2.bean.WebSessionCode
import com.xd.sdk.account.v2.domain.model.OtpReqParam
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.common.bean.XDAccessToken
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.RetrofitManager
import com.xd.sdk.common.net.transformer.RxNetworkErrorTransformer
import com.xd.sdk.common.utils.GsonUtils

import io.reactivex.Single

import kotlin.LazyThreadSafetyMode

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object AccountApiManager {

    /**
     * Synchronized lazy init builds the service only once, on first use, even when several threads
     * call in at the same time.
     */
    private val _accountApi: AccountApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RetrofitManager.createService(AccountApi::class.java)
    }

    /**
     * Sends the token as JSON along with the logger's current event session id. On success, the
     * flatMap logs success and saves the token before emitting it unchanged, so subscribers
     * receive the token only after it has been stored.
     */
    fun unionLogin(loginToken: UnionToken): Single<XDAccessToken> {
        return _accountApi.unionLogin(parseObj2RequestBody(loginToken), LoginLogger.getInstance().getEventSessionId())
            .compose(object : RxNetworkErrorTransformer<XDAccessToken>() {
                override fun handleNetworkError(networkError: NetworkError) {
                    when (networkError.bizCode) {
                        // risk-control codes: log the risk event before the pre-login failure
                        40101, 42900, 40107, 40108, 40109 -> {
                            // Uses detailMsg if it is non-empty; a null or empty detailMsg falls
                            // back to errorMsg. The failure log below still receives detailMsg as
                            // is.
                            LoginLogger.getInstance().loginRiskSuccess(networkError.detailMsg?.takeIf { it.isNotEmpty() }
                                ?: networkError.errorMsg)
                            LoginLogger.getInstance().loginPreLoginFailed(networkError.detailMsg)

                        }
                        else -> {
                            LoginLogger.getInstance().loginPreLoginFailed(networkError.detailMsg)
                        }
                    }
                }
            })
            .flatMap {
                LoginLogger.getInstance().loginPreLoginSuccess()
                GlobalUserStore.saveAccessToken(it)
                Single.just(it)
            }

    }

    fun getTapSessionToken(): Single<TapSessionToken> = _accountApi.getTapSessionToken()

    fun refreshToken(): Single<RefreshToken> = _accountApi.refreshToken()


    fun getUserInfo(): Single<XDGUser> = _accountApi.getUserInfo()


    fun cancelDeleteAccount(): Single<Boolean> = _accountApi.cancelDeleteAccount()


    fun getAreaCodeInfos(): Single<List<AreaCodeInfo>> = _accountApi.getAreaCodeInfos()


    /**
     * A null headers map is sent as an empty map.
     */
    fun sendVerificationCode(reqParam: OtpReqParam, headers: Map<String, String>?): Single<CodeSendResult> =
        _accountApi.sendVerificationCode(parseObj2RequestBody(reqParam), headers ?: emptyMap())


    fun unionBind(unionToken: UnionToken): Single<BindStatusBean> =
        _accountApi.unionBind(parseObj2RequestBody(unionToken))


    fun sendVerificationCode4Unbind(reqParam: OtpReqParam, headers: Map<String, String>?): Single<CodeSendResult> =
        _accountApi.sendVerificationCode4Unbind(parseObj2RequestBody(reqParam), headers ?: emptyMap())


    fun unbind(unbindTypeBean: UnbindTypeBean): Single<BindStatusBean> = _accountApi.unbind(unbindTypeBean)


    /**
     * Wraps the scope in a one-key map under "scope".
     */
    fun applyCode(scope: String): Single<WebSessionCode> = _accountApi.applyCode(mapOf("scope" to scope))


    /**
     * Serializes any object with GsonUtils and marks the body as application/json. Every call that
     * takes a request object uses this, except unbind and applyCode.
     */
    private fun parseObj2RequestBody(obj: Any): RequestBody {
        return GsonUtils.obj2Json(obj).toRequestBody("application/json".toMediaTypeOrNull())
    }

}
