/*
 * Drives the account-security screen: it checks for a signed-in user, fetches the server's bind
 * status and merges it with the configured bind entries into AccountBindBean rows for the view. A
 * tap on a row goes through handlerBindAccount to one of three paths: a third-party sign-in
 * followed by a bind request, a phone verification dialog for unbinding a phone, or a direct
 * unbind request. All of these end in handleBindOrUnbindResult, which shows a toast, notifies the
 * user-status callback, and either refreshes the list or logs out. deleteAccount unbinds the guest
 * type and logs out. The Activity and view are shared by every asynchronous callback and are
 * nulled by unAttachView, so each callback checks them before touching the UI.
 */
package com.xd.sdk.account.impl;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Looper;

import com.xd.sdk.account.XDAccountCore;
import com.xd.sdk.account.XDGAccount;
import com.xd.sdk.account.base.AccountContract;
import com.xd.sdk.account.bean.AccountBindBean;
import com.xd.sdk.account.bean.BindItemBean;
import com.xd.sdk.account.bean.BindStatusBean;
import com.xd.sdk.account.bean.UnbindTypeBean;
import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.account.ui.PhoneSignInWrapperFragment;
import com.xd.sdk.account.ui.PhoneVerificationCodeSignInFragment;
import com.xd.sdk.account.ui.SignInFragment;
import com.xd.sdk.account.utils.AccountApiManager;
import com.xd.sdk.account.utils.LoginEntriesHelper;
import com.xd.sdk.account.v2.domain.model.UnionToken;
import com.xd.sdk.common.base.NetRespObserver;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.callback.OnNetReqResultListener;
import com.xd.sdk.common.callback.XDGUserStatusChangeCallback;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.net.NetworkError;
import com.xd.sdk.common.net.NetworkObserver;
import com.xd.sdk.common.utils.NetworkUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.ToastUtils;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.widget.LoadingManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountSafePresenterImpl implements AccountContract.AccountSafePresenter {

    /**
     * Kept until unAttachView; every asynchronous callback re-checks it for null because a network
     * result can arrive after the screen has been detached.
     */
    private Activity mActivity;
    /**
     * Both components are singletons taken once in the constructor; mAccount is still null-checked
     * before each request that uses it.
     */
    private TDSGlobalAccountComponent mAccount;
    private TDSXDGAuthorizationComponent mAuthorization;
    private AccountContract.AccountSafeView mView;

    public AccountSafePresenterImpl(Activity activity) {
        mActivity = activity;
        mAccount = TDSGlobalAccountComponent.INSTANCE;
        mAuthorization = TDSXDGAuthorizationComponent.INSTANCE;
    }

    @Override
    public void attachView(AccountContract.AccountSafeView view) {
        mView = view;
    }

    @Override
    public void unAttachView() {
        // Clearing both references makes pending callbacks skip their UI work; requests already in
        // flight are not cancelled here.
        mActivity = null;
        mView = null;
    }

    @Override
    public void load() {
        XDGUser xdgUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
        // With no signed-in user there is nothing to manage, so the view goes back to sign-in and
        // no request is sent.
        if (xdgUser == null) {
            if (mView != null) {
                mView.returnSignIn();
            }
            return;
        }

        if (mView != null) {
            mView.showCurrentAccountInfo(xdgUser);
        }
        updateBindList();
    }

    /**
     * 更新绑定列表
     */
    private void updateBindList() {
        if (mAccount == null) {
            return;
        }

        // Read once before the request so the mapping step can attach per-entry display config to
        // each row.
        final List accountBindConfig = XDConfigManager.getInstance().getXdConfig().bindEntriesConfig;
        // This loading indicator is dismissed in both onSuccess and onFailure below.
        LoadingManager.showLoading(mActivity);
        mAccount.getBindAccountStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<List<BindItemBean>, ObservableSource<List<AccountBindBean>>>() {
                    @Override
                    public ObservableSource<List<AccountBindBean>> apply(List<BindItemBean> bindItems) {
                        // Rows follow the order of the configured bindEntryList, not the server's
                        // order; the server items only decide whether each row is bound.
                        List<AccountBindBean> accountBindBeenList = new ArrayList<>();
                        if (bindItems != null && bindItems.size() > 0) {
                            List<String> bindItemNames = new ArrayList<>(bindItems.size());
                            for (BindItemBean bindItem : bindItems) {
                                // Lowercased with Locale.US so matching against config names
                                // ignores case and is not affected by locale-specific casing
                                // rules.
                                bindItemNames.add(bindItem.loginName.toLowerCase(Locale.US));
                            }
                            List<String> bindEntryList =
                                    XDConfigManager.getInstance().getXdConfig().bindEntryList;
                            // With no configured entries the list stays empty, and onSuccess then
                            // shows the retry error instead of rows.
                            if (bindEntryList == null || bindEntryList.isEmpty()) {
                                return Observable.just(accountBindBeenList);
                            }
                            for (int i = 0; i < bindEntryList.size(); i++) {
                                String bindEntryName = bindEntryList.get(i);
                                //游客跳过
                                if (LoginEntryType.GUEST.getName().equalsIgnoreCase(bindEntryName)) {
                                    continue;
                                }
                                try {
                                    // An unknown entry name throws IllegalArgumentException; the
                                    // catch below logs it and drops only that row, and the loop
                                    // goes on to the next entry.
                                    LoginEntryType loginEntryType = LoginEntriesHelper.getLoginEntryTypeByName(bindEntryName);
                                    boolean isBind = false;
                                    // Example: config entry "Phone" and server item "phone" give
                                    // index 0, so the row is marked bound.
                                    int index = bindItemNames.indexOf(bindEntryName.toLowerCase(Locale.US));
                                    String openIdByMoblie = null;
                                    if (index >= 0) {
                                        isBind = true;
                                        // Only phone and email rows keep the server's openId,
                                        // which unbindPhoneAccount later passes to the
                                        // verification dialog.
                                        if (LoginEntryType.PHONE == loginEntryType || LoginEntryType.EMAIL == loginEntryType) {
                                            openIdByMoblie = bindItems.get(index).openId;
                                        }
                                    }

                                    // Each row carries the token mAuthorization holds for its
                                    // type, plus its config looked up by entry name.
                                    accountBindBeenList.add(new AccountBindBean(mAuthorization.getToken(loginEntryType.getType()),
                                            loginEntryType, isBind,
                                            LoginEntriesHelper.getLoginEntryConfig(bindEntryName, accountBindConfig),
                                            openIdByMoblie));

                                } catch (IllegalArgumentException e) {
                                    XDLogger.e(e.getMessage());
                                }
                            }
                        }
                        // If the server reports no bound items at all, this returns an empty list,
                        // which onSuccess treats the same as a failure.
                        return Observable.just(accountBindBeenList);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<List<AccountBindBean>>(new OnNetReqResultListener<List<AccountBindBean>>() {
                    @Override
                    public void onSuccess(List<AccountBindBean> accountBindBeen) {
                        LoadingManager.dismissLoading();
                        // An empty or null list shows the retry error rather than an empty screen.
                        if (accountBindBeen != null && accountBindBeen.size() > 0) {
                            if (mView != null) {
                                mView.showBindAccount(accountBindBeen);
                            }
                        } else {
                            if (mView != null && mActivity != null) {
                                mView.showError(Res.getStringValue(mActivity, "tds_loading_error_retry"));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, XDGError e) {
                        LoadingManager.dismissLoading();
                        XDLogger.e("getBindAccountStatus error: " + e.getDetailDebugMsg());
                        if (mView != null && mActivity != null) {
                            mView.showError(Res.getStringValue(mActivity, "tds_loading_error_retry"));
                        }
                    }
                }));
    }

    /**
     * 处理绑定或者解绑
     *
     * @param bean   bean
     */
    @Override
    public void handlerBindAccount(final AccountBindBean bean) {
        // Routing: a bound phone needs code verification, any other bound type is unbound
        // directly, and an unbound type first signs in to get a token to bind.
        if (bean.isBind()) {
            if (LoginEntryType.PHONE == bean.getLoginEntryType()) {
                unbindPhoneAccount(bean);
            } else {
                unbind(bean);
            }
        } else {
            signIn(bean);
        }
    }

    @Override
    public void deleteAccount() {
        if (mAccount == null) {
            return;
        }
        LoadingManager.showLoading(mActivity);
        // Deleting the account is done as an unbind request for the guest login type.
        mAccount.unBind(new UnbindTypeBean(LoginEntryType.GUEST.getType()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new NetRespObserver<BindStatusBean>(new OnNetReqResultListener<BindStatusBean>() {
                    @Override
                    public void onSuccess(BindStatusBean bindStatusBean) {
                        LoadingManager.dismissLoading();
                        // A null body or a false status counts as failure; the toast text depends
                        // on whether the network is available.
                        if (bindStatusBean == null || !bindStatusBean.isStatus()) {
                            if (mView == null || mActivity == null) {
                                return;
                            }
                            mView.showToast(Res.getStringValue(mActivity, NetworkUtils.isNetworkAvailable(mActivity) ? "tds_unbind_error" : "tds_network_error_safe_retry"));
                            return;
                        }

                        XDGUserStatusChangeCallback userStatusCallback = XDAccountCore.Companion.getInstance().getUserStatusCallback();
                        if (userStatusCallback != null) {
                            // Unbind events report 2 to the status callback, here and in
                            // handleBindOrUnbindResult, while binds report 1.
                            userStatusCallback.userStatusChange(2, LoginEntryType.GUEST.getName());
                        }

                        if (mActivity != null) {
                            // Logout runs before returnSignIn so the sign-in screen starts without
                            // the old session.
                            XDGAccount.logout(mActivity);
                            ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, "tds_unbind_guest_return"));
                        }

                        if (mView != null) {
                            mView.returnSignIn();
                        }
                    }

                    @Override
                    public void onFailure(int code, XDGError error) {
                        LoadingManager.dismissLoading();
                        if (mView == null || mActivity == null) {
                            return;
                        }
                        // When online the server's error message is shown; when offline a generic
                        // retry message replaces it.
                        mView.showToast(NetworkUtils.isNetworkAvailable(mActivity)
                                ? error.getMessage()
                                : Res.getStringValue(mActivity, "tds_network_error_safe_retry"));
                    }
                }));
    }

    /**
     * 处理绑定结果
     *
     * @param unionToken 回调结果
     */
    @Override
    public void handlerUnionToken(final String bindTypeName, UnionToken unionToken) {
        // Unlike the other requests, this one shows no loading indicator; the bind result is shown
        // as a toast.
        AccountApiManager.INSTANCE.unionBind(unionToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkObserver<BindStatusBean>() {

                    @Override
                    public void onRequestSuccess(BindStatusBean bean) {
                        if (bean.isStatus()) {
                            XDGUserStatusChangeCallback userStatusCallback = XDAccountCore.Companion.getInstance().getUserStatusCallback();
                            if (userStatusCallback != null) {
                                // Uppercased so the callback gets the same casing that
                                // handleBindOrUnbindResult sends for entry names.
                                userStatusCallback.userStatusChange(1, bindTypeName.toUpperCase(Locale.US));
                            }

                            if (mActivity != null) {
                                ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, "tds_bind_success"));
                            }
                        } else {
                            if (mActivity != null) {
                                ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, "tds_bind_error_reason_format", bindTypeName));
                            }
                        }

                        // The list is refreshed whether the server accepted or refused the bind,
                        // so the rows match the server state.
                        updateBindList();
                    }

                    @Override
                    public void onRequestFailure(NetworkError error) {
                        // A network failure only shows a toast and leaves the list as it was.
                        if (mActivity != null) {
                            ToastUtils.showShort(mActivity, NetworkUtils.isNetworkAvailable(mActivity)
                                    ? error.getMessage() : Res.getStringValue(mActivity, "tds_network_error_safe_retry"));
                        }
                    }
                });
    }


    private void unbind(final AccountBindBean bindBean) {
        if (mAccount == null) {
            return;
        }
        LoadingManager.showLoading(mActivity);

        // The bean's login type is sent as the type to unbind; the token is not needed for an
        // unbind.
        mAccount.unBind(new UnbindTypeBean(bindBean.getLoginEntryType().getType()))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new NetRespObserver<BindStatusBean>(new OnNetReqResultListener<BindStatusBean>() {
                    @Override
                    public void onSuccess(BindStatusBean bindStatusBean) {
                        // Both outcomes go through handleBindOrUnbindResult with isBind false,
                        // which also dismisses the loading shown above.
                        handleBindOrUnbindResult(bindBean, bindStatusBean, null, false);
                        LoadingManager.dismissLoading();
                    }

                    @Override
                    public void onFailure(int code, XDGError error) {
                        handleBindOrUnbindResult(bindBean, null, error, false);
                        LoadingManager.dismissLoading();
                    }
                }));
    }

    private void unbindPhoneAccount(final AccountBindBean bean) {
        // Opens the verification dialog with the row's stored openId; its stub reports the outcome
        // through onPhoneBindStatusResult.
        PhoneVerificationCodeSignInFragment fragment = PhoneVerificationCodeSignInFragment.
                Companion.newBindProcessInstance(false, bean.getOpenId(),
                new AuthorizationSaveThirdTokenStub() {
                    @Override
                    public void signInStart() {
                        if (mView != null) {
                            // Loading is shown only while a view is attached;
                            // handleBindOrUnbindResult dismisses it when the result comes back.
                            LoadingManager.showLoading(mActivity);
                        }
                    }

                    @Override
                    public void onPhoneBindStatusResult(BindStatusBean bindStatusBean, XDGError xdgError) {
                        super.onPhoneBindStatusResult(bindStatusBean, xdgError);
                        // The phone result is handled as an unbind, the same way as the direct
                        // unbind path.
                        handleBindOrUnbindResult(bean, bindStatusBean, xdgError, false);
                    }
                });
        // The dialog is shown only while an Activity is attached, since its FragmentManager is
        // needed.
        if (mActivity != null && !fragment.isAdded()) {
            fragment.show(mActivity.getFragmentManager(), "PhoneVerificationCodeSignInFragment");
        }
    }

    private void bind(final AccountBindBean bindBean) {
        if (mAccount == null) {
            return;
        }
        // The token comes from the bean built in signInSuccess; the loading shown there is
        // dismissed by handleBindOrUnbindResult.
        mAccount.bind(bindBean.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new NetRespObserver<BindStatusBean>(new OnNetReqResultListener<BindStatusBean>() {
                    @Override
                    public void onSuccess(BindStatusBean bindStatusBean) {
                        handleBindOrUnbindResult(bindBean, bindStatusBean, null, true);
                    }

                    @Override
                    public void onFailure(int code, XDGError error) {
                        handleBindOrUnbindResult(bindBean, null, error, true);
                    }
                }));
    }

    /**
     * 处理绑定或者解绑结果信息
     *
     * @param originAccountBindBen 原始信息
     * @param bindStatus           绑定状态
     * @param xdgError             错误异常
     * @param isBind               是否绑定
     */
    private void handleBindOrUnbindResult(final AccountBindBean originAccountBindBen, BindStatusBean bindStatus,
                                          final XDGError xdgError, boolean isBind) {

        // The phone sign-in wrapper is removed and loading dismissed first, so every outcome below
        // leaves the screen uncovered.
        tryDismissPhoneSignInFragment();
        LoadingManager.dismissLoading();
        if (isBind) {
            // A null status means the request itself failed, and only the error object is left to
            // report.
            if (bindStatus == null) {
                //网络异常
                if (xdgError != null && mActivity != null) {
                    // 60010: 用户取消绑定
                    if (60010 == xdgError.getCode()) {
                        ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, "tds_cancel_bind"));
                    } else {
                        // An offline device always gets the generic retry text; otherwise the
                        // server's message is shown.
                        ToastUtils.showShort(mActivity, !NetworkUtils.isNetworkAvailable(mActivity)
                                ? Res.getStringValue(mActivity, "tds_network_error_safe_retry") : xdgError.getMessage());
                    }
                }
            } else {
                //系统异常 或者 网络异常导致状态为false
                if (bindStatus.isStatus()) {
                    XDGUserStatusChangeCallback userStatusCallback = XDAccountCore.Companion.getInstance().getUserStatusCallback();
                    if (userStatusCallback != null) {
                        userStatusCallback.userStatusChange(1, originAccountBindBen.getLoginEntryType().getName().toUpperCase(Locale.US));
                    }

                    if (mActivity != null) {
                        ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, "tds_bind_success"));
                    }
                } else {
                    // 延迟弹出绑定失败提示
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivity != null) {
                                String message = xdgError != null
                                        ? xdgError.getMessage()
                                        : Res.getStringValue(mActivity, "tds_bind_error_reason_format", originAccountBindBen.getLoginEntryType().getName());
                                ToastUtils.showShort(mActivity, message);
                            }
                        }
                    }, 500);
                }

                // The list is refreshed after an accepted or refused bind, but not when the
                // request failed with no status.
                updateBindList();
            }

        } else {//unBind
            // A successful unbind returns early; every other case falls through to the error
            // handling below.
            if (bindStatus != null && bindStatus.isStatus()) {
                XDGUserStatusChangeCallback userStatusCallback = XDAccountCore.Companion.getInstance().getUserStatusCallback();
                if (userStatusCallback != null) {
                    userStatusCallback.userStatusChange(2, originAccountBindBen.getLoginEntryType().getName().toUpperCase(Locale.US));
                }

                //解绑的是当前登录方式时退出并返回登录
                XDGUser xdgUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
                // If the removed type is the one the current session signed in with, the session
                // is ended and the view returns to sign-in without refreshing the list.
                if (xdgUser != null && originAccountBindBen.getLoginEntryType().getType() == xdgUser.getLoginType()) {
                    if (mView != null && mActivity != null) {
                        mView.showToast(Res.getStringValue(mActivity, "tds_unbind_success_return_sign"));
                    }
                    if (mActivity != null) {
                        XDGAccount.logout(mActivity);
                    }
                    if (mView != null) {
                        mView.returnSignIn();
                    }
                } else {
                    // Otherwise the cached token for that type is cleared before the refresh, so
                    // the rebuilt row no longer carries it.
                    mAuthorization.clearToken(originAccountBindBen.getLoginEntryType());
                    updateBindList();
                    if (mView != null && mActivity != null) {
                        mView.showToast(Res.getStringValue(mActivity, "tds_unbind_success"));
                    }
                }
                return;
            }

            //系统异常 或者 网络异常导致状态为false
            boolean handlerError = false;
            String message;
            if (xdgError != null) {
                message = xdgError.getMessage();
                // 60010: 用户取消，不提示
                if (60010 == xdgError.getCode()) {
                    handlerError = true;
                }
            } else {
                message = Res.getStringValue(mActivity, "tds_unbind_error");
            }

            if (!handlerError && mActivity != null) {
                // Offline status overrides the chosen message with the generic retry text.
                ToastUtils.showShort(mActivity, !NetworkUtils.isNetworkAvailable(mActivity) ? Res.getStringValue(mActivity, "tds_network_error_safe_retry") : message);
            }
        }
    }

    private void signIn(final AccountBindBean bindBean) {
        // The network is checked before starting any sign-in UI, so an offline tap only shows a
        // toast.
        if (!NetworkUtils.isNetworkAvailable(mActivity)) {
            if (mActivity != null) {
                ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, "tds_network_error_safe_retry"));
            }
            return;
        }
        //涉及UI交互
        if(mActivity != null) {
            // The sign-in flow needs the Activity to show its UI; the callbacks below turn its
            // result into a bind request.
            mAuthorization.with(mActivity).signIn(bindBean.getLoginEntryType(),
                    new AuthorizationSaveThirdTokenStub(true) {
                        @Override
                        public void signInStart() {

                        }

                        @Override
                        public void signInSuccess(LoginEntryType type, SignInToken signInToken) {
                            // The new bean is used only to carry the fresh sign-in token into
                            // bind(); its bound flag and openId are placeholders that bind() never
                            // reads.
                            LoadingManager.showLoading(mActivity);
                            bind(new AccountBindBean(signInToken, type, false, bindBean.getAccountBindConfig(), ""));
                        }

                        @Override
                        public void signInFailed(LoginEntryType type, String errorMsg) {
                            super.signInFailed(type, errorMsg);
                            if (mActivity != null) {
                                // Failure text is the bind error when online and the generic retry
                                // text when offline.
                                ToastUtils.showShort(mActivity, Res.getStringValue(mActivity,
                                        NetworkUtils.isNetworkAvailable(mActivity) ? "tds_bind_error"
                                                : "tds_network_error_safe_retry"));
                            }
                        }

                        @Override
                        public void signInCancel(LoginEntryType type) {
                            super.signInCancel(type);
                            if (mActivity != null) {
                                ToastUtils.showShort(mActivity, Res.getStringValue(mActivity, "tds_cancel_bind"));
                            }
                            // A cancelled sign-in may leave the phone sign-in wrapper open, so it
                            // is removed here as well.
                            tryDismissPhoneSignInFragment();
                        }

                        @Override
                        public void onPhoneBindStatusResult(BindStatusBean bindStatusBean, XDGError xdgError) {
                            super.onPhoneBindStatusResult(bindStatusBean, xdgError);
                            // Phone binding reports its result here directly instead of through
                            // bind(), and is handled as a bind.
                            handleBindOrUnbindResult(bindBean, bindStatusBean, xdgError, true);
                        }
                    });
        }
    }

    private void tryDismissPhoneSignInFragment() {
        if (mActivity != null) {
            // Only a fragment under SignInFragment.TAG that is a PhoneSignInWrapperFragment is
            // removed; any other fragment under that tag stays.
            Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(SignInFragment.TAG);
            if (fragment instanceof PhoneSignInWrapperFragment) {
                FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
                if (transaction != null) {
                    transaction.remove(fragment);
                    // commitAllowingStateLoss lets the removal go through even after the Activity
                    // has saved its state, where commit() would throw IllegalStateException.
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }
}
