// Placeholder for com.xd.sdk.account.v2.domain.auth.AppleAuthImpl (src/main/java/...), whose web
// login activity (issue 8) is not written yet; it lets LoginTaskFactory compile. It opens nothing:
// authorize fails with a ThirdPartyAuthException (Apple login not in this build), which LoginModel
// reports as error 60001. Delete this folder and its pom.xml entry when the account screens come
// into the build.
package com.xd.sdk.account.v2.domain.auth

import android.app.Fragment
import android.content.Intent
import com.xd.sdk.account.v2.base.AuthTask
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.UnionToken
import io.reactivex.Single

class AppleAuthImpl : AuthTask {
    override fun authorize(fragment: Fragment): Single<UnionToken> =
        Single.error(LoginException.ThirdPartyAuthException("Apple login is not in this build yet"))

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
