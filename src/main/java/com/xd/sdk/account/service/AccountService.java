/*
 * Retrofit interface listing the account and login HTTP endpoints. Retrofit generates the
 * implementation: each call becomes a request whose reply is converted to the declared type and
 * emitted through an RxJava Observable. Because every path begins with "/", it resolves against
 * the host root of the client's base URL rather than being appended to any base path.
 */
package com.xd.sdk.account.service;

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

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AccountService {
    @POST("/api/account/v1/bind")
    Observable<BindStatusBean> bindAccount(@Body SignInToken signInToken);

    @POST("/api/account/v1/cancel-delete")
    Observable<Boolean> cancelDeleteAccount();

    @POST("/api/login/v1/syn")
    Observable<TapSessionToken> connectTDSServer();

    @GET("/api/account/v1/bind/list")
    Observable<List<BindItemBean>> getBindAccountStatus();

    @GET("/api/account/v2/info")
    Observable<XDGUser> getUserInfo();

    @POST("/api/login/v1/token/refresh")
    Observable<RefreshToken> refreshToken();

    @POST("/api/login/v1/verification/code/send")
    Observable<CodeSendResult> sendVerificationCode(@Body VerificationReqParam verificationReqParam, @HeaderMap Map<String, Object> map);

    @POST("/api/account/v1/unbind/verification/code/send")
    Observable<CodeSendResult> sendVerificationCode4BindProcess(@HeaderMap Map<String, Object> map);

    @POST("/api/login/v1/union")
    Observable<XDAccessToken> signIn(@Body SignInToken signInToken, @Query("eventSessionId") String eventSessionId);

    @POST("/api/account/v1/unbind")
    Observable<BindStatusBean> unbindAccount(@Body UnbindTypeBean unbindTypeBean);
}
