/*
 * Implements the account data source by handing each call straight to the AccountService network
 * proxy and returning its RxJava Observable unchanged. No method here subscribes, maps, retries or
 * caches, so a request runs only when the caller subscribes, and failures reach the caller through
 * that Observable's error path.
 */
package com.xd.sdk.account.model;

import com.xd.sdk.account.bean.BindItemBean;
import com.xd.sdk.account.bean.BindStatusBean;
import com.xd.sdk.account.bean.CodeSendResult;
import com.xd.sdk.account.bean.UnbindTypeBean;
import com.xd.sdk.account.entity.RefreshToken;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.account.entity.TapSessionToken;
import com.xd.sdk.account.entity.VerificationReqParam;
import com.xd.sdk.account.service.AccountService;
import com.xd.sdk.common.bean.XDAccessToken;
import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.net.Api;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

public class AccountDataSourceImpl implements IAccountDataSource {
    /**
     * The service proxy is fetched from the shared Api singleton while each instance is being
     * constructed, so Api must be usable before this class is created.
     */
    private final AccountService mApiService = Api.getInstance().getXDBizService(AccountService.class);

    @Override
    public Observable<XDAccessToken> signIn(SignInToken token, String eventSessionId) {
        // eventSessionId is passed through untouched; AccountService sends it as a URL query
        // parameter rather than in the body.
        return this.mApiService.signIn(token, eventSessionId);
    }

    @Override
    public Observable<BindStatusBean> bind(SignInToken token) {
        return this.mApiService.bindAccount(token);
    }

    @Override
    public Observable<BindStatusBean> unBind(UnbindTypeBean unbindTypeBean) {
        return this.mApiService.unbindAccount(unbindTypeBean);
    }

    @Override
    public Observable<List<BindItemBean>> getBindAccountStatus() {
        return this.mApiService.getBindAccountStatus();
    }

    @Override
    public Observable<TapSessionToken> connectTDSServer() {
        return this.mApiService.connectTDSServer();
    }

    @Override
    public Observable<XDGUser> getUserInfo() {
        return this.mApiService.getUserInfo();
    }

    @Override
    public Observable<RefreshToken> refreshToken() {
        return this.mApiService.refreshToken();
    }

    @Override
    public Observable<CodeSendResult> sendVerificationCode(VerificationReqParam param, Map<String, Object> deviceInfo) {
        // deviceInfo is not merged into the request body; AccountService turns each entry into an
        // HTTP header.
        return this.mApiService.sendVerificationCode(param, deviceInfo);
    }

    @Override
    public Observable<CodeSendResult> sendVerificationCode4BindProcess(Map<String, Object> deviceInfo) {
        // This call carries no body, only the deviceInfo headers.
        return this.mApiService.sendVerificationCode4BindProcess(deviceInfo);
    }

    @Override
    public Observable<Boolean> cancelDeleteAccount() {
        return this.mApiService.cancelDeleteAccount();
    }
}
