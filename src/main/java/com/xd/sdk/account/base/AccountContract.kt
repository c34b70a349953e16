/*
 * Pairs a view interface with a presenter interface for the login picker and for the user center.
 * Each presenter receives its view through attachView, which accepts null, and drops it in
 * unAttachView. In between, it drives the screen through the calls of the matching view.
 */
package com.xd.sdk.account.base

import com.xd.sdk.account.bean.AccountBindBean
import com.xd.sdk.account.entity.LoginEntriesConfig
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.entities.LoginEntryType

/**
 * Views and presenters of the login picker and of the user center.
 */
interface AccountContract {

    interface AccountSignInView {
        fun showToast(toast: String)

        /**
         * The list of login entries to show may be null.
         */
        fun showSignIn(loginEntryList: List<LoginEntryType>?)

        fun showDistributionLogo()

        fun dismissSignIn()
    }

    interface AccountSignInPresenter {
        fun attachView(view: AccountSignInView?)

        fun unAttachView()

        fun resetLoginStatus()

        fun filterLoginEntries(loginEntriesConfig: LoginEntriesConfig?)

        fun login(loginEntryType: LoginEntryType?)
    }

    interface AccountSafeView {
        fun returnSignIn()

        fun showCurrentAccountInfo(user: XDGUser)

        fun showBindAccount(bindList: List<AccountBindBean>)

        fun showError(error: String)

        fun showToast(toast: String)
    }

    interface AccountSafePresenter {
        fun attachView(view: AccountSafeView?)

        fun unAttachView()

        fun load()

        fun handlerBindAccount(bindBean: AccountBindBean?)

        fun deleteAccount()

        /**
         * Receives a union token for the account type named by bindTypeName. Both arguments may be
         * null.
         */
        fun handlerUnionToken(bindTypeName: String?, unionToken: UnionToken?)
    }
}
