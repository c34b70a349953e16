/*
 * Runs the TapTap login flow and turns its outcome into a single UnionToken result. authorize
 * stores the Single's emitter, builds an AuthContext whose callback routes back to
 * handleLoginResult, and hands that context to the first feature in authFeatureList whose
 * canHandle accepts it. In the CN region that list tries the Ali phone flow, then the pre-approve
 * dialog, and then a plain login. In other regions it holds only the plain login.
 * handleLoginResult then completes the stored emitter with a TapUnionToken, a third-party error or
 * a cancel error.
 */
package com.xd.sdk.account.v2.domain.auth

import android.app.Fragment
import android.content.Intent
import com.xd.sdk.account.utils.TapOneKeySignInHelper
import com.xd.sdk.account.v2.base.AuthTask
import com.xd.sdk.account.v2.domain.auth.taptap.AliPhoneAuthFeature
import com.xd.sdk.account.v2.domain.auth.taptap.AuthContext
import com.xd.sdk.account.v2.domain.auth.taptap.IAuthFeature
import com.xd.sdk.account.v2.domain.auth.taptap.NormalAuthFeature
import com.xd.sdk.account.v2.domain.auth.taptap.PreApproveDialogAuthFeature
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.TapUnionToken
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.common.utils.safeOnError
import com.xd.sdk.common.utils.safeOnSuccess
import com.xd.sdk.taptap.wrapper.LoginResult
import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import io.reactivex.Single
import io.reactivex.SingleEmitter

class TapTapAuthImpl : AuthTask {

    /**
     * Each authorize call overwrites this, so a login result always completes the emitter of the
     * most recent call. The null-safe calls drop any result that arrives before authorize has run.
     */
    private var resultEmitter: SingleEmitter<UnionToken>? = null

    /**
     * This is built lazily on first use and then kept, so the region is read once per instance.
     * Order matters because only the first match runs. NormalAuthFeature always accepts, so it
     * comes last as the fallback. Outside CN the list holds just that one entry.
     */
    private val authFeatureList: List<IAuthFeature> by lazy {
        buildList {
            if (XDConfigManager.getInstance().isRegionTypeCN) {
                add(AliPhoneAuthFeature())
                add(PreApproveDialogAuthFeature())
            }
            add(NormalAuthFeature())
        }
    }

    override fun authorize(fragment: Fragment): Single<UnionToken> = Single.create {
        resultEmitter = it
        // Without an attached activity, no feature is started by this call.
        fragment.activity?.let { activity ->
            val authContext = AuthContext(
                activity = activity,
                permissions = TapOneKeySignInHelper.getXDConfigTapPermissionList(),
                callback = { result -> handleLoginResult(result) }
            )
            // In the CN region the web auth cookie is cleared before any feature starts a login.
            if (XDConfigManager.getInstance().isRegionTypeCN) {
                TapSDKWrapper.clearWebAuthCookie(activity)
            }
            // Only the first feature that can handle the context runs
            for (item in authFeatureList) {
                if (item.canHandle(authContext)) {
                    item.execute(authContext)
                    break
                }
            }
        }

    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Maps each LoginResult case onto the stored emitter. Success becomes a TapUnionToken built
     * from the kid, macKey and scope fields of the token JSON. Error and Cancel become
     * LoginException subtypes.
     */
    private fun handleLoginResult(loginResult: LoginResult) {
        when (loginResult) {
            is LoginResult.Success -> {
                // If reading the token JSON throws, the error is logged and passed to the emitter.
                runCatching {
                    val tokenObj = loginResult.tokenJson
                    resultEmitter?.safeOnSuccess(
                        TapUnionToken(
                            LoginEntryType.TAP_TAP.type,
                            tokenObj.optString("kid"),
                            tokenObj.optString("macKey"),
                            tokenObj.optString("scope")
                        )
                    )
                }.onFailure {
                    XDLogger.w("Failed to convert TapTap access token: ${it.message}")
                    resultEmitter?.safeOnError(
                        LoginException.ThirdPartyAuthException(it.message ?: "unknown error")
                    )
                }
            }

            is LoginResult.Error -> {
                // The message falls back to "unknown error" when either the throwable or its
                // message is null.
                resultEmitter?.safeOnError(
                    LoginException.ThirdPartyAuthException(loginResult.throwable?.message ?: "unknown error")
                )
            }

            LoginResult.Cancel -> {
                // A cancel is reported as its own CancelException rather than as a third-party
                // auth failure.
                resultEmitter?.safeOnError(LoginException.CancelException())
            }
        }
    }
}
