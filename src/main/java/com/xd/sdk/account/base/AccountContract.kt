package com.xd.sdk.account.base;

import com.xd.sdk.account.bean.AccountBindBean;
import com.xd.sdk.account.entity.LoginEntriesConfig;
import com.xd.sdk.account.v2.domain.model.UnionToken;
import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.entities.LoginEntryType;

import java.util.List;

/**
 * Views and presenters of the login picker and of the user center.
 */
public interface AccountContract {

    interface AccountSignInView {
        void showToast(String toast);

        void showSignIn(List<LoginEntryType> loginEntryList);

        void showDistributionLogo();

        void dismissSignIn();
    }

    interface AccountSignInPresenter {
        void attachView(AccountSignInView view);

        void unAttachView();

        void resetLoginStatus();

        void filterLoginEntries(LoginEntriesConfig loginEntriesConfig);

        void login(LoginEntryType loginEntryType);
    }

    interface AccountSafeView {
        void returnSignIn();

        void showCurrentAccountInfo(XDGUser user);

        void showBindAccount(List<AccountBindBean> bindList);

        void showError(String error);

        void showToast(String toast);
    }

    interface AccountSafePresenter {
        void attachView(AccountSafeView view);

        void unAttachView();

        void load();

        void handlerBindAccount(AccountBindBean bindBean);

        void deleteAccount();

        void handlerUnionToken(String bindTypeName, UnionToken unionToken);
    }
}
