/*
 * Implements the legacy payment entry points as a lazily created singleton. Each public call first
 * drops repeated taps, then checks initialization, login, region and parameters. Failures go back
 * through the caller's callback with a numeric result code; otherwise the work is handed to the
 * global payment component, the CN payment component or a web-pay dialog. init must run before the
 * other calls, because it stores the activity reference, starts the event listener and sets the
 * flag most entry points check. Purchase progress events from the global component arrive on one
 * subject and drive the loading overlay, while repay order updates are forwarded to a second
 * subject read by the repay list dialog.
 */
package com.xd.sdk.payment;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.xd.sdk.common.XDConfig;
import com.xd.sdk.common.base.AbstractSubscriber;
import com.xd.sdk.common.base.NetRespObserver;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.callback.Callback;
import com.xd.sdk.common.callback.OnNetReqResultListener;
import com.xd.sdk.common.cct.CustomTabUtils;
import com.xd.sdk.common.entities.ADsPurchaseBean;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.net.HostManager;
import com.xd.sdk.common.net.config.ApiEndpoint;
import com.xd.sdk.common.net.rest.SignHelper;
import com.xd.sdk.common.tracker.ads.ADsSdkHelper;
import com.xd.sdk.common.utils.CheckClickHelper;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.HttpUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.StringUtils;
import com.xd.sdk.common.utils.WeChatUtils;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.widget.LoadingManager;
import com.xd.sdk.payment.analytics.PaymentLogger;
import com.xd.sdk.payment.api.AbsPayTask;
import com.xd.sdk.payment.api.PayDetailsParams;
import com.xd.sdk.payment.api.XDGPaymentParams;
import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.constant.Constants;
import com.xd.sdk.payment.entities.ADPurchaseEventParamsBean;
import com.xd.sdk.payment.entities.CheckPayResult;
import com.xd.sdk.payment.entities.GoogleProductDetails;
import com.xd.sdk.payment.entities.LegacyOrderInfo;
import com.xd.sdk.payment.entities.PayChannelTypeBean;
import com.xd.sdk.payment.entities.ProductSkuInfo;
import com.xd.sdk.payment.entities.PurchaseDetails;
import com.xd.sdk.payment.entities.RefundDetailsWrapper;
import com.xd.sdk.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.sdk.payment.entities.XDGTransactionInfo;
import com.xd.sdk.payment.impl.CNPaymentComponent;
import com.xd.sdk.payment.impl.TDSGlobalPaymentComponent;
import com.xd.sdk.payment.impl.alipay.AlipayTaskImpl;
import com.xd.sdk.payment.impl.wechatpay.WechatPayTaskImpl;
import com.xd.sdk.payment.models.TDSInternalOrderUpdateAction;
import com.xd.sdk.payment.models.TDSOrderUpdateAction;
import com.xd.sdk.payment.models.TDSPurchasePrepareAction;
import com.xd.sdk.payment.models.TDSPurchaseUpdateAction;
import com.xd.sdk.payment.ui.CNWebPayDialogFragment;
import com.xd.sdk.payment.ui.WebPaymentFragment;
import com.xd.sdk.payment.ui.checkout.CheckoutDialog;
import com.xd.sdk.payment.ui.repay.RepayProductListDialogFragment;
import com.xd.sdk.payment.utils.AlipayApiHelper;
import com.xd.sdk.payment.utils.IncompleteTransactionManager;
import com.xd.sdk.payment.utils.WXPayApiHelper;
import com.xd.sdk.payment.wallet.LegacyPaymentResult;
import com.xd.sdk.taptap.wrapper.TapSDKWrapper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Marked deprecated, yet this one instance still holds the activity reference and both event
 * subjects that every legacy flow below relies on.
 */
@Deprecated
public class XDPaymentCore extends AbsPaymentLib {
    /**
     * volatile is what makes the double-checked locking in getInstance work: without it, another
     * thread could see a non-null reference to a not yet fully constructed object.
     */
    private static volatile XDPaymentCore instance;

    /**
     * Set only at the end of init and never cleared. The Google Play, web, query, restore and
     * refund entry points reject calls with code 60002 while it is false; the two pay overloads go
     * through checkPaymentEnvAvailable instead, which does not read it.
     */
    private boolean initialized;
    /**
     * Handed to TDSGlobalPaymentComponent in init so that component can publish order and prepare
     * actions here. A PublishSubject delivers only events emitted after a subscriber is attached,
     * so the listener must be subscribed before the component starts.
     */
    private final PublishSubject<TDSPurchaseUpdateAction> tdsPurchaseUpdatePublishSubject = PublishSubject.create();
    /**
     * Receives the order info of internal order updates and is bound to the repay list dialog in
     * checkRefundStatusWithUI, so repaid orders reach an open dialog without it talking to the
     * component directly.
     */
    private final PublishSubject<LegacyOrderInfo> updateRepaySubject = PublishSubject.create();
    /**
     * Weak so the long-lived singleton does not keep an Activity alive. get() can return null once
     * the activity has been collected, and every UI call below reads it at the moment it runs.
     */
    private WeakReference<Activity> mWeakRefActivity;

    /**
     * The first null check avoids locking on the common path; the second one, inside the lock,
     * stops two threads that both saw null from creating two instances.
     */
    public static XDPaymentCore getInstance() {
        if (instance == null) {
            synchronized (XDPaymentCore.class) {
                if (instance == null) {
                    instance = new XDPaymentCore();
                }
            }
        }
        return instance;
    }

    /**
     * Subscribes to the purchase update subject and turns each action into a loading overlay
     * change or a repay update. Each call adds one more subscriber to the same subject, and init
     * calls it every time it runs.
     */
    private void listenToTDSPurchaseUpdate() {
        tdsPurchaseUpdatePublishSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<>(new Callback<TDSPurchaseUpdateAction>() {
                    @Override
                    public void onCallback(TDSPurchaseUpdateAction tdsPurchaseUpdateAction, XDGError e) {
                        // For order updates, only the PROCESSING status shows the overlay; any
                        // other status, including success and failure, dismisses it.
                        if (tdsPurchaseUpdateAction instanceof TDSOrderUpdateAction) {
                            if (((TDSOrderUpdateAction) tdsPurchaseUpdateAction).orderStatus == Constants.OrderStatus.PROCESSING) {
                                LoadingManager.showLoading(mWeakRefActivity.get());
                            } else {
                                LoadingManager.dismissLoading();
                            }
                        } else if (tdsPurchaseUpdateAction instanceof TDSPurchasePrepareAction) {
                            // For prepare actions, the START stage shows the overlay and every
                            // later stage dismisses it, so a prepare step that never emits a later
                            // stage leaves the overlay visible.
                            if (((TDSPurchasePrepareAction) tdsPurchaseUpdateAction).stage == Constants.PurchasePrepareStage.START) {
                                LoadingManager.showLoading(mWeakRefActivity.get());
                            } else {
                                LoadingManager.dismissLoading();
                            }
                        } else if (tdsPurchaseUpdateAction instanceof TDSInternalOrderUpdateAction) {
                            // Internal order updates carry no UI change here; their order info is
                            // re-published so a bound repay dialog can refresh its list.
                            updateRepaySubject.onNext(((TDSInternalOrderUpdateAction) tdsPurchaseUpdateAction).orderInfo);
                        } else {
                            // Reached for any other action type and for a null action, which is
                            // how the subscriber reports an error together with e.
                            XDLogger.e("tdsPurchaseUpdatePublishSubject error: " + (e == null ? "unknown error" : e.getMessage()));
                        }
                    }
                }));
    }

    @Override
    public void init(final Activity activity) {
        // The weak reference is replaced only when a different activity is passed, so repeated
        // init with the same activity keeps the existing reference object.
        if (mWeakRefActivity == null || mWeakRefActivity.get() != activity) {
            mWeakRefActivity = new WeakReference<>(activity);
        }
        // The listener is attached before the component is initialized, so actions the component
        // emits during its own init are not dropped by the PublishSubject.
        listenToTDSPurchaseUpdate();
        TDSGlobalPaymentComponent.getInstance().init(tdsPurchaseUpdatePublishSubject);
        IncompleteTransactionManager.getInstance().init();
        // Set last, so entry points that check it see true only after the listener, the component
        // and the incomplete transaction manager are all set up.
        initialized = true;
    }

    /**
     * Starts a Google Play purchase for the product in paymentParams. After validation it records
     * an order and an inner result handler on the callback, then lets the global component run the
     * purchase.
     */
    @Override
    public void initiatePayment(Activity activity, final XDGPaymentParams paymentParams,
                                final LegacyPaymentCallback<Object> payCallback) {
        // A tap arriving too soon after the previous one makes the helper return true; the call
        // then ends silently and the callback is never invoked.
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        // The product id is read before the parameter check so the start event is always logged,
        // with an empty id when params are null or carry no product id.
        final String productId = paymentParams != null && !TextUtils.isEmpty(paymentParams.getProductId()) ? paymentParams.getProductId() : "";
        PaymentLogger.getInstance().paymentStart(productId, 0);
        // Checks run in a fixed order: initialized (60002), region not CN (60030), params with
        // product id (60020), logged-in user (60003). Only the first failing one is reported, and
        // each logs a failure event before calling back.
        if (!initialized) {
            PaymentLogger.getInstance().paymentFailed("-1", "payment module uninitialized");
            if (payCallback != null) {
                payCallback.onPaymentCallback(new LegacyPaymentResult(60002,
                        "SDK has not been initialized yet. Please initialize it first."), null);
            }
            return;
        }
        // Google Play payment is refused for the CN region; CN callers are expected to use the pay
        // overloads further down.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            PaymentLogger.getInstance().paymentFailed("-1", "invalid regionType");
            if (payCallback != null) {
                payCallback.onPaymentCallback(new LegacyPaymentResult(60030,
                        "your regionType is CN, Google Payment is not support."), null);
            }
            return;
        }
        if (paymentParams == null || TextUtils.isEmpty(paymentParams.getProductId())) {
            PaymentLogger.getInstance().paymentFailed("-1", "invalid params");
            if (payCallback != null) {
                payCallback.onPaymentCallback(new LegacyPaymentResult(60020,
                        "invalid paymentParams, please check!"), null);
            }
            return;
        }
        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            PaymentLogger.getInstance().paymentFailed("-1", "user hasn't logged in");
            if (payCallback != null) {
                payCallback.onPaymentCallback(new LegacyPaymentResult(60003,
                        "user is null, please login first!"), null);
            }
            return;
        }

        // 参数校验完毕，开始下单流程
        String gameOrderId = paymentParams.getGameOrderId();
        if (TextUtils.isEmpty(gameOrderId)) {
            // 未传入订单号时随机生成一个
            gameOrderId = UUID.randomUUID().toString();
        }
        // An explicit activity takes precedence. When null is passed, the activity stored by init
        // is used, which may itself have been collected.
        final Activity tempActivity = activity != null ? activity : mWeakRefActivity.get();
        // The order id starts empty and the game order id is the caller's or a fresh UUID. In
        // restorePurchase the same order id field of originOrderInfo is later overwritten with the
        // server trade number.
        LegacyOrderInfo originOrderInfo = new LegacyOrderInfo(
                "", productId, paymentParams.getRoleId(), paymentParams.getServerId(), paymentParams.getExt(),
                0, 0, gameOrderId, false
        );
        // The order info must be attached before the process starts so that results delivered
        // through the callback refer to this order.
        payCallback.fillOrderInfo(originOrderInfo);
        // Registered before startPaymentProcess so the component's result can reach it. It hides
        // any overlay, then shows the purchase result screen on the same activity that started the
        // payment.
        payCallback.setInnerCallBack(new LegacyPaymentCallback.InnerCallback<Object>() {
            @Override
            public void onPaymentCallback(LegacyPaymentResult paymentResult, Object ext) {
                LoadingManager.dismissLoading();
                TDSGlobalPaymentComponent.getInstance().showPurchaseResult(tempActivity, paymentResult, ext);
            }
        });
        // The product id is passed again on its own; the component works from it and from the
        // order info already stored in the callback.
        TDSGlobalPaymentComponent.getInstance().startPaymentProcess(tempActivity, paymentParams.getProductId(), payCallback);
    }

    /**
     * Same Google Play flow as initiatePayment, but built from separate arguments. There is no
     * product id check, and the callback is used without null checks, so a caller must always pass
     * one.
     */
    @Override
    public void payWithProduct(String gameOrderId, final String productId, final String roleId, final String serverId, String extras,
                               final LegacyPaymentCallback<Object> payCallback) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        // Logs the start before the checks, so a rejected call still produces a start event
        // followed by a failure event.
        PaymentLogger.getInstance().paymentStart(productId, 0);
        if (!initialized) {
            PaymentLogger.getInstance().paymentFailed("-1", "you must init sdk first!");
            payCallback.onPaymentCallback(new LegacyPaymentResult(60002,
                    "you must init sdk first!"), null);
            return;
        }
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            PaymentLogger.getInstance().paymentFailed("-1", "your regionType is CN, Google Payment is not support.");
            payCallback.onPaymentCallback(new LegacyPaymentResult(60030,
                    "your regionType is CN, Google Payment is not support."), null);
            return;
        }
        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            PaymentLogger.getInstance().paymentFailed("-1", "user is null, please login first!");
            payCallback.onPaymentCallback(new LegacyPaymentResult(60003,
                    "user is null, please login first!"), null);
            return;
        }
        // Shown before the order is built; the inner callback below is what dismisses it once a
        // result arrives.
        LoadingManager.showLoading(mWeakRefActivity.get(), Integer.MAX_VALUE);
        if (TextUtils.isEmpty(gameOrderId)) {
            // 未传入订单号时随机生成一个
            gameOrderId = UUID.randomUUID().toString();
        }
        LegacyOrderInfo originOrderInfo = new LegacyOrderInfo(
                "", productId, roleId, serverId, extras,
                0, 0, gameOrderId, false
        );
        payCallback.fillOrderInfo(originOrderInfo);
        payCallback.setInnerCallBack(new LegacyPaymentCallback.InnerCallback<Object>() {
            @Override
            public void onPaymentCallback(LegacyPaymentResult paymentResult, Object ext) {
                LoadingManager.dismissLoading();
                // Unlike initiatePayment, both the result screen and the payment process always
                // use the activity stored by init.
                TDSGlobalPaymentComponent.getInstance().showPurchaseResult(mWeakRefActivity.get(), paymentResult, ext);
            }
        });
        TDSGlobalPaymentComponent.getInstance().startPaymentProcess(mWeakRefActivity.get(), productId, payCallback);
    }

    /**
     * Opens a web checkout page for a product with a caller-given name and price. It builds a
     * signed URL from config, user context and environment, then shows it in a CN dialog or a
     * global web fragment and maps the page's outcome to result codes.
     */
    @Override
    public void payWithWeb(String gameOrderId, final String productId, String productName,
                           double productPrice, final String roleId, final String serverId,
                           String extras, final LegacyPaymentCallback<Object> targetPaymentCallback) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        // The flow number passed here differs from the other entry points, so the logger can tell
        // web payments apart.
        PaymentLogger.getInstance().paymentStart(productId, 1);
        if (!initialized) {
            PaymentLogger.getInstance().paymentFailed("-1", "you must init sdk first!");
            if (targetPaymentCallback != null) {
                targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60002,
                        "you must init sdk first!"), null);
            }
            return;
        }
        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            PaymentLogger.getInstance().paymentFailed("-1", "user is null, please login first!");
            if (targetPaymentCallback != null) {
                targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60003,
                        "user is null, please login first!"), null);
            }
            return;
        }
        // Both ids are required because they are part of the signature computed below. This check
        // reports 60020 without logging a failure event.
        if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)) {
            if (targetPaymentCallback != null) {
                targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60020,
                        "payWithWeb params exception, serverId or roleId is empty."), null);
            }
            return;
        }
        // appId, clientId and the configured webPayUrl all come from this config, so nothing can
        // be signed or loaded without it.
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        if (xdConfig == null) {
            XDLogger.e("xd config is null, error open web pay!");
            return;
        }
        // Captured now, so the global branch shows its fragment through the reference held at this
        // moment even if init later replaces the field.
        final WeakReference<Activity> finalRefActivity = mWeakRefActivity;
        String webPayUrl = xdConfig.webPayUrl;
        // With no URL in the config, the built-in endpoint for the current region type is used.
        if (TextUtils.isEmpty(webPayUrl)) {
            webPayUrl = ApiEndpoint.WEB_PAY.getByRegionType();
        }
        Uri uri = null;
        try {
            // HostManager may swap the host part before parsing. If parsing throws, uri stays null
            // and the check that follows reports 60001.
            uri = Uri.parse(HostManager.getReplacedHost(webPayUrl));
        } catch (Exception e) {
            XDLogger.e(e.getMessage());
        }
        if (uri == null) {
            XDLogger.e("parse webPayUrl error, uri is null.");
            if (targetPaymentCallback != null) {
                targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60001,
                        "parse webPayUrl error, please check!"), null);
            }
            return;
        }
        // The overlay stays up until one of the web pay callbacks dismisses it.
        if (mWeakRefActivity != null) {
            LoadingManager.showLoading(mWeakRefActivity.get());
        }
        // Every entry becomes a query parameter on the web pay URL through HttpUtils.buildUri.
        // Values such as productName or extras may be null here.
        Map<String, String> params = new HashMap<>();
        params.put("orderId", gameOrderId);
        params.put("productName", productName);
        // Double.toString keeps the decimal form, for example 6 becomes "6.0" and 0.99 becomes
        // "0.99".
        params.put("payAmount", Double.toString(productPrice));
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        // The region parameter is added only when a target country or region is known; otherwise
        // it is left off the URL entirely.
        String region = EnvHelper.getTargetCountryOrRegion();
        if (!TextUtils.isEmpty(region)) {
            params.put("region", region);
        }
        params.put("appId", xdConfig.appId);
        params.put("lang", Res.INSTANCE.getLang());
        params.put("productSkuCode", productId);
        params.put("extras", extras);
        params.put("eventSessionId", PaymentLogger.getInstance().getEvent_session_id());
        // 客户端相关信息
        params.put("platform", "Android");
        params.put("sdkVer", "7.3.3");
        // Sent as "1" or "0" so the page can tell whether WeChat can be opened on this device.
        boolean isWeChatInstalled = WeChatUtils.isWeChatAppInstalled(mWeakRefActivity.get());
        params.put("wxApp", isWeChatInstalled ? "1" : "0");
        // 构建签名和timestamp
        String signTimestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The MD5 covers productId, roleId, serverId, the timestamp and the clientId concatenated
        // with no separators, e.g. "p1" + "r1" + "s1" + "12345" + clientId. The timestamp is sent
        // after a comma so the server can rebuild the same input.
        String sign = SignHelper.md5(productId + roleId + serverId + signTimestamp + xdConfig.clientId);
        params.put("sign", sign + "," + signTimestamp);

        // OAUTH REDIRECT_URL，CN 不需要此参数
        if (!XDConfigManager.getInstance().isRegionTypeCN()) {
            // Adds the custom-tab redirect so the page can return to the app after an OAuth step.
            params.put("redirect_uri", CustomTabUtils.getCCTRedirectUrl());
        }

        // Cloud is checked before sandbox, so if both report true the environment is sent as
        // "cloud".
        if (TapSDKWrapper.INSTANCE.isRunInCloud()) {
            params.put("env", "cloud");
        } else if (TapSDKWrapper.INSTANCE.isRunInSandbox()) {
            params.put("env", "sandbox");
        } else {
            params.put("env", "local");
        }

        Uri finalUrl = HttpUtils.buildUri(uri, params);
        // The full URL includes the signature, so it is printed only when debug logging is
        // enabled.
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("PayWithWeb load web url: " + finalUrl.toString());
        }
        // Both branches map the page outcome the same way: completed gives 60000, cancel gives
        // 60010 and failure gives 60001 with the page's message. The caller is notified first and
        // the overlay is dismissed afterwards.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            CNWebPayDialogFragment cnWebPayDialogFragment =
                    CNWebPayDialogFragment.newInstance(Res.getStringValue(mWeakRefActivity.get(), "tds_payment_center"),
                            finalUrl.toString());
            cnWebPayDialogFragment.setWebPayCallback(new CNWebPayDialogFragment.WebPayCallback() {
                @Override
                public void payCompleted() {
                    PaymentLogger.getInstance().paymentComplete();
                    if (targetPaymentCallback != null) {
                        targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60000,
                                "payment completed."), null);
                    }
                    LoadingManager.dismissLoading();
                }

                @Override
                public void payCancel() {
                    // The CN cancel path logs failure code "-1", while the global cancel path
                    // below logs "1".
                    PaymentLogger.getInstance().paymentFailed("-1", "user cancel");
                    if (targetPaymentCallback != null) {
                        targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60010,
                                "payment cancelled"), null);
                    }
                    LoadingManager.dismissLoading();
                }

                @Override
                public void payFailed(int errCode, String errMsg) {
                    PaymentLogger.getInstance().paymentFailed(String.valueOf(errCode), errMsg);
                    if (targetPaymentCallback != null) {
                        targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60001,
                                errMsg), null);
                    }
                    LoadingManager.dismissLoading();
                }
            });
            // Shown on the fragment manager of the activity held by the field when the dialog is
            // created.
            cnWebPayDialogFragment.show(mWeakRefActivity.get().getFragmentManager(), "CNWebPayDialogFragment");
        } else {
            // The global web fragment takes its callback at construction time, while the CN dialog
            // receives it through a setter before it is shown.
            WebPaymentFragment webPaymentFragment = WebPaymentFragment.newInstance(finalUrl.toString(), new WebPaymentFragment.WebPayCallback() {
                @Override
                public void payCompleted() {
                    PaymentLogger.getInstance().paymentComplete();
                    if (targetPaymentCallback != null) {
                        targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60000,
                                "payment completed."), null);
                    }
                    LoadingManager.dismissLoading();
                }

                @Override
                public void payCancel() {
                    PaymentLogger.getInstance().paymentFailed("1", "user cancel");
                    if (targetPaymentCallback != null) {
                        targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60010,
                                "payment cancelled"), null);
                    }
                    LoadingManager.dismissLoading();
                }

                @Override
                public void payError(String errMsg) {
                    // The page's message is prefixed for the failure log, while the caller
                    // receives it unchanged with code 60001.
                    PaymentLogger.getInstance().paymentFailed("-1", "web pay error: " + errMsg);
                    if (targetPaymentCallback != null) {
                        targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(60001,
                                errMsg), null);
                    }
                    LoadingManager.dismissLoading();
                }
            });
            webPaymentFragment.show(finalRefActivity.get().getFragmentManager(), "WebPaymentFragment");
        }
    }

    /**
     * Fetches Google product details for the given ids from the global component as a Single and
     * reports them with 60000, or reports the error message with 60001.
     */
    @Override
    public void queryWithProductIds(List<String> targetProductIds, final LegacyPaymentCallback<List<GoogleProductDetails>> paymentCallback) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        if (!initialized) {
            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60002,
                    "you must init sdk first!"), null);
            return;
        }
        // The query is subscribed on a new thread and its result is delivered on the main thread,
        // so the callback can touch UI directly.
        TDSGlobalPaymentComponent.getInstance().queryWithProducts(targetProductIds)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<List<GoogleProductDetails>>() {
                    @Override
                    public void onSuccess(List<GoogleProductDetails> productDetailsList) {
                        if (productDetailsList != null) {
                            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60000,
                                    "获取商品列表成功"), productDetailsList);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The throwable's message goes both to the log and to the caller; it may
                        // be null for exceptions created without one.
                        XDLogger.e("queryWithProductIds error:" + e.getMessage());
                        paymentCallback.onPaymentCallback(new LegacyPaymentResult(60001,
                                e.getMessage()), null);
                    }
                });
    }

    /**
     * Lists the user's purchases that are in the purchased state, converted to transaction info
     * objects that can be handed back to restorePurchase.
     */
    @Override
    public void queryRestoredPurchases(final LegacyPaymentCallback<List<XDGTransactionInfo>> paymentCallback) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        if (!initialized) {
            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60002,
                    "you must init sdk first!"), null);
            return;
        }
        TDSGlobalPaymentComponent.getInstance().queryAllPurchase()
                .flatMap(new Function<List<PurchaseDetails>, ObservableSource<PurchaseDetails>>() {
                    @Override
                    public ObservableSource<PurchaseDetails> apply(List<PurchaseDetails> purchaseDetails) throws Exception {
                        return Observable.fromIterable(purchaseDetails);
                    }
                })
                .filter(new Predicate<PurchaseDetails>() {
                    @Override
                    public boolean test(PurchaseDetails purchaseDetails) throws Exception {
                        // 1 表示已购买
                        return purchaseDetails.purchaseState == 1;
                    }
                })
                .toList()
                .toObservable()
                .map(new Function<List<PurchaseDetails>, List<XDGTransactionInfo>>() {
                    @Override
                    public List<XDGTransactionInfo> apply(List<PurchaseDetails> purchaseDetails) {
                        // For example, purchases with states 1, 2 and 1 give two transaction
                        // infos, in their original order.
                        List<XDGTransactionInfo> transactionInfoList = new ArrayList<>();
                        if (purchaseDetails != null) {
                            for (int i = 0; i < purchaseDetails.size(); i++) {
                                transactionInfoList.add(new XDGTransactionInfo.Builder(purchaseDetails.get(i)).build());
                            }
                        }

                        return transactionInfoList;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<>(new Callback<List<XDGTransactionInfo>>() {
                    @Override
                    public void onCallback(List<XDGTransactionInfo> transactionInfoList, XDGError e) {
                        // A non-null list means success. On error the subscriber supplies no list,
                        // and e, when present, provides the message for code 60001.
                        if (transactionInfoList != null) {
                            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60000,
                                    "获取购买列表成功"), transactionInfoList);
                        } else {
                            String errorMsg = e != null ? "获取商品列表失败: " + e.getMessage() : "获取商品列表失败: unknown error";
                            XDLogger.e("queryRestoredPurchases error: " + errorMsg);
                            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60001,
                                    errorMsg), null);
                        }
                    }
                }));
    }

    /**
     * Re-delivers a purchase that was never credited. It looks up the product's price, creates an
     * internal order carrying that price, then submits the purchase against that order through the
     * global component.
     */
    @Override
    public void restorePurchase(XDGTransactionInfo transactionInfo, String gameOrderId, String productId,
                                String roleId, String serverId, String extras, final LegacyPaymentCallback<Object> targetPaymentCallback) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        // The restore start is logged in addition to the generic payment start, so the restore
        // flow has its own event.
        PaymentLogger.getInstance().paymentStart(productId, 3);
        PaymentLogger.getInstance().restoreStart();
        // Every early exit goes through handleRestorePurchaseError, so each one both calls back
        // and logs a failure event with the same message.
        if (!initialized) {
            handleRestorePurchaseError(targetPaymentCallback, 60002,
                    "you must init sdk first!");
            return;
        }
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            handleRestorePurchaseError(targetPaymentCallback, 60030,
                    "your regionType is CN, restore Google Purchase is not support.");
            return;
        }
        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            handleRestorePurchaseError(targetPaymentCallback, 60003,
                    "user is null, please login first!");
            return;
        }
        if (transactionInfo == null) {
            handleRestorePurchaseError(targetPaymentCallback, 60020,
                    "your transactionInfo is null, please check!");
            return;
        }
        final PurchaseDetails targetPurchaseDetails;
        // The original Google purchase is preferred; the replenishment purchase is used only when
        // the transaction has no original one.
        if (transactionInfo.getOriginPurchaseDetails() != null) {
            targetPurchaseDetails = transactionInfo.getOriginPurchaseDetails();
        } else {
            targetPurchaseDetails = transactionInfo.replenishmentOrderPurchaseDetails;
        }
        if (targetPurchaseDetails == null) {
            handleRestorePurchaseError(targetPaymentCallback, 60020,
                    "your transactionInfo's purchase is null, please check!");
            return;
        }
        // The product id is required because it is the key for the product detail lookup below.
        if (TextUtils.isEmpty(targetPurchaseDetails.productId)) {
            handleRestorePurchaseError(targetPaymentCallback, 60020,
                    "your purchase details productId is null, please check!");
            return;
        }
        if (TextUtils.isEmpty(gameOrderId)) {
            // 未传入订单号时随机生成一个
            gameOrderId = UUID.randomUUID().toString();
        }
        // The order id starts as "0" and the last flag is true, unlike the fresh purchase flows,
        // which pass an empty id and false.
        final LegacyOrderInfo orderInfo = new LegacyOrderInfo("0", productId, roleId, serverId, extras,
                0, 0, gameOrderId, true);
        targetPaymentCallback.fillOrderInfo(orderInfo);
        // Only shows the result screen; this flow shows no overlay, so there is nothing to
        // dismiss.
        targetPaymentCallback.setInnerCallBack(new LegacyPaymentCallback.InnerCallback<Object>() {
            @Override
            public void onPaymentCallback(LegacyPaymentResult paymentResult, Object ext) {
                TDSGlobalPaymentComponent.getInstance().showPurchaseResult(mWeakRefActivity.get(), paymentResult, ext);
            }
        });

        // 查下对应的商品信息
        TDSGlobalPaymentComponent.getInstance().queryWithProducts(Collections.singletonList(targetPurchaseDetails.productId))
                .flatMapObservable(new Function<List<GoogleProductDetails>, ObservableSource<GoogleProductDetails>>() {
                    @Override
                    public ObservableSource<GoogleProductDetails> apply(List<GoogleProductDetails> productDetails) throws Exception {
                        if (productDetails != null && !productDetails.isEmpty()) {
                            for (GoogleProductDetails productDetail : productDetails) {
                                // TextUtils.equals compares null-safely, so a product detail
                                // without an id is skipped instead of throwing.
                                if (TextUtils.equals(productDetail.getProductId(), targetPurchaseDetails.productId)) {
                                    return Observable.just(productDetail);
                                }
                            }
                        }

                        // An empty or non-matching result becomes an error, which ends the chain
                        // and reaches onFailure with code 60001.
                        return Observable.error(new XDGError(60001,
                                "restorePurchase error: can't find product details with product id: " + targetPurchaseDetails.productId));
                    }
                })
                .flatMap(new Function<GoogleProductDetails, ObservableSource<PurchaseDetails>>() {
                    @Override
                    public ObservableSource<PurchaseDetails> apply(GoogleProductDetails googleProductDetails) throws Exception {
                        // The defaults are USD, "0" and "0", used when the product has no one-time
                        // purchase offer.
                        String priceCurrencyCode = "USD";
                        String formattedPrice = "0";
                        String priceAmount = "0";
                        if (googleProductDetails != null) {
                            GoogleProductDetails.GoogleOneTimePurchaseOfferDetails oneTimeOffer =
                                    googleProductDetails.getGoogleOneTimePurchaseOfferDetails();
                            if (oneTimeOffer != null) {
                                priceCurrencyCode = oneTimeOffer.getPriceCurrencyCode();
                                formattedPrice = oneTimeOffer.getFormattedPrice();
                                // The price is passed in micros as a plain number string, for
                                // example 990000 stays "990000" with no conversion to units.
                                priceAmount = String.valueOf(oneTimeOffer.getPriceAmountMicros());
                            }
                        }

                        // Order fields come from orderInfo, so the trade is recorded with the
                        // caller's role, server, extras and game order id; the user id is read
                        // again at this point.
                        return TDSGlobalPaymentComponent.getInstance().createInternalOrder(orderInfo.roleId, orderInfo.serverId,
                                2, priceCurrencyCode, orderInfo.orderType, orderInfo.gameOrderId, 0,
                                orderInfo.productId, orderInfo.ext, GlobalUserStore.INSTANCE.getCurrentXDUser().getId(), orderInfo.orderId, PaymentLogger.getInstance().getEvent_session_id(), formattedPrice, priceAmount
                        ).flatMap(new Function<CheckPayResult, ObservableSource<? extends PurchaseDetails>>() {
                            @Override
                            public ObservableSource<? extends PurchaseDetails> apply(CheckPayResult checkPayResult) throws Exception {
                                // A non-null result means the order exists. Its trade number
                                // replaces the callback's order id, and the original purchase, not
                                // the product details, is passed on for submission.
                                if (checkPayResult != null) {
                                    // 如果 originOrderInfo 存在 需要替换下订单号
                                    if (targetPaymentCallback.originOrderInfo != null) {
                                        targetPaymentCallback.originOrderInfo.orderId = checkPayResult.tradeNo;
                                    }
                                    PaymentLogger.getInstance().setPaymentProcessTradeNo(checkPayResult.tradeNo);
                                    PaymentLogger.getInstance().orderCreateSuccess();
                                    return Observable.just(targetPurchaseDetails);
                                } else {
                                    PaymentLogger.getInstance().orderCreateFailed("-1", "createInternalOrder error, checkPayResult is null");
                                    return Observable.error(new XDGError(60001,
                                            "restorePurchase error: createInternalOrder error, checkPayResult is null"));
                                }
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<PurchaseDetails>() {
                    @Override
                    public void onSuccess(PurchaseDetails purchaseDetails) {
                        if (purchaseDetails != null) {
                            // The purchase is submitted with the callback that now carries the
                            // trade number, so the final result is reported against the internal
                            // order.
                            TDSGlobalPaymentComponent.getInstance().submitOrder(purchaseDetails, targetPaymentCallback, false);
                        } else {
                            targetPaymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001,
                                    "restorePurchase error: purchaseDetails is null"), null);
                        }
                    }

                    @Override
                    public void onFailure(int errCode, XDGError error) {
                        XDLogger.e("restorePurchase error:" + error.getMessage());
                        // Failures anywhere in the chain, including a missing product or a null
                        // order result, arrive here as one 60001 result carrying the error's
                        // message.
                        targetPaymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001,
                                error.getMessage()), null);
                    }
                }));
    }

    /**
     * Shared exit for restorePurchase checks. It calls back with the given code (skipped when the
     * callback is null), then logs the failure event and an error line with the same message.
     */
    private static void handleRestorePurchaseError(LegacyPaymentCallback<Object> targetPaymentCallback, int errCode,
                                                   String errMsg) {
        if (targetPaymentCallback != null) {
            targetPaymentCallback.onPaymentCallback(new LegacyPaymentResult(errCode,
                    errMsg), null);
        }
        PaymentLogger.getInstance().paymentFailed("-1", errMsg);
        XDLogger.e("restorePurchase error: " + errMsg);
    }

    /**
     * Both refund entry points behave the same: this one simply runs the UI variant.
     */
    @Override
    public void checkRefundStatus(LegacyPaymentCallback<Object> paymentCallback) {
        checkRefundStatusWithUI(paymentCallback);
    }

    /**
     * Fetches the refund list from the CN or global source. An empty list completes at once with
     * 60000; otherwise the repay dialog opens and completion is reported once the user finishes
     * repaying.
     */
    @Override
    public void checkRefundStatusWithUI(final LegacyPaymentCallback<Object> paymentCallback) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        if (!initialized) {
            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60002,
                    "you must init sdk first!"), null);
            return;
        }
        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60003,
                    "user is null, please login first!"), null);
            return;
        }
        Observable<RefundDetailsWrapper> refundListObservable;
        // The source is chosen by region type, and both return the same wrapper type, so the
        // handling below is shared.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            refundListObservable = CNPaymentComponent.queryRefundList();
        } else {
            refundListObservable = TDSGlobalPaymentComponent.getInstance().fetchRefundList();
        }
        refundListObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<RefundDetailsWrapper>() {
                    @Override
                    public void onSuccess(RefundDetailsWrapper refundDetailsWrapper) {
                        if (refundDetailsWrapper != null) {
                            // An empty list is a success with message "no repay list", and no
                            // dialog is shown.
                            if (refundDetailsWrapper.refundDetailsList.isEmpty()) {
                                paymentCallback.onPaymentCallback(new LegacyPaymentResult(60000,
                                        "no repay list"), null);
                            } else {
                                RepayProductListDialogFragment repayProductListDialogFragment =
                                        RepayProductListDialogFragment.newInstance(XDConfigManager.getInstance().getCountryOrRegion());
                                // The dialog is shown on the activity held by the field and given
                                // the current country or region.
                                repayProductListDialogFragment.show(mWeakRefActivity.get().getFragmentManager(), RepayProductListDialogFragment.TAG);
                                // 绑定下监听
                                repayProductListDialogFragment.bindUpdateRepaySubject(updateRepaySubject);
                                repayProductListDialogFragment.setRepayCompleteCallback(new RepayProductListDialogFragment.RepayCompleteCallback() {
                                    @Override
                                    public void onComplete() {
                                        // Completion is reported with the same 60000 code as the
                                        // empty-list case; only the message differs.
                                        paymentCallback.onPaymentCallback(new LegacyPaymentResult(60000, "repay complete"), null);
                                    }
                                });
                            }
                        } else {
                            XDLogger.e("checkRefundStatusWithUI error: refundDetailsWrapper is null");
                            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60001, "refundDetailsWrapper is null"), null);
                        }
                    }

                    @Override
                    public void onFailure(int errCode, XDGError error) {
                        String errMsg = error.getMessage();
                        XDLogger.e("checkRefundStatusWithUI error: " + errMsg);
                        paymentCallback.onPaymentCallback(new LegacyPaymentResult(60001, errMsg), null);
                    }
                }));
    }

    /**
     * Fetches game product SKU details for the given ids from the global component for the current
     * target region. An overlay is shown while the request runs.
     */
    @Override
    public void queryProductList(List<String> productIds, final LegacyPaymentCallback<List<ProductSkuInfo>> paymentCallback) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        if (!initialized) {
            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60002,
                    "you must init sdk first!"), null);
            return;
        }
        if (mWeakRefActivity != null) {
            LoadingManager.showLoading(mWeakRefActivity.get());
        }

        String country = EnvHelper.getTargetCountryOrRegion();
        TDSGlobalPaymentComponent.getInstance().queryGameProductSkuInfo(productIds, country)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<List<ProductSkuInfo>>() {
                    @Override
                    public void onSuccess(List<ProductSkuInfo> productSkuInfos) {
                        // Dismissed before the callback in both outcomes, so the caller never sees
                        // a result while the overlay is still up.
                        LoadingManager.dismissLoading();
                        if (productSkuInfos != null) {
                            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60000,
                                    "获取商品列表成功"), productSkuInfos);
                        } else {
                            XDLogger.e("queryProductList error: productSkuInfos is null");
                            paymentCallback.onPaymentCallback(new LegacyPaymentResult(60001,
                                    "获取商品列表失败: productSkuInfos is null"), null);
                        }
                    }

                    @Override
                    public void onFailure(int errCode, XDGError error) {
                        LoadingManager.dismissLoading();
                        String errMsg = error.getMessage();
                        XDLogger.e("queryProductList error: " + errMsg);
                        paymentCallback.onPaymentCallback(new LegacyPaymentResult(60001,
                                "获取商品列表失败: " + errMsg), null);
                    }
                }));
    }

    /**
     * CN checkout without a preset pay type. With null as the type, checkPaymentEnvAvailable
     * returns true outside sandbox and cloud, so this method loads the product and shows the
     * checkout dialog. In sandbox or cloud it launches web pay itself and returns false.
     */
    @Override
    public void pay(final PayDetailsParams tempParams, final LegacyPaymentCallback<Object> tempCallback) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        if (!checkPaymentEnvAvailable(null, tempParams, tempCallback)) {
            return;
        }
        TDSGlobalPaymentComponent.getInstance().queryGameProductSkuInfo(Collections.singletonList(tempParams.getProductId()), EnvHelper.getTargetCountryOrRegion())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<List<ProductSkuInfo>>() {
                    @Override
                    public void onSuccess(List<ProductSkuInfo> productSkuInfos) {
                        if (productSkuInfos != null && !productSkuInfos.isEmpty()) {
                            // Only the first SKU is used, because exactly one product id was
                            // queried.
                            ProductSkuInfo targetProduct = productSkuInfos.get(0);
                            CheckoutDialog checkoutDialog = CheckoutDialog.newInstance(tempParams, targetProduct, tempCallback);
                            // A fresh instance is never added, so the dialog is always shown; the
                            // check guards only against showing the same instance twice.
                            if (!checkoutDialog.isAdded()) {
                                checkoutDialog.show(mWeakRefActivity.get().getFragmentManager(), "CheckoutDialog");
                            }
                        } else {
                            if (tempCallback != null) {
                                tempCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001,
                                        "start pay process error, query product sku info result is null or empty."), null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errCode, XDGError error) {
                        if (tempCallback != null) {
                            tempCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001,
                                    error.getMessage()), null);
                        }
                    }
                }));
    }

    /**
     * CN payment with a fixed channel. The type must be "Alipay" or "WeChatPay". A missing app
     * leads to the QR code flow; otherwise the native SDK flow runs through a channel-specific pay
     * task.
     */
    @Override
    public void pay(final String payType, final PayDetailsParams tempParams, final LegacyPaymentCallback<Object> tempCallback) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        // 中文版调这个方法定义的 mode 值必须是 PayType.ALIPAY 或 PayType.WECHAT_PAY
        if (!checkPaymentEnvAvailable(payType, tempParams, tempCallback)) {
            return;
        }
        // The environment check runs first, so in sandbox or cloud any type, including an unknown
        // one, has already been sent to web pay and this line is not reached. Outside those
        // environments an unknown type gets 60030 here.
        if (!"Alipay".equals(payType) && !"WeChatPay".equals(payType)) {
            String errorMsg = "unsupported payType:" + payType + ", please use defined type PayType.ALIPAY or PayType.WECHAT_PAY instead";
            if (tempCallback != null) {
                tempCallback.onPaymentCallback(new LegacyPaymentResult(60030,
                        errorMsg), null);
            }
            XDLogger.e(errorMsg);
            PaymentLogger.getInstance().paymentFailed("-1", errorMsg);
            return;
        }

        // The chosen channel is recorded before branching, so QR and native flows both log it.
        PaymentLogger.getInstance().setPaymentProcessChooseChannel(payType);
        // For example "WeChatPay" on a device without WeChat, outside sandbox and cloud, takes the
        // QR branch.
        if (needScanQRCodePay(payType)) {
            LoadingManager.showLoading(mWeakRefActivity.get());
            // 获取商品信息
            TDSGlobalPaymentComponent.getInstance().queryGameProductSkuInfo(Collections.singletonList(tempParams.getProductId()),
                    EnvHelper.getTargetCountryOrRegion())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetRespObserver<>(new OnNetReqResultListener<List<ProductSkuInfo>>() {
                        @Override
                        public void onSuccess(List<ProductSkuInfo> productSkuInfos) {
                            LoadingManager.dismissLoading();
                            if (productSkuInfos != null && !productSkuInfos.isEmpty()) {
                                ProductSkuInfo targetProduct = productSkuInfos.get(0);
                                // The QR flow gets a channel bean built from the type and purchase
                                // event data whose price is the SKU sale price parsed as a double.
                                CNPaymentComponent.startScanQRCodePaymentProcess(mWeakRefActivity.get(), tempParams,
                                        targetProduct, PayChannelTypeBean.generateByPayType(payType),
                                        new XDGPurchaseEventParametersBean(tempParams.getGameOrderId(), tempParams.getProductId(), StringUtils.toDouble(targetProduct.salePrice), targetProduct.currency, "1"),
                                        tempCallback);
                            } else {
                                if (tempCallback != null) {
                                    tempCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001,
                                            "start pay process error, query product sku info result is null or empty."), null);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errCode, XDGError error) {
                            LoadingManager.dismissLoading();
                            String errMsg = error.getMessage();
                            if (tempCallback != null) {
                                tempCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001,
                                        errMsg), null);
                            }
                        }
                    }));
        } else {
            // Reached when the selected app is installed, so the native SDK of that app can be
            // used.
            AbsPayTask payTask = null;
            // 可以原生微信支付, 初始化微信支付
            if ("WeChatPay".equals(payType)) {
                // Any throwable from the installed check is only logged, and the flow goes on with
                // the WeChat task as if the app were present.
                try {
                    boolean isWeChatInstalled = WXPayApiHelper.Companion.getInstance().isWXAppInstalled(mWeakRefActivity.get());
                    // This re-check uses the WeChat API helper, while needScanQRCodePay used
                    // WeChatUtils.
                    if (!isWeChatInstalled) {
                        // 未安装微信App，后续无法进行支付
                        if (tempCallback != null) {
                            tempCallback.onPaymentCallback(new LegacyPaymentResult(60001,
                                    "WeChat App not installed"), null);
                        }
                        XDLogger.e("check wechat app installed status error: WeChat App not installed");
                        PaymentLogger.getInstance().paymentFailed("-1", "WeChat App not installed");
                        return;
                    }
                } catch (Throwable err) {
                    XDLogger.e("check wechat app installed status error: " + err.getMessage());
                }
                payTask = new WechatPayTaskImpl();
            } else if ("Alipay".equals(payType)) {
                payTask = new AlipayTaskImpl();
            }
            // Copied to a final variable because the anonymous observer below needs it.
            final AbsPayTask finalPayTask = payTask;
            // 获取商品信息
            TDSGlobalPaymentComponent.getInstance().queryGameProductSkuInfo(Collections.singletonList(tempParams.getProductId()),
                    EnvHelper.getTargetCountryOrRegion())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetRespObserver<>(new OnNetReqResultListener<List<ProductSkuInfo>>() {
                        @Override
                        public void onSuccess(List<ProductSkuInfo> productSkuInfos) {
                            if (productSkuInfos != null && !productSkuInfos.isEmpty()) {
                                ProductSkuInfo targetProduct = productSkuInfos.get(0);
                                // The ad purchase event data must be on the task before the native
                                // process starts, so the task can hand it back with a successful
                                // result.
                                finalPayTask.setPurchaseEventParametersBean(new ADPurchaseEventParamsBean(
                                        tempParams.getGameOrderId(), tempParams.getProductId(), StringUtils.toDouble(targetProduct.salePrice), targetProduct.currency, "1", targetProduct.productSkuName, payType));
                                TDSGlobalPaymentComponent.getInstance().startCNNativePayProcess(mWeakRefActivity.get(), finalPayTask, tempParams, targetProduct, tempCallback);
                            } else {
                                if (tempCallback != null) {
                                    tempCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001,
                                            "start pay process error, query product sku info result is null or empty."), null);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errCode, XDGError error) {
                            String errMsg = error.getMessage();
                            if (tempCallback != null) {
                                tempCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001,
                                        errMsg), null);
                            }
                        }
                    }));
        }
    }

    /**
     * Shared pre-check for the pay overloads. It returns false after reporting a failure, or after
     * handing the payment to web pay. It returns true when the caller should continue with the QR
     * or native flow.
     */
    private boolean checkPaymentEnvAvailable(String tempPayType, PayDetailsParams tempParams, LegacyPaymentCallback<Object> tempCallback) {
        String productId = tempParams != null ? tempParams.getProductId() : "";
        // The start event is logged for the product, or for an empty id when params are null,
        // before any check can fail.
        PaymentLogger.getInstance().paymentStart(productId, 2);
        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            if (tempCallback != null) {
                tempCallback.onPaymentCallback(new LegacyPaymentResult(60003,
                        "user is null, please login first!"), null);
            }
            XDLogger.e("user is null, please login first!");
            PaymentLogger.getInstance().paymentFailed("-1", "user is null, please login first!");
            return false;
        }
        if (XDConfigManager.getInstance().getXdConfig() == null) {
            if (tempCallback != null) {
                tempCallback.onPaymentCallback(new LegacyPaymentResult(60001,
                        "XDConfig is null, please check your XDConfig.json file"), null);
            }
            XDLogger.e("XDConfig is null, please check your XDConfig.json file");
            PaymentLogger.getInstance().paymentFailed("-1", "XDConfig is null, please check your XDConfig.json file");
            return false;
        }
        // These overloads serve only the CN region, the reverse of the Google Play entry points,
        // which reject CN.
        if (!XDConfigManager.getInstance().isRegionTypeCN()) {
            if (tempCallback != null) {
                tempCallback.onPaymentCallback(new LegacyPaymentResult(60030,
                        "current regionType is not supported except RegionType.CN"), null);
            }
            XDLogger.e("current regionType is not supported except RegionType.CN");
            PaymentLogger.getInstance().paymentFailed("-1", "current regionType is not supported except RegionType.CN");
            return false;
        }
        if (tempParams == null) {
            if (tempCallback != null) {
                tempCallback.onPaymentCallback(new LegacyPaymentResult(60020,
                        "PayDetailsParams is null, please check"), null);
            }
            XDLogger.e("PayDetailsParams is null, please check");
            PaymentLogger.getInstance().paymentFailed("-1", "PayDetailsParams is null, please check");
            return false;
        }
        String serverId = tempParams.getServerId();
        String roleId = tempParams.getRoleId();
        if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)) {
            if (tempCallback != null) {
                tempCallback.onPaymentCallback(new LegacyPaymentResult(60020,
                        "pay params exception, serverId or roleId is empty."), null);
            }
            PaymentLogger.getInstance().paymentFailed("-1", "serverId or roleId is empty.");
            return false;
        }

        // The order and the inner handler are attached only after every check has passed, so a
        // rejected call leaves the callback's previous state untouched.
        if (tempCallback != null) {
            tempCallback.fillOrderInfo(new LegacyOrderInfo(
                    "", tempParams.getProductId(), tempParams.getRoleId(), tempParams.getServerId(), tempParams.getExt(),
                    3, 1, tempParams.getGameOrderId(), false
            ));
            // The handler is called with every result. It reports an ad purchase event only for
            // code 60000 with an ADPurchaseEventParamsBean as ext, and shows the result screen in
            // all cases.
            tempCallback.setInnerCallBack(new LegacyPaymentCallback.InnerCallback<Object>() {
                @Override
                public void onPaymentCallback(LegacyPaymentResult paymentResult, Object ext) {
                    // 支付成功时上报广告 SDK 的购买事件
                    if (paymentResult != null && paymentResult.code == 60000) {
                        PaymentLogger.getInstance().paymentComplete();
                        if (ext instanceof ADPurchaseEventParamsBean) {
                            ADPurchaseEventParamsBean purchaseEventParamsBean = (ADPurchaseEventParamsBean) ext;
                            try {
                                // The quantity string is parsed to an int and the revenue is cast
                                // to int, which drops the fraction, so 6.99 becomes 6.
                                ADsSdkHelper.logPurchaseEvent(new ADsPurchaseBean("",
                                        purchaseEventParamsBean.getProductName(),
                                        purchaseEventParamsBean.getProductID(),
                                        StringUtils.toInt(purchaseEventParamsBean.getQuantity()),
                                        purchaseEventParamsBean.getPaymentChannel(),
                                        purchaseEventParamsBean.getCurrency(), true, (int) purchaseEventParamsBean.getRevenue()));
                            } catch (Exception e) {
                                // A failure in the ad SDK is logged as a warning only; the result
                                // screen is still shown.
                                XDLogger.w("ADsSdkHelper logPurchaseEvent error: " + e.getMessage());
                            }
                        }
                    }
                    TDSGlobalPaymentComponent.getInstance().showPurchaseResult(mWeakRefActivity.get(), paymentResult, ext);
                }
            });
        }

        // The QR decision is checked before web pay, so a missing app wins even where the native
        // SDK is also unusable.
        if (needScanQRCodePay(tempPayType)) {
            // 扫码支付由调用方继续处理
            return true;
        }

        // 在这里实现网页支付
        if (needUseWebPay(tempPayType)) {
            // Web pay takes over with the same callback, and returning false makes the calling pay
            // method stop instead of starting its own flow.
            payWithWeb(tempParams.getGameOrderId(), tempParams.getProductId(), tempParams.getProductName(),
                    tempParams.getPayAmount(), tempParams.getRoleId(), tempParams.getServerId(),
                    tempParams.getExt(), tempCallback);
            return false;
        }

        return true;
    }

    /**
     * Returns true only outside sandbox and cloud, and only when the selected app is not installed
     * or no type was given. In sandbox and cloud it always returns false.
     */
    private boolean needScanQRCodePay(String tempPayType) {
        // 判断是不是需要用扫码支付
        boolean needScanQrCodePay = false;
        if (!(TapSDKWrapper.INSTANCE.isRunInSandbox() || TapSDKWrapper.INSTANCE.isRunInCloud())) {
            if ("WeChatPay".equals(tempPayType)
                    && !WeChatUtils.isWeChatAppInstalled(mWeakRefActivity.get())) {
                needScanQrCodePay = true;
            }
            if ("Alipay".equals(tempPayType)
                    && !AlipayApiHelper.isAlipayInstalledNative(mWeakRefActivity.get())) {
                needScanQrCodePay = true;
            }
            if (tempPayType == null) {
                needScanQrCodePay = true;
            }
        }
        return needScanQrCodePay;
    }

    /**
     * Sandbox and cloud always use web pay. Elsewhere the result is true only when the selected
     * channel's SDK is not usable. With no type, it is true only when both are unusable; for
     * example, WeChat usable and Alipay not gives !(true || false) = false.
     */
    private boolean needUseWebPay(String tempPayType) {
        // 沙盒或云端环境下始终使用网页支付
        boolean needUseWebPay = true;
        // 判断是不是需要使用wap网页支付
        if (!(TapSDKWrapper.INSTANCE.isRunInSandbox() || TapSDKWrapper.INSTANCE.isRunInCloud())) {
            needUseWebPay = false;
            // Uses the SDK's pay-enabled check rather than the installed check, so an installed
            // app whose SDK is not enabled still falls back to web pay.
            if ("WeChatPay".equals(tempPayType) && !WXPayApiHelper.Companion.getInstance().isWXPayEnable(mWeakRefActivity.get())) {
                needUseWebPay = true;
            }
            if ("Alipay".equals(tempPayType) && !AlipayApiHelper.isAlipayEnable()) {
                needUseWebPay = true;
            }
            if (tempPayType == null) {
                needUseWebPay = !(WXPayApiHelper.Companion.getInstance().isWXPayEnable(mWeakRefActivity.get())
                        || AlipayApiHelper.isAlipayEnable());
            }
        }
        return needUseWebPay;
    }
}
