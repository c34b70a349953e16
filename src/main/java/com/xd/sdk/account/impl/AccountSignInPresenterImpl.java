/*
 * Drives one sign-in attempt from a chosen login entry to a single user-or-error result. login
 * checks the network and the in-progress flag, then passes the entry type to the authorization
 * component. Its stub callbacks either exchange the third-party token for an access token and user
 * info (processLoginByToken), or report failure or cancellation; phone sign-in arrives with the
 * user already resolved. Every outcome ends in callbackResult, and the wrapped callback resets the
 * in-progress flag before forwarding, so the next attempt is accepted only after a result has been
 * delivered. After unAttachView drops the view, activity and callback, results are discarded.
 */
package com.xd.sdk.account.impl;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

import com.xd.sdk.account.analytics.LoginLogger;
import com.xd.sdk.account.base.AccountContract;
import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.sdk.account.entity.LoginEntriesConfig;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.account.ui.PhoneSignInWrapperFragment;
import com.xd.sdk.account.ui.SignInFragment;
import com.xd.sdk.account.utils.LoginEntriesHelper;
import com.xd.sdk.common.base.NetRespObserver;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.bean.XDAccessToken;
import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.callback.Callback;
import com.xd.sdk.common.callback.CallbackStub;
import com.xd.sdk.common.callback.OnNetReqResultListener;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.utils.CheckClickHelper;
import com.xd.sdk.common.utils.NetworkUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.ToastUtils;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.analytics.aliyun.CloudLogHelper;
import com.xd.sdk.core.isc.IscException;
import com.xd.sdk.core.isc.IscServiceManager;
import com.xd.sdk.core.widget.LoadingManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.HttpException;

public class AccountSignInPresenterImpl implements AccountContract.AccountSignInPresenter {

    private AccountContract.AccountSignInView mView;
    private Activity mActivity;

    /**
     * 登录状态，作响应快速点击，防重
     */
    private volatile AtomicInteger loginStatus = new AtomicInteger(0);

    /**
     * 0 表示未登录，
     * 1 表示正在登录中
     */
    private static final int LOGIN_PROCESSING = 1;

    /**
     * Always a wrapper built in this class that sets loginStatus back to 0 and then forwards to
     * the caller's callback. With the one-argument constructor it stays null, so the flag is never
     * reset by a result and must be cleared through resetLoginStatus.
     */
    private CallbackStub<XDGUser> mCallback;

    public AccountSignInPresenterImpl(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * The caller's callback may be null; the wrapper still resets the flag and skips the forward.
     */
    public AccountSignInPresenterImpl(Activity activity, CallbackStub<XDGUser> callback) {
        this.mActivity = activity;
        this.mCallback = new CallbackStub<XDGUser>() {
            @Override
            public void onCallback(XDGUser xdgUser, XDGError xdgError) {
                resetLoginStatus(0);
                if (callback != null) {
                    callback.onCallback(xdgUser, xdgError);
                }
            }
        };
    }

    /**
     * Replaces any earlier wrapper, so a result of an attempt already in flight goes to whichever
     * callback is current when it arrives.
     */
    public void setLoginCallback(CallbackStub<XDGUser> callback) {
        mCallback = new CallbackStub<XDGUser>() {
            @Override
            public void onCallback(XDGUser xdgUser, XDGError xdgError) {
                resetLoginStatus(0);
                if (callback != null) {
                    callback.onCallback(xdgUser, xdgError);
                }
            }
        };
    }

    @Override
    public void resetLoginStatus() {
        resetLoginStatus(0);
    }

    @Override
    public void attachView(AccountContract.AccountSignInView view) {
        this.mView = view;
    }

    @Override
    public void unAttachView() {
        mView = null;
        mActivity = null;
        mCallback = null;
    }

    @Override
    public void filterLoginEntries(LoginEntriesConfig loginEntriesConfig) {
        // Hands the config's entry list to the view as it is; with no attached view nothing
        // happens.
        if (mView != null) {
            mView.showSignIn(loginEntriesConfig.getLoginEntryList());
        }
    }

    @Override
    public void login(LoginEntryType tempLoginType) {

        // Recorded in a static field before any check, so it is set even when this attempt is
        // rejected below.
        CloudLogHelper.tempLoginType = tempLoginType.getName();

        // Offline: the error carries the entry's type code and goes through callbackResult, which
        // also clears a stale in-progress flag.
        if (!NetworkUtils.isNetworkAvailable(mActivity)) {
            ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, "tds_network_error_login"));
            XDGError xdgError = new XDGError(tempLoginType.getType(), Res.getStringValue(mActivity, "tds_network_error_login"));
            callbackResult(null, xdgError);
            return;
        }
        // A second tap while an attempt runs is ignored silently. The flag becomes 1 only in
        // signInStart, not at this point.
        if (loginStatus.get() == LOGIN_PROCESSING) {
            return;
        }
        // A true result from the click-debounce helper also drops the request.
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        TDSXDGAuthorizationComponent.INSTANCE.with(mActivity).signIn(tempLoginType, new AuthorizationSaveThirdTokenStub() {
            @Override
            public void signInStart() {
                LoadingManager.showLoading(mActivity);
                LoginLogger.getInstance().login2Authorize();
                // Marks the attempt as running; only the callback wrapper or resetLoginStatus sets
                // it back.
                resetLoginStatus(LOGIN_PROCESSING);
            }

            @Override
            public void signInSuccess(final LoginEntryType loginType, final SignInToken token) {
                super.signInSuccess(loginType, token);
                XDLogger.i("Authorization Success," + loginType.getName() + " Start to SignIn TDS Account");
                LoginLogger.getInstance().login2AuthorizeSuccess();
                // The third-party step is done; the token still has to be exchanged for an account
                // session.
                processLoginByToken(token);
            }

            @Override
            public void signInFailed(LoginEntryType loginType, String message) {
                super.signInFailed(loginType, message);
                String msg = "Login failed:" + tempLoginType.getName();
                XDLogger.i(msg);
                // The message is chosen by checking the network again at failure time: a lost
                // connection shows the network message, otherwise the authorization-failed one.
                ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, NetworkUtils.isNetworkAvailable(mActivity) ? "tds_authorization_failed" : "tds_network_error_login"));
                LoginLogger.getInstance().login2AuthorizeFailed(message);
                callbackResult(null, new XDGError(loginType.getType(), message, message));
            }

            @Override
            public void signInCancel(LoginEntryType loginType) {
                super.signInCancel(loginType);
                // 主动取消
                String msg = "Login signInCancel:" + tempLoginType.getName();
                ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, "tds_authorization_cancel"));
                XDLogger.i(msg);
                LoginLogger.getInstance().login2AuthorizeFailed(msg);
                callbackResult(null, new XDGError(loginType.getType(), Res.getStringValue(mActivity, "tds_authorization_cancel")));
                // A cancel never reaches handleSignInResult, so the phone wrapper fragment is
                // removed here as well.
                tryDismissPhoneSignInFragment();
            }

            @Override
            public void onPhoneSignInResult(SignInToken token, final XDGUser tempResultUser, XDGError error) {
                super.onPhoneSignInResult(token, tempResultUser, error);
                XDLogger.i("Login phone text result, user: " + tempResultUser + ", error: " + (error == null ? "" : error.toString()));
                if (tempResultUser != null) {
                    LoginLogger.getInstance().login2AuthorizeSuccess();
                } else {
                    LoginLogger.getInstance().login2AuthorizeFailed(error == null ? "unknown error" : error.getDetailDebugMsg());
                }
                handleSignInResult(token, tempResultUser, error);
            }
        });
    }


    /**
     * 通过TDSToken登录TDS帐号
     */
    private void processLoginByToken(final SignInToken token) {
        // Runs signIn on the io scheduler, saves the access token so later requests can use it,
        // then fetches user info; both outcomes come back on the main thread, close the loading
        // view and end in handleSignInResult.
        LoadingManager.showLoading(mActivity);
        TDSGlobalAccountComponent.INSTANCE.signIn(token, LoginLogger.getInstance().getEventSessionId())
                .flatMap(new Function<XDAccessToken, ObservableSource<XDGUser>>() {
                    @Override
                    public ObservableSource<XDGUser> apply(XDAccessToken accessToken) throws Exception {
                        // 保存AccessToken
                        GlobalUserStore.INSTANCE.saveAccessToken(accessToken);
                        // 获取UserInfo
                        return TDSGlobalAccountComponent.INSTANCE.getUserInfo().onErrorResumeNext(new Function<Throwable, ObservableSource<? extends XDGUser>>() {
                            @Override
                            public ObservableSource<? extends XDGUser> apply(Throwable throwable) throws Exception {
                                // A 401 from the user-info request becomes XDGError 62002
                                // "XD_TOKEN_EXPIRED"; any other error, such as a 500, passes
                                // through unchanged.
                                if (throwable instanceof HttpException && 401 == ((HttpException) throwable).code()) {
                                    return Observable.error(new XDGError(62002, "XD_TOKEN_EXPIRED"));
                                }
                                return Observable.error(throwable);
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<XDGUser>() {

                    @Override
                    public void onSuccess(XDGUser result) {
                        LoadingManager.dismissLoading();
                        handleSignInResult(token, result, null);
                    }

                    @Override
                    public void onFailure(int errorCode, XDGError error) {
                        LoadingManager.dismissLoading();
                        handleSignInResult(token, null, error);
                    }
                }));
    }

    /**
     * Asks the payment service, looked up by name, to run its refund check with UI. If the service
     * cannot be resolved, the callback is answered at once with true, so sign-in never stalls on a
     * missing module.
     */
    private void checkRefundStatusBeforeLoginSuccess(final Callback<Boolean> callback) {
        try {
            IscServiceManager.getService("XDPayment").getMethod("checkRefundStatusWithUI").call(mActivity, callback);
            XDLogger.i("checkRefundStatusBeforeLoginSuccess call success");
        } catch (IscException e) {
            XDLogger.e("checkRefundStatusBeforeLoginSuccess call failed: " + e.getMessage());
            callback.onCallback(true, null);
        }
    }

    /**
     * Removes the phone wrapper fragment first, so it is gone before the caller hears of either
     * outcome.
     */
    private void handleSignInResult(SignInToken token, XDGUser tempResultUser, XDGError errorInfo) {
        // 返回到游戏方之前，移除PhoneSignInWrapperFragment
        tryDismissPhoneSignInFragment();
        if (tempResultUser != null) {
            XDLogger.i("SignIn TDS Account success!");
            LoginLogger.getInstance().loginPreLoginSuccess();
            tempResultUser.setLoginType(token.getLoginType());
            // For login type -100 no entry-name lookup is done; every other type gets its entry
            // name attached.
            if (token.getLoginType() != -100) {
                tempResultUser.setLoginTypeEntryName(LoginEntriesHelper.getLoginEntryTypeByType(token.getLoginType()).getName());
            }
            // The user is stored before the refund check, so the global store holds it even while
            // that check is still showing UI.
            GlobalUserStore.INSTANCE.saveXDUser(tempResultUser);
            checkRefundStatusBeforeLoginSuccess(new Callback<Boolean>() {
                @Override
                public void onCallback(Boolean b, XDGError error) {
                    // The Boolean from the refund check is not read; success is always reported,
                    // then the sign-in view closes.
                    callbackResult(tempResultUser, null);
                    if (mView != null) {
                        mView.dismissSignIn();
                    }
                }
            });
        } else {
            //失败
            if (errorInfo != null) {
                // Code 60010 skips the pre-login failure log but is still passed to the caller.
                if (60010 != errorInfo.getCode()) {
                    LoginLogger.getInstance().loginPreLoginFailed(errorInfo.getDetailDebugMsg());
                }
                XDLogger.i("SignIn TDS Account failed code:[" + errorInfo.getCode() + "] message:[" + errorInfo.getMessage() + "]");
            }
            // errorInfo may be null here, in which case the caller gets (null, null).
            callbackResult(null, errorInfo);
        }
    }

    /**
     * Accepts any int; only 1 (LOGIN_PROCESSING) makes login ignore new requests.
     */
    public void resetLoginStatus(int loginStatus) {
        this.loginStatus.set(loginStatus);
    }

    /**
     * Looks the fragment up by SignInFragment.TAG and removes it only when it is a
     * PhoneSignInWrapperFragment. commitAllowingStateLoss lets the removal go through even after
     * the activity has saved its state.
     */
    private void tryDismissPhoneSignInFragment() {
        if (mActivity != null) {
            Fragment phoneSignInFragment = mActivity.getFragmentManager().findFragmentByTag(SignInFragment.TAG);
            if (phoneSignInFragment instanceof PhoneSignInWrapperFragment) {
                FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
                if (transaction != null) {
                    transaction.remove(phoneSignInFragment);
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Without a callback the result is dropped, and the in-progress flag stays as it was.
     */
    private void callbackResult(XDGUser user, XDGError error) {
        if (mCallback != null) {
            mCallback.onCallback(user, error);
        }
    }

}
