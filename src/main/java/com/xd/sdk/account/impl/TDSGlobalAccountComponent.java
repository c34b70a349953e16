/*
 * An enum singleton that exposes the account network API. Every call is passed on to a data source
 * created on first use, and getUserInfo also merges the response with the user already held in
 * GlobalUserStore. The sign-in presenter calls signIn, then getUserInfo after saving the access
 * token, so the fetched user carries that token.
 */
package com.xd.sdk.account.impl;

import com.xd.sdk.account.bean.BindItemBean;
import com.xd.sdk.account.bean.BindStatusBean;
import com.xd.sdk.account.bean.CodeSendResult;
import com.xd.sdk.account.bean.UnbindTypeBean;
import com.xd.sdk.account.entity.RefreshToken;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.account.entity.TapSessionToken;
import com.xd.sdk.account.entity.VerificationReqParam;
import com.xd.sdk.account.model.AccountDataSourceImpl;
import com.xd.sdk.account.model.IAccountDataSource;
import com.xd.sdk.account.utils.LoginEntriesHelper;
import com.xd.sdk.common.bean.XDAccessToken;
import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.utils.XDLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.List;
import java.util.Map;

/**
 * TDS账号
 */
public enum TDSGlobalAccountComponent implements IAccountDataSource {
    INSTANCE;

    /**
     * Created by getAccountDataSourceImpl on the first call, then reused for every later request.
     */
    private IAccountDataSource mAccountDataSource;

    @Override
    public Observable<XDGUser> getUserInfo() {
        // 内存中的旧的user对象
        XDGUser memoryPreUser = null;

        try {
            memoryPreUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
        } catch (IllegalArgumentException e) {
            XDLogger.e(e.getMessage());
        }

        final XDGUser cachedPreUser = memoryPreUser;

        return getAccountDataSourceImpl().getUserInfo().flatMap(new Function<XDGUser, ObservableSource<? extends XDGUser>>() {

            @Override
            public ObservableSource<? extends XDGUser> apply(XDGUser user) {

                // The token is read when the response arrives, so one saved just before this call
                // is included.
                if (GlobalUserStore.INSTANCE.getCurrentAccessToken() != null) {
                    user.setAccessToken(GlobalUserStore.INSTANCE.getCurrentAccessToken());
                }

                // Only with a previous user is the login type copied and the result saved.
                // Otherwise the user is returned unsaved, and in the sign-in flow
                // handleSignInResult stores it later.
                if (cachedPreUser != null) {
                    user.setLoginType(cachedPreUser.getLoginType());
                    // The same -100 rule as in the sign-in presenter: no entry-name lookup for
                    // that type.
                    if (user.getLoginType() != -100) {
                        user.setLoginTypeEntryName(LoginEntriesHelper.getLoginEntryTypeByType(user.getLoginType()).getName());
                    }
                    GlobalUserStore.INSTANCE.saveXDUser(user);
                }

                return Observable.just(user);
            }
        });
    }

    @Override
    public Observable<XDAccessToken> signIn(SignInToken token, String sessionId) {
        return getAccountDataSourceImpl().signIn(token, sessionId);
    }

    @Override
    public Observable<BindStatusBean> bind(SignInToken token) {
        return getAccountDataSourceImpl().bind(token);
    }

    @Override
    public Observable<BindStatusBean> unBind(UnbindTypeBean unbindTypeBean) {
        return getAccountDataSourceImpl().unBind(unbindTypeBean);
    }

    @Override
    public Observable<List<BindItemBean>> getBindAccountStatus() {
        return getAccountDataSourceImpl().getBindAccountStatus();
    }

    @Override
    public Observable<TapSessionToken> connectTDSServer() {
        return getAccountDataSourceImpl().connectTDSServer();
    }

    @Override
    public Observable<RefreshToken> refreshToken() {
        return getAccountDataSourceImpl().refreshToken();
    }

    @Override
    public Observable<CodeSendResult> sendVerificationCode(VerificationReqParam param, Map<String, Object> hashMap) {
        return getAccountDataSourceImpl().sendVerificationCode(param, hashMap);
    }

    @Override
    public Observable<CodeSendResult> sendVerificationCode4BindProcess(Map<String, Object> hashMap) {
        return getAccountDataSourceImpl().sendVerificationCode4BindProcess(hashMap);
    }

    @Override
    public Observable<Boolean> cancelDeleteAccount() {
        return getAccountDataSourceImpl().cancelDeleteAccount();
    }

    private IAccountDataSource getAccountDataSourceImpl() {
        if (mAccountDataSource == null) {
            mAccountDataSource = new AccountDataSourceImpl();
        }
        return mAccountDataSource;
    }

}
