/*
 * Declares the account and login network operations the model layer relies on, each returning an
 * RxJava Observable that emits the server's parsed reply. AccountDataSourceImpl fulfils it by
 * delegating one-to-one to AccountService, so callers can depend on this interface instead of the
 * network proxy.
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
import com.xd.sdk.common.bean.XDAccessToken;
import com.xd.sdk.common.bean.XDGUser;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

public interface IAccountDataSource {
    Observable<BindStatusBean> bind(SignInToken signInToken);

    Observable<Boolean> cancelDeleteAccount();

    Observable<TapSessionToken> connectTDSServer();

    Observable<List<BindItemBean>> getBindAccountStatus();

    Observable<XDGUser> getUserInfo();

    Observable<RefreshToken> refreshToken();

    /**
     * The map holds device details that the implementation sends as HTTP headers, not as body
     * fields.
     */
    Observable<CodeSendResult> sendVerificationCode(VerificationReqParam verificationReqParam, Map<String, Object> map);

    Observable<CodeSendResult> sendVerificationCode4BindProcess(Map<String, Object> map);

    /**
     * eventSessionId is sent as a query parameter alongside the token body.
     */
    Observable<XDAccessToken> signIn(SignInToken signInToken, String eventSessionId);

    Observable<BindStatusBean> unBind(UnbindTypeBean unbindTypeBean);
}
