/*
 * Runs the overseas in-app purchase flow on top of a Google Play billing wrapper and a backend
 * payment service, with a separate path for domestic channel tasks. A purchase starts in
 * startPaymentProcess, which may divert to a web checkout page, creates a server order, offers any
 * unclaimed promotion purchase and then launches Google billing. Billing results come back through
 * purchaseUpdatePublishSubject, and submitOrder then uploads the purchase token before the
 * purchase is consumed. Failed uploads go to dealLegacyOrderPublishSubject and are retried after a
 * delay. The single mutable paymentCallback field belongs to whichever flow started last, and most
 * paths clear it once they have reported a final result.
 */
package com.xd.sdk.payment.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.xd.sdk.common.base.AbstractSubscriber;
import com.xd.sdk.common.base.NetRespObserver;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.callback.Callback;
import com.xd.sdk.common.callback.OnNetReqResultListener;
import com.xd.sdk.common.callback.WebActionCallback;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.LocalCacheManager;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.RxLoadingTransformer;
import com.xd.sdk.common.utils.ToastUtils;
import com.xd.sdk.common.utils.WeChatUtils;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.common.widget.AbstractAlertDialog;
import com.xd.sdk.common.widget.XDCommonDialog;
import com.xd.sdk.core.analytics.EventTrackerManager;
import com.xd.sdk.core.widget.LoadingManager;
import com.xd.sdk.payment.analytics.PaymentLogger;
import com.xd.sdk.payment.api.AbsPayTask;
import com.xd.sdk.payment.api.PayDetailsParams;
import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.constant.Constants;
import com.xd.sdk.payment.data.dto.request.CheckGoogleThirdPartyParams;
import com.xd.sdk.payment.data.dto.request.ThirdPartyExtraParams;
import com.xd.sdk.payment.data.dto.request.ThirdPartyUrlParams;
import com.xd.sdk.payment.data.dto.response.GoogleThirdPartyConfig;
import com.xd.sdk.payment.entities.CheckPayResult;
import com.xd.sdk.payment.entities.GoogleProductDetails;
import com.xd.sdk.payment.entities.GoogleProductWrapper;
import com.xd.sdk.payment.entities.IncompleteTransactionBean;
import com.xd.sdk.payment.entities.InlineWebPayResultInfo;
import com.xd.sdk.payment.entities.LegacyOrder;
import com.xd.sdk.payment.entities.LegacyOrderInfo;
import com.xd.sdk.payment.entities.PayResult;
import com.xd.sdk.payment.entities.ProductSkuInfo;
import com.xd.sdk.payment.entities.PurchaseDetails;
import com.xd.sdk.payment.entities.PurchaseUpdateResult;
import com.xd.sdk.payment.entities.PurchasesResultWrapper;
import com.xd.sdk.payment.entities.RefundDetails;
import com.xd.sdk.payment.entities.RefundDetailsWrapper;
import com.xd.sdk.payment.entities.SubmitOrderResult;
import com.xd.sdk.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.sdk.payment.models.ConsumePurchaseParams;
import com.xd.sdk.payment.models.DealLegacyOrderAction;
import com.xd.sdk.payment.models.PaymentService;
import com.xd.sdk.payment.models.TDSInternalOrderUpdateAction;
import com.xd.sdk.payment.models.TDSOrderUpdateAction;
import com.xd.sdk.payment.models.TDSPurchasePrepareAction;
import com.xd.sdk.payment.models.TDSPurchaseUpdateAction;
import com.xd.sdk.payment.scheme.ThirdPartyPaymentSchemeHandler;
import com.xd.sdk.payment.ui.PromotionExchangeDialog;
import com.xd.sdk.payment.utils.AlipayApiHelper;
import com.xd.sdk.payment.utils.IncompleteTransactionManager;
import com.xd.sdk.payment.utils.PaymentApiManager;
import com.xd.sdk.payment.wallet.GoogleBillingPayImpl;
import com.xd.sdk.payment.wallet.LegacyPaymentResult;
import com.xd.sdk.payment.wallet.PurchaseResultSubscriber;
import com.xd.sdk.taptap.wrapper.TapSDKWrapper;
import com.xd.sdk.web.WebRequest;
import com.xd.sdk.web.bean.WebParams;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

/**
 *
 * 海外支付服务
 * */
public class TDSGlobalPaymentComponent {
    /**
     * Message of the XDGError thrown when lostOrderSupply finds no matching purchased item;
     * onError compares the message against this value to tell that case apart from other failures.
     */
    private final static String NO_PURCHASE = "no purchase";
    /**
     * Weak reference to the activity of the latest payment, so a finished activity can still be
     * collected; it is replaced on every start and is passed into each action published to the
     * outer subject.
     */
    private WeakReference<Activity> currentPayActivityReference;
    /**
     * Callback of the payment currently in flight, shared by every asynchronous branch below;
     * starting a new flow overwrites it, and terminal results usually set it back to null, so
     * readers must expect null.
     */
    private LegacyPaymentCallback<Object> paymentCallback;

    /**
     * Set once by init(); the public entry points check it and report code 60002 or an error
     * stream when it is still false.
     */
    private boolean initialized = false;
    private PaymentService paymentService;
    private GoogleBillingPayImpl googleBillingPay;
    /**
     * Supplied by the caller of init(subject) and may be null, so every publish to it below is
     * guarded; it carries prepare START/END and order-status actions for the outside world.
     */
    private PublishSubject<TDSPurchaseUpdateAction> tdsPurchaseUpdatePublishSubject = null;
    
    /**
     * Purchase tokens of promotion purchases, meaning purchases with an empty Google order id,
     * that have entered submitOrder; checkPromotion skips these so the same promotion is not
     * offered twice while it is being submitted.
     */
    private final Set<String> promotionTokenSet = new HashSet<>();
    /**
     * Used as a concurrent set of purchase tokens (the value is always an empty string) to reject
     * a second non-supply submit of the same token; entries are added in submitOrder and no code
     * in this class removes them.
     */
    private final Map<String, String> processingPurchaseMap = new ConcurrentHashMap<>();
    /**
     * Price of the last product looked up in submitOrder, in major units, which the success event
     * reports as revenue; it stays 0.0 until a lookup has returned a one-time offer.
     */
    private double skuDetailsPrice = 0.0;
    private String skuDetailsCurrency = "USD";

    /**
     * Lazy holder for the singleton: the JVM creates INSTANCE the first time getInstance touches
     * Holder, and class initialization makes that creation happen once even with concurrent
     * callers.
     */
    private static class Holder {
        private static final TDSGlobalPaymentComponent INSTANCE = new TDSGlobalPaymentComponent();
    }

    /**
     * Receives Google billing purchase updates; it is handed to the billing wrapper in
     * getGoogleBillingPayImpl and consumed by listenToPurchaseUpdate.
     */
    private final PublishSubject<PurchaseUpdateResult> purchaseUpdatePublishSubject = PublishSubject.create();
    /**
     * Queue of orders whose token upload failed; listenToLegacyOrder replays each item through
     * submitOrderInternal five seconds after it is published.
     */
    private final PublishSubject<DealLegacyOrderAction> dealLegacyOrderPublishSubject = PublishSubject.create();

    public static TDSGlobalPaymentComponent getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Runs only once: it builds the service and subscribes the two listeners, and later calls
     * return early, so each subject gets a single subscriber from here.
     */
    private void init() {
        if (initialized){
            return;
        }
        initialized = true;
        paymentService = new PaymentService();
        listenToPurchaseUpdate();
        listenToLegacyOrder();
    }

    /**
     * Stores the outer subject before the one-time guard, so calling this again after
     * initialization replaces the subject while the listeners keep running.
     */
    public void init(PublishSubject<TDSPurchaseUpdateAction> tdsPurchaseUpdatePublishSubject){
        this.tdsPurchaseUpdatePublishSubject = tdsPurchaseUpdatePublishSubject;
        init();
    }

    /**
     * Retry path for an order whose token upload failed earlier: it uploads the token again
     * without talking to any payment callback. On success it publishes an internal order update
     * and acknowledges or consumes the purchase; on a negative or failed response it republishes
     * the order, so retries repeat about every five seconds until one upload reports success.
     */
    private void submitOrderInternal(LegacyOrder legacyOrder) {
        final PurchaseDetails purchaseDetails = legacyOrder.purchaseDetails;
        final LegacyOrderInfo orderInfo = legacyOrder.orderInfo;

        XDLogger.i("-------begin submitOrderInternal---------");
        // A null internal order id is sent as an empty string here; the Google order id goes
        // through as it is.
        uploadPayCertificate(
                orderInfo.gameOrderId,
                orderInfo.productId,
                purchaseDetails.purchaseToken,
                orderInfo.orderId ==null?"":orderInfo.orderId,
                purchaseDetails.orderId,
                orderInfo.orderType,
                orderInfo.serverId,
                orderInfo.roleId,
                orderInfo.ext
        ).subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new NetRespObserver<>(new OnNetReqResultListener<SubmitOrderResult>() {
            // Runs on the main thread; a null result and a result with isSuccess false are both
            // treated as business failures and requeued.
            @Override
            public void onSuccess(SubmitOrderResult submitOrderResult) {
                if(submitOrderResult!=null){
                    //上传凭证成功可以消耗
                    if(submitOrderResult.isSuccess){
                        PaymentLogger.getInstance().uploadPurchaseTokenSuccess(orderInfo.productId,orderInfo.orderId,purchaseDetails.orderId);
                        // The internal update action reuses legacyOrder.orderInfo so outside
                        // listeners can match it to the original order.
                        if(tdsPurchaseUpdatePublishSubject!=null){
                            tdsPurchaseUpdatePublishSubject.onNext(new TDSInternalOrderUpdateAction(currentPayActivityReference,legacyOrder.orderInfo));
                        }
                        // Consumption happens only after the server accepted the token, so a
                        // purchase is never consumed without its receipt being stored.
                        getGoogleBillingPayImpl().acknowledgeOrConsumePurchase(
                                new ConsumePurchaseParams(
                                        orderInfo.orderId,
                                        purchaseDetails.orderId,
                                        purchaseDetails.purchaseToken,
                                        purchaseDetails.purchaseState,
                                        purchaseDetails.productId,
                                        purchaseDetails.isAcknowledged
                                )
                        );
                    }
                    else{
                        //上传凭证业务失败 添加到异常订单
                        PaymentLogger.getInstance().uploadPurchaseTokenFailed(orderInfo.productId,orderInfo.orderId,purchaseDetails.orderId,"-1","submitOrderResult isSuccess false");
                        dealLegacyOrderPublishSubject.onNext(new DealLegacyOrderAction(new LegacyOrder(orderInfo, purchaseDetails)));
                    }
                }
                else{//上传凭证 返回的服务 为null
                    //上传凭证业务失败 添加到异常订单
                    PaymentLogger.getInstance().uploadPurchaseTokenFailed(orderInfo.productId,orderInfo.orderId,purchaseDetails.orderId,"-1","submitOrderResult is null");
                    dealLegacyOrderPublishSubject.onNext(new DealLegacyOrderAction(new LegacyOrder(orderInfo, purchaseDetails)));
                }
            }

            // Network or server errors are logged with the error code and detail and then queued
            // for the same delayed retry as business failures.
            @Override
            public void onFailure(int requestTag, XDGError xdgError) {
                PaymentLogger.getInstance().uploadPurchaseTokenFailed(orderInfo.productId,orderInfo.orderId,purchaseDetails.orderId,
                        String.valueOf(xdgError.getCode()),xdgError.getDetailDebugMsg());
                //上报凭证出现网络异常或者后台异常 加入异常订单
                dealLegacyOrderPublishSubject.onNext(new DealLegacyOrderAction(new LegacyOrder(orderInfo,purchaseDetails)));
            }
        }));
    }
    
    /**
     * Recovers a purchase Google already holds for the callback's product, used when billing
     * reports the item as already owned. It looks up owned in-app purchases, picks one in the
     * purchased state for the product, and resubmits it with isSupplyOrder true so the
     * duplicate-token check in submitOrder does not block it.
     */
    public void lostOrderSupply(LegacyPaymentCallback<Object> paymentCallback){
        if(!initialized){
            XDLogger.i("------paycomponent not inited------");
            // Before initialization the given callback gets 60002 straight away and the stored
            // field is cleared.
            paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60002,"支付模块未初始化"),null);
            this.paymentCallback =null;
            return;
        }

        // START is published before the lookup; each exit path below publishes END so the outer
        // loading state is always closed.
        if(tdsPurchaseUpdatePublishSubject!=null){
            tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(currentPayActivityReference, Constants.PurchasePrepareStage.START));
        }
        
        // Read from the parameter, not the field, so this works even when the field was cleared.
        LegacyOrderInfo orderInfo = paymentCallback.originOrderInfo;
        // The loop has no break, so when several purchases match, the last one in the list wins.
        getGoogleBillingPayImpl().queryPurchases(BillingClient.SkuType.INAPP).map(new Function<PurchasesResultWrapper, PurchaseDetails>() {
            @Override
            public PurchaseDetails apply(PurchasesResultWrapper purchasesResultWrapper) throws Exception {
                PurchaseDetails result = null;
                if(purchasesResultWrapper!=null){
                    List<Purchase> purchasesList = purchasesResultWrapper.getPurchasesList();
                    for(int i=0;i<purchasesList.size();i++) {
                        Purchase purchase = purchasesList.get(i);
                        if(purchase!=null){
                            XDLogger.i("checkPromotion productId:"+orderInfo.productId+",state:"+purchase.getPurchaseState()+",orderId:"+purchase.getOrderId()+", purchaseToken:"+purchase.getPurchaseToken());
                            // Only the first product id of each purchase is compared, and pending
                            // or other non-purchased states are ignored.
                            if(purchase.getProducts().get(0).equals(orderInfo.productId)
                                &&purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED){

                                result = new PurchaseDetails.Builder(purchase).build();
                            }
                        }
                    }
                }
                // When nothing matches, END is published here because the error path below would
                // otherwise be the only place to close the prepare stage; onError also publishes
                // END, so listeners may see END twice in this case.
                if (result == null){//error result
                    if(tdsPurchaseUpdatePublishSubject!=null){
                        tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(currentPayActivityReference, Constants.PurchasePrepareStage.END));
                    }
                    throw new XDGError(60040, NO_PURCHASE);
                }
                return result;
            }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new SingleObserver<PurchaseDetails>() {
            @Override
            public void onSuccess(PurchaseDetails purchaseDetails) {
                if(tdsPurchaseUpdatePublishSubject!=null){
                    tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(currentPayActivityReference, Constants.PurchasePrepareStage.END));
                }
                // isSupplyOrder true lets the same token through even if it is already in
                // processingPurchaseMap.
                TDSGlobalPaymentComponent.this.submitOrder(purchaseDetails, paymentCallback,true);
            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            // The NO_PURCHASE error becomes 63002 ("receipt already used"); any other failure,
            // including lookup errors, becomes 60001 with the error message appended.
            @Override
            public void onError(Throwable e) {
                // Matching is by both type and message, so an XDGError with any other message
                // falls into the generic 60001 branch.
                if(e instanceof XDGError && NO_PURCHASE.equals(e.getMessage())){
                    paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(63002,"票据已经使用"),null);
                }
                else{
                    paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001,"提交订单失败: "+e.getMessage()),null);
                }
                TDSGlobalPaymentComponent.this.paymentCallback =null;

                if(tdsPurchaseUpdatePublishSubject!=null){
                    tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(currentPayActivityReference, Constants.PurchasePrepareStage.END));
                }
            }
        });
    }
    
    /**
     * Uploads one Google purchase to the server and, once accepted, reports success and consumes
     * it. The purchase is marked as processing, the product is looked up again to capture price
     * and currency for the success event, and then the token is uploaded. On any upload failure
     * the order is queued for delayed retry through submitOrderInternal and the caller gets 60040.
     */
    public void submitOrder(PurchaseDetails purchaseDetails,LegacyPaymentCallback<Object> paymentCallback,boolean isSupplyOrder){
        XDLogger.i("------start submitOrder------ isSupplyOrder:"+isSupplyOrder);
        if(!initialized){
            XDLogger.i("------pay component not inited------");
            paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60002,"支付模块未初始化"),null);
            return;
        }else{
            XDLogger.i("------pay component inited------");
        }
        LegacyOrderInfo orderInfo = paymentCallback.originOrderInfo;

        XDLogger.i("------ tdsPurchaseUpdatePublishSubject pre ------");
        // A purchase without a Google order id is treated as a promotion purchase and its token is
        // remembered so checkPromotion will not offer it again meanwhile.
        if (TextUtils.isEmpty(purchaseDetails.orderId)) {
            promotionTokenSet.add(purchaseDetails.purchaseToken);
        }

        // A normal submit of a token already being processed is refused with 63002 ("order
        // processing"); a supply submit always proceeds and re-adds the token.
        if(!isSupplyOrder&&processingPurchaseMap.containsKey(purchaseDetails.purchaseToken)){
            if(tdsPurchaseUpdatePublishSubject!=null){
                tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(currentPayActivityReference, Constants.PurchasePrepareStage.END));
            }
            paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(63002,"订单处理中"),null);
            return;
        }else{
            // The PROCESSING update tells outside listeners an order is underway before the
            // network work starts.
            processingPurchaseMap.put(purchaseDetails.purchaseToken,"");
            if(tdsPurchaseUpdatePublishSubject!=null){
                tdsPurchaseUpdatePublishSubject.onNext(new TDSOrderUpdateAction(currentPayActivityReference, purchaseDetails, Constants.OrderStatus.PROCESSING));
            }
        }
        
        XDLogger.i("------start submitOrder internal ------");
        // The field is reassigned here because this method is also entered from lostOrderSupply
        // and the promotion dialog, where the caller's callback must become the active one.
        this.paymentCallback=paymentCallback;
        // The product lookup feeds only skuDetailsPrice and skuDetailsCurrency; if it yields null
        // or no one-time offer, the previous values are kept and the upload still runs.
        getGoogleBillingPayImpl().queryWithProduct(purchaseDetails.productId)
            .flatMapObservable(new Function<GoogleProductDetails, ObservableSource<SubmitOrderResult>>() {
                @Override
                public ObservableSource<SubmitOrderResult> apply(GoogleProductDetails googleProductDetails) throws Exception {
                    if (googleProductDetails != null) {
                        GoogleProductDetails.GoogleOneTimePurchaseOfferDetails offerDetails = googleProductDetails.getGoogleOneTimePurchaseOfferDetails();
                        if (offerDetails != null) {
                            // Micros are turned into major units with two decimals, rounding half
                            // up: 4990000 micros divided by 1000000 gives 4.99, and 1234567 gives
                            // 1.23.
                            skuDetailsPrice = new BigDecimal(offerDetails.getPriceAmountMicros())
                                    .divide(BigDecimal.valueOf(1000000), 2, RoundingMode.HALF_UP)
                                    .doubleValue();
                            skuDetailsCurrency = offerDetails.getPriceCurrencyCode();
                        }
                    }
                    // Unlike submitOrderInternal, a null internal order id is passed through
                    // unchanged here.
                    return uploadPayCertificate(
                            orderInfo.gameOrderId,
                            orderInfo.productId,
                            purchaseDetails.purchaseToken,
                            orderInfo.orderId,
                            purchaseDetails.orderId,
                            orderInfo.orderType,
                            orderInfo.serverId,
                            orderInfo.roleId,
                            orderInfo.ext
                    );
                }
        }).subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new NetRespObserver<>(new OnNetReqResultListener<SubmitOrderResult>() {
            @Override
            public void onSuccess(SubmitOrderResult submitOrderResult) {
                // A null result is handled in the else branch below; both branches end by clearing
                // the active callback.
                if(submitOrderResult!=null){
                    if(submitOrderResult.isSuccess){
                        PaymentLogger.getInstance().uploadPurchaseTokenSuccess(orderInfo.productId,orderInfo.orderId,purchaseDetails.orderId);
                        //上传凭证成功可以消耗
                        int quantity = 1;
                        // Quantity defaults to 1 when there is no underlying Purchase object, and
                        // it is sent as a string in the event bean.
                        if (purchaseDetails.originPurchase != null) {
                            quantity = purchaseDetails.originPurchase.getQuantity();
                        }
                        //通知上抛事件
                        paymentCallback.onPaymentCallbackReal(
                                new LegacyPaymentResult(60000, "上传凭证成功"),
                                new XDGPurchaseEventParametersBean(
                                        orderInfo.gameOrderId,
                                        orderInfo.productId,
                                        skuDetailsPrice,
                                        skuDetailsCurrency,
                                        String.valueOf(quantity)
                                ));
                        // Consumption follows the success callback, so the caller has its result
                        // even if acknowledging or consuming later fails.
                        getGoogleBillingPayImpl().acknowledgeOrConsumePurchase(
                                new ConsumePurchaseParams(
                                        orderInfo.orderId,
                                        purchaseDetails.orderId,
                                        purchaseDetails.purchaseToken,
                                        purchaseDetails.purchaseState,
                                        purchaseDetails.productId,
                                        purchaseDetails.isAcknowledged
                                )
                        );
                    }
                    else{
                        //上传凭证业务失败 添加到异常订单
                        PaymentLogger.getInstance().uploadPurchaseTokenFailed(orderInfo.productId,orderInfo.orderId,purchaseDetails.orderId,"-1","submitOrderResult\'s isSuccess value is false");
                        // On a rejected upload the caller gets 60040, and the order still goes
                        // into the delayed retry queue, so it may be credited later without
                        // another callback.
                        paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60040,"上传凭证失败"),null);
                        dealLegacyOrderPublishSubject.onNext(new DealLegacyOrderAction(new LegacyOrder(orderInfo, purchaseDetails)));
                    }

                    // The promotion token stays in promotionTokenSet on this path; the null-result
                    // and failure paths below remove it.
                    TDSGlobalPaymentComponent.this.paymentCallback =null;
                }
                else{//上传凭证 返回的服务 为null
                    //上传凭证业务失败 添加到异常订单
                    PaymentLogger.getInstance().uploadPurchaseTokenFailed(orderInfo.productId,orderInfo.orderId,purchaseDetails.orderId,"-1","submitOrderResult is null");
                    paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60040,"上传凭证失败"),null);
                    dealLegacyOrderPublishSubject.onNext(new DealLegacyOrderAction(new LegacyOrder(orderInfo, purchaseDetails)));
                    TDSGlobalPaymentComponent.this.paymentCallback =null;
                    // Removing the token lets checkPromotion offer this promotion purchase again
                    // on a later attempt.
                    promotionTokenSet.remove(purchaseDetails.purchaseToken);
                }
            }

            @Override
            public void onFailure(int requestTag, XDGError xdgError) {
                PaymentLogger.getInstance().uploadPurchaseTokenFailed(orderInfo.productId,orderInfo.orderId,purchaseDetails.orderId,
                        String.valueOf(xdgError.getCode()),xdgError.getMessage());
                //上报凭证出现网络异常或者后台异常 加入异常订单
                paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60040,"上传凭证失败"),null);
                dealLegacyOrderPublishSubject.onNext(new DealLegacyOrderAction(new LegacyOrder(orderInfo,purchaseDetails)));
                TDSGlobalPaymentComponent.this.paymentCallback =null;
                promotionTokenSet.remove(purchaseDetails.purchaseToken);
            }
        }));
    }

    /**
     * Looks among owned in-app purchases for a promotion purchase of productId, meaning purchased
     * with no Google order id. The first such purchase decides the result: details built from it
     * if its token is not already being submitted, otherwise empty details. Empty details are
     * returned when nothing qualifies, so the stream succeeds either way unless the lookup itself
     * fails.
     */
    public Single<PurchaseDetails> checkPromotion(String productId){
        return getGoogleBillingPayImpl().queryPurchases(BillingClient.SkuType.INAPP).map(new Function<PurchasesResultWrapper, PurchaseDetails>() {
            @Override
            public PurchaseDetails apply(PurchasesResultWrapper purchasesResultWrapper) throws Exception {
                if(purchasesResultWrapper!=null){
                    List<Purchase> purchasesList = purchasesResultWrapper.getPurchasesList();
                    for(int i=0;i<purchasesList.size();i++) {
                        Purchase purchase = purchasesList.get(i);
                        XDLogger.i("checkPromotion productId:" + productId + ",state:" + purchase.getPurchaseState() + ",orderId:" + purchase.getOrderId());
                        // Unlike lostOrderSupply, there is no null check on each purchase here;
                        // only the first product id is compared.
                        if (purchase.getProducts().get(0).equals(productId)
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && TextUtils.isEmpty(purchase.getOrderId())) {

                            // Returning inside the loop means later matching purchases are never
                            // examined, even when the first one is skipped as already in progress.
                            if (!promotionTokenSet.contains(purchase.getPurchaseToken())){
                                return new PurchaseDetails.Builder(purchase).build();
                            }else{
                                return PurchaseDetails.empty();
                            }
                        }
                    }
                }
                return PurchaseDetails.empty();
            }
        });
    }

    /**
     * Entry point of a Google purchase. It records the activity and callback as the active ones,
     * fetches product details and the billing country, and asks the server whether this product
     * should use a web checkout page. A non-empty page URL opens the web flow; anything else,
     * including a failed check, continues with normal Google billing.
     */
    public void startPaymentProcess(Activity activity, String productId, LegacyPaymentCallback<Object> paymentCallback){
        if(!initialized){
            PaymentLogger.getInstance().paymentFailed("-1","payment module not initialized yet");
            paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60002,"支付模块未初始化"),null);
            return;
        }

        // The old reference is cleared before replacement; it only matters to holders of the old
        // WeakReference, such as earlier actions.
        if (currentPayActivityReference != null) {
            currentPayActivityReference.clear();
        }
        currentPayActivityReference = new WeakReference<>(activity);
        TDSGlobalPaymentComponent.this.paymentCallback=paymentCallback;

        // The incomplete-transaction record is built now but registered only just before Google
        // billing launches, in continueBillingPaymentProcess.
        LegacyOrderInfo originOrderInfo = paymentCallback.originOrderInfo;
        final IncompleteTransactionBean incompleteTransactionBean = new IncompleteTransactionBean(originOrderInfo);

        // 1. 查询支付配置信息: Google 商品 ID，国家代码等
        getGoogleBillingPayImpl().queryWithProduct(productId)
                .flatMap(new Function<GoogleProductDetails, SingleSource<Pair<GoogleProductDetails, String>>>() {
                    @Override
                    public SingleSource<Pair<GoogleProductDetails, String>> apply(GoogleProductDetails googleProductDetails) throws Exception {
                        // A failed country lookup becomes an empty string instead of failing the
                        // chain, so the third-party check still runs without a region.
                        return getGoogleBillingPayImpl()
                                .getBillingConfig()
                                .map(new Function<BillingConfig, String>() {
                                    @Override
                                    public String apply(BillingConfig billingConfig) throws Exception {
                                        return billingConfig.getCountryCode();
                                    }
                                })
                                .onErrorReturnItem("")
                                .map(new Function<String, Pair<GoogleProductDetails, String>>() {
                                    @Override
                                    public Pair<GoogleProductDetails, String> apply(String countryCode) throws Exception {
                                        return new Pair<>(googleProductDetails, countryCode);
                                    }
                                });
        }})
        //2. 检查是否为第三方支付页
        .flatMap(new Function<Pair<GoogleProductDetails, String>, SingleSource<Pair<GoogleProductDetails, GoogleThirdPartyConfig>>>() {
            @Override
            public SingleSource<Pair<GoogleProductDetails, GoogleThirdPartyConfig>> apply(Pair<GoogleProductDetails, String> googleProductDetailsStringPair) throws Exception {
                // If the third-party check fails, the pair carries a null config, which onSuccess
                // treats as "use Google billing"; only a failed product lookup reaches onError.
                return PaymentApiManager.checkGoogleThirdPartyStatus(createCheckGoogleThirdPartyParams(
                    activity,
                    googleProductDetailsStringPair.first,
                    googleProductDetailsStringPair.second
                )).map(new Function<GoogleThirdPartyConfig, Pair<GoogleProductDetails, GoogleThirdPartyConfig>>() {
                    @Override
                    public Pair<GoogleProductDetails, GoogleThirdPartyConfig> apply(GoogleThirdPartyConfig config) throws Exception {
                        return new Pair<>(googleProductDetailsStringPair.first, config);
                    }
                }).onErrorReturnItem(new Pair<>(googleProductDetailsStringPair.first, null));
        }}).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SingleObserver<Pair<GoogleProductDetails, GoogleThirdPartyConfig>>() {
                @Override public void onSubscribe(Disposable d) {}
                @Override
                public void onSuccess(Pair<GoogleProductDetails, GoogleThirdPartyConfig> pair) {
                    GoogleProductDetails productDetails = pair.first;
                    GoogleThirdPartyConfig thirdPartyConfig = pair.second;
                    // Both a missing config and an empty URL fall through to the billing path.
                    if (thirdPartyConfig != null && !TextUtils.isEmpty(thirdPartyConfig.getUrl())) {
                        openGoogleThirdPartyWeb(activity, thirdPartyConfig.getUrl(), productDetails, incompleteTransactionBean);
                    } else {
                        continueBillingPaymentProcess(activity, productId, incompleteTransactionBean, productDetails);
                    }
                }
                @Override
                public void onError(Throwable e) { // error
                    XDLogger.e("startPaymentProcess ---> onError: "+e);
                    // Connection and DNS failures map to 60040 (network); everything else maps to
                    // 60001, each with the exception message appended.
                    if (e instanceof ConnectException ||
                            e instanceof UnknownHostException) {
                        paymentCallback.onPaymentCallbackReal(
                                new LegacyPaymentResult(60040,"启动购买失败:"+e.getMessage()),null);
                    } else {
                        paymentCallback.onPaymentCallbackReal(
                                new LegacyPaymentResult(60001,"启动购买失败:"+e.getMessage()),null);
                    }

                    // END is published with a new weak reference to the same activity, matching
                    // the START sent by the billing path.
                    TDSGlobalPaymentComponent.this.paymentCallback =null;
                    if(tdsPurchaseUpdatePublishSubject!=null){
                        tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(new WeakReference<>(activity), Constants.PurchasePrepareStage.END));
                    }
                }
            });
    }

    /**
     * Second half of the purchase flow: creates the server order with the product's price data,
     * records the trade number, checks for an unclaimed promotion purchase and then either shows
     * the promotion dialog or launches Google billing. It reads this.paymentCallback, so it must
     * run while the flow that set that field is still active and has not cleared it.
     */
    private void continueBillingPaymentProcess(Activity activity,
                                               String productId,
                                               IncompleteTransactionBean incompleteTransactionBean,
                                               GoogleProductDetails googleProductDetails) {

        // Dereferences the shared field directly; if it was cleared, for example by a web-page
        // cancel, this line throws.
        LegacyOrderInfo orderInfo = paymentCallback.originOrderInfo;

        // 3. 创建内部订单
        Single
            .just(googleProductDetails)
                .flatMapObservable(new Function<GoogleProductDetails, ObservableSource<CheckPayResult>>() {
                    @Override
                    public ObservableSource<CheckPayResult> apply(GoogleProductDetails googleProductDetails) throws Exception {
                        // Defaults used when there are no details or no one-time offer: currency
                        // USD, price "0", micros "0".
                        String productCurrency = "USD";
                        String productPriceStr = "0";
                        String productPriceAmountMicroStr = "0";
                        if (googleProductDetails != null) {
                            GoogleProductDetails.GoogleOneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = googleProductDetails.getGoogleOneTimePurchaseOfferDetails();
                            if (oneTimePurchaseOfferDetails != null) {
                                productCurrency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                                productPriceStr = oneTimePurchaseOfferDetails.getFormattedPrice();
                                productPriceAmountMicroStr = String.valueOf(oneTimePurchaseOfferDetails.getPriceAmountMicros());
                            }
                        }
                        // The fixed arguments 2 and 0 fill the payType and orderSource parameters
                        // of createInternalOrder; user id comes from the signed-in user and the
                        // session id from PaymentLogger.
                        return TDSGlobalPaymentComponent
                                .this
                                .createInternalOrder(
                                        orderInfo.roleId,
                                        orderInfo.serverId,
                                        2,
                                        productCurrency,
                                        orderInfo.orderType,
                                        orderInfo.gameOrderId,
                                        0,
                                        orderInfo.productId,
                                        orderInfo.ext,
                                        GlobalUserStore.INSTANCE.getCurrentXDUser().getId(),
                                        orderInfo.orderId,
                                        PaymentLogger.getInstance().getEvent_session_id(),
                                        productPriceStr,
                                        productPriceAmountMicroStr
                                );
                }
        })
        // 4. 检查是否是优惠订单
        .flatMapSingle(new Function<CheckPayResult, SingleSource<PurchaseDetails>>() {
            @Override
            public SingleSource<PurchaseDetails> apply(CheckPayResult checkPayResult) throws Exception {
                if(checkPayResult!=null){
                    // 记录 tradeNo
                    incompleteTransactionBean.setXdTradeNo(checkPayResult.tradeNo);
                    // The order info object is mutated in place, so any other holder of the same
                    // LegacyOrderInfo sees the new orderId.
                    if (paymentCallback.originOrderInfo != null) {
                        paymentCallback.originOrderInfo.orderId = checkPayResult.tradeNo;
                    }
                    PaymentLogger.getInstance().setPaymentProcessTradeNo(checkPayResult.tradeNo);
                    PaymentLogger.getInstance().orderCreateSuccess();
                    return checkPromotion(productId);
                //3.2 失败提示
                } else{
                    PaymentLogger.getInstance().orderCreateFailed(
                            "-1",
                            "error create internal order, checkPayResult is null");
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new DisposableObserver<PurchaseDetails>() {
            @Override
            protected void onStart() {
                XDLogger.i("startPaymentProcess ---> onStart");
                super.onStart();
                // onStart runs on subscription, so START is published before the order request is
                // made.
                if(tdsPurchaseUpdatePublishSubject!=null){
                    tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(new WeakReference<>(activity), Constants.PurchasePrepareStage.START));
                }
            }
            @Override
            public void onNext(PurchaseDetails purchaseDetails) {
                XDLogger.i("startPaymentProcess ---> onNext "+purchaseDetails);
                // 4.1 检测是否存在优惠订单
                if (purchaseDetails != null && purchaseDetails.originPurchase != null) {
                    // Details that carry an original Purchase mean a promotion purchase is
                    // waiting; the user is asked to claim it instead of paying again.
                    showPromotionExchangeDialog(activity, purchaseDetails);
                } else {
                    // 4.2 发起 Google 支付
                    IncompleteTransactionManager.getInstance().addTransaction(incompleteTransactionBean);
                    // The record is attached to the active callback so the cancel and failure
                    // paths in listenToPurchaseUpdate can remove it again.
                    if (TDSGlobalPaymentComponent.this.paymentCallback != null) {
                        TDSGlobalPaymentComponent.this.paymentCallback.currentIncompleteTransactionBean = incompleteTransactionBean;
                    }
                    startGooglePay(activity, productId);
                }
            }
            @Override
            public void onError(Throwable e) { // error
                XDLogger.e("startPaymentProcess ---> onError: "+e);
                // Same code mapping as startPaymentProcess; it calls through the field, which must
                // still hold the active callback.
                if (e instanceof ConnectException ||
                        e instanceof UnknownHostException) {
                    TDSGlobalPaymentComponent.this.paymentCallback.onPaymentCallbackReal(
                            new LegacyPaymentResult(60040,"启动购买失败:"+e.getMessage()),null);
                } else {
                    TDSGlobalPaymentComponent.this.paymentCallback.onPaymentCallbackReal(
                            new LegacyPaymentResult(60001,"启动购买失败:"+e.getMessage()),null);
                }

                TDSGlobalPaymentComponent.this.paymentCallback =null;
                if(tdsPurchaseUpdatePublishSubject!=null){
                    tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(new WeakReference<>(activity), Constants.PurchasePrepareStage.END));
                }
            }

            @Override
            public void onComplete() { // complete
                XDLogger.i("startPaymentProcess ---> onComplete");
            }
        });
    }

    /**
     *
     * @param productIds 支付商品ID
     */
    public Single<List<GoogleProductDetails>> queryWithProducts(List<String> productIds){
        // Before init the Single errors with a RuntimeException instead of touching the billing
        // client.
        if(!initialized){
            return Single.error(new RuntimeException("支付模块未初始化"));
        }

        // filter turns the Single into a Maybe, so a null wrapper completes it empty, and RxJava
        // then signals NoSuchElementException from flatMapSingle instead of emitting an empty
        // list.
        return getGoogleBillingPayImpl().queryWithProducts(productIds)
                .filter(new Predicate<GoogleProductWrapper>() {
                    @Override
                    public boolean test(GoogleProductWrapper wrapper) throws Exception {
                        return wrapper != null;
                    }
                })
                .flatMapSingle(new Function<GoogleProductWrapper, SingleSource<List<GoogleProductDetails>>>() {
                    @Override
                    public SingleSource<List<GoogleProductDetails>> apply(GoogleProductWrapper wrapper) throws Exception {
                        // Both wrapper kinds are converted item by item into GoogleProductDetails,
                        // preserving list order.
                        if (wrapper instanceof GoogleProductWrapper.ProductDetailsWrapper) {
                            List<ProductDetails> detailsList = ((GoogleProductWrapper.ProductDetailsWrapper) wrapper).getList();
                            return Observable.fromIterable(detailsList)
                                    .map(new Function<ProductDetails, GoogleProductDetails>() {
                                        @Override
                                        public GoogleProductDetails apply(ProductDetails productDetails) throws Exception {
                                            return GoogleProductDetails.newBuilder(productDetails).build();
                                        }
                                    }).toList();
                        } else if (wrapper instanceof GoogleProductWrapper.SkuDetailsWrapper) {
                            List<SkuDetails> detailsList = ((GoogleProductWrapper.SkuDetailsWrapper) wrapper).getList();
                            return Observable.fromIterable(detailsList)
                                    .map(new Function<SkuDetails, GoogleProductDetails>() {
                                        @Override
                                        public GoogleProductDetails apply(SkuDetails skuDetails) throws Exception {
                                            return GoogleProductDetails.newBuilder(skuDetails).build();
                                        }
                                    }).toList();
                        }
                        // Any other wrapper subtype becomes an XDGError with code 60001 naming the
                        // wrapper.
                        return Single.error(new XDGError(
                                60001,
                                "queryWithProducts error, return unknown type: "+ wrapper.toString())
                        );
                    }
                });
    }

    /**
     * Loads the refund list from the server and fills a display price into each entry. For entries
     * whose platform is 2 (Google, per the inline comment) it looks up Google product prices;
     * every entry found there gets that localized price, and every other entry gets currency, "$"
     * and refund amount joined. Entries are updated in place and returned in a new wrapper.
     */
    public Observable<RefundDetailsWrapper> fetchRefundList() {
        if(!initialized){
            return Observable.error(new RuntimeException("支付模块未初始化"));
        }
        return getPaymentService().fetchRefundList()
                .flatMap(new Function<RefundDetailsWrapper, ObservableSource<? extends RefundDetailsWrapper>>() {
                    @Override
                    public ObservableSource<? extends RefundDetailsWrapper> apply(RefundDetailsWrapper wrapper) throws Exception {

                        // Uses the server wrapper's own list object, so the price fields are set
                        // on the same RefundDetails instances.
                        List<RefundDetails> refundDetailsList = wrapper.refundDetailsList;

                        List<String> queryList = new ArrayList<>();
                        for(int i=0; i<refundDetailsList.size(); i++) {
                            // Duplicate product ids are kept in the query list as they are; other
                            // platforms are left out of the query and fall back to the formatted
                            // amount later.
                            if (refundDetailsList.get(i).platform == 2) { // 只有google的才需要查询
                                queryList.add(refundDetailsList.get(i).productId);
                            }
                        }

                        // A failed Google lookup does not fail the refund list: it resumes with an
                        // empty price map, so every entry uses the fallback string.
                        return TDSGlobalPaymentComponent.this.getGoogleBillingPayImpl()
                                .queryWithProducts(queryList)
                                .flatMapObservable(new Function<GoogleProductWrapper, ObservableSource<? extends RefundDetailsWrapper>>() {
                                    @Override
                                    public ObservableSource<? extends RefundDetailsWrapper> apply(GoogleProductWrapper wrapper) throws Exception {

                                        // Keyed by product id; a repeated id simply overwrites
                                        // with the same kind of value.
                                        Map<String, String> skuPriceMap = new HashMap<>();

                                        if (wrapper instanceof GoogleProductWrapper.ProductDetailsWrapper) {
                                            List<ProductDetails> detailsList = ((GoogleProductWrapper.ProductDetailsWrapper)wrapper).getList();
                                            // A product without a one-time offer is priced as the
                                            // string "0".
                                            for (ProductDetails skuDetails : detailsList) {
                                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails();
                                                if (oneTimePurchaseOfferDetails != null) {
                                                    skuPriceMap.put(skuDetails.getProductId(), oneTimePurchaseOfferDetails.getFormattedPrice());
                                                } else {
                                                    skuPriceMap.put(skuDetails.getProductId(), "0");
                                                }
                                            }
                                        } else if (wrapper instanceof GoogleProductWrapper.SkuDetailsWrapper) {
                                            List<SkuDetails> detailsList = ((GoogleProductWrapper.SkuDetailsWrapper)wrapper).getList();
                                            for (SkuDetails skuDetails : detailsList) {
                                                skuPriceMap.put(skuDetails.getSku(), skuDetails.getPrice());
                                            }
                                        }

                                        return Observable.just(
                                                new RefundDetailsWrapper(refundDetailsList, skuPriceMap)
                                        );
                                    }
                        }).onErrorResumeNext(new Function<Throwable, ObservableSource<? extends RefundDetailsWrapper>>() {
                            @Override
                            public ObservableSource<? extends RefundDetailsWrapper> apply(Throwable throwable) throws Exception {
                                return Observable.just(
                                        new RefundDetailsWrapper(refundDetailsList, new HashMap<>())
                                );
                            }
                        });
                    }})
                .map(new Function<RefundDetailsWrapper, RefundDetailsWrapper>() {
                    @Override
                    public RefundDetailsWrapper apply(RefundDetailsWrapper wrapper) throws Exception {
                        List<RefundDetails> refundDetailsList = wrapper.refundDetailsList;
                        Map<String, String> skuPriceMap = wrapper.skuPriceMap;

                        // Example: an entry with currency "USD" and refundAmount 9.99 that is
                        // missing from the map gets the price "USD$9.99".
                        for (int i=0; i<refundDetailsList.size(); i++) {
                            RefundDetails refundDetails = refundDetailsList.get(i);
                            if (skuPriceMap.containsKey(refundDetails.productId)) {
                                refundDetails.price = skuPriceMap.get(refundDetails.productId);
                            } else {
                                refundDetails.price = refundDetails.currency + "$" + refundDetails.refundAmount;
                            }
                        }

                        return new RefundDetailsWrapper(refundDetailsList, skuPriceMap);
                    }
                });
    }

    /**
     * Defaults to in-app purchases.
     */
    public Observable<List<PurchaseDetails>> queryAllPurchase() {
        return queryAllPurchase(BillingClient.SkuType.INAPP);
    }

    /**
     * Lists owned purchases of one type as PurchaseDetails; it errors when not initialized or when
     * billing returns a non-OK code, carrying billing's debug message.
     */
    public Observable<List<PurchaseDetails>> queryAllPurchase(String skuType) {
        if(!initialized){
            return Observable.error(new RuntimeException("支付模块未初始化"));
        }
        // Any value other than INAPP is treated as a subscription, so "foo" queries SUBS; skuType
        // must not be null.
        if (!skuType.equals(BillingClient.SkuType.INAPP)) {
            skuType = BillingClient.SkuType.SUBS;
        } else {
            skuType = BillingClient.SkuType.INAPP;
        }

        return getGoogleBillingPayImpl().queryPurchases(skuType)
                .flatMapObservable(new Function<PurchasesResultWrapper, ObservableSource<? extends List<PurchaseDetails>>>() {
                    @Override
                    public ObservableSource<? extends List<PurchaseDetails>> apply(PurchasesResultWrapper result) {
                        // The response code is checked before the list is read, so a failed query
                        // never yields a partial list.
                        if (result.getBillingResult().getResponseCode() != BillingResponseCode.OK) {
                            throw new RuntimeException(result.getBillingResult().getDebugMessage());
                        }

                        List<PurchaseDetails> orderList = new ArrayList<>();
                        for(Purchase purchase : result.getPurchasesList()) {
                            orderList.add(new PurchaseDetails.Builder(purchase).build());
                        }
                        return Observable.just(orderList);
                    }
                });
    }

    /**
     * Creates a server order through PaymentService and logs the attempt; failures are logged with
     * their code and passed on unchanged.
     */
    public Observable<CheckPayResult> createInternalOrder(String roleId, String serverId, int payType, String currency, int orderType, String gameOrderId, int orderSource, String productId, String ext, String userId, String orderID, String appsFlyerId, String price, String priceMicro){
        PaymentLogger.getInstance().createOrder();
        return getPaymentService().createInternalOrder(roleId, serverId, payType, currency, orderType, gameOrderId, orderSource, productId, ext, userId, orderID, appsFlyerId, price, priceMicro)
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends CheckPayResult>>() {
                    @Override
                    public ObservableSource<? extends CheckPayResult> apply(Throwable throwable) throws Exception {
                        XDLogger.e("createInternalOrder error: " + throwable.getMessage());
                        // XDGError keeps its own code and detail in the log; any other throwable
                        // is logged with code "-1" and its message.
                        if (throwable instanceof XDGError) {
                            XDGError e = (XDGError) throwable;
                            PaymentLogger.getInstance().orderCreateFailed(Integer.toString(e.getCode()), e.getDetailDebugMsg());
                        } else {
                            PaymentLogger.getInstance().orderCreateFailed("-1", throwable.getMessage());
                        }
                        return Observable.error(throwable);
                    }
                });

    }
    /**
     * Shows the promotion claim dialog. Cancel reports 60010 and leaves the active callback set;
     * confirm marks the order as a promotion and submits the promotion purchase through
     * submitOrder as a normal, non-supply submit.
     */
    private void showPromotionExchangeDialog(Activity activity, PurchaseDetails purchaseDetails) {
        try {
            PromotionExchangeDialog dialog = PromotionExchangeDialog.newInstance(
                    Res.getStringValue(activity, "tds_promotion_exchange_title"),
                    Res.getStringValue(activity, "tds_promotion_exchange_desc"),
                    Res.getStringValue(activity, "tds_cancel_claim"),
                    Res.getStringValue(activity, "tds_button_confirm"),
                    new AbstractAlertDialog.AlertClickCallback() {
                        @Override
                        public void onLeftClick() {
                            // Reads the shared field at click time, which may by then belong to a
                            // newer flow or be null.
                            TDSGlobalPaymentComponent.this
                                    .paymentCallback
                                    .onPaymentCallbackReal(
                                            new LegacyPaymentResult(60010,"用户取消"),null);
                        }

                        @Override
                        public void onRightClick() {
                            // The promotion flag is set on the shared order info before the
                            // submit, so the upload carries it.
                            LegacyOrderInfo orderInfo = TDSGlobalPaymentComponent.this.paymentCallback.originOrderInfo;
                            if (orderInfo != null) orderInfo.promotion = true;
                            TDSGlobalPaymentComponent.getInstance().submitOrder(purchaseDetails, TDSGlobalPaymentComponent.this.paymentCallback, false);
                        }

                        @Override
                        public void onCloseClick() {
                            // Ignore
                        }
                    });
            dialog.show(activity.getFragmentManager(), PromotionExchangeDialog.TAG);
        } catch (Exception e) {
            // If building or showing the dialog throws, only the loading indicator is dismissed
            // and the error logged; no result is sent to the callback.
            LoadingManager.dismissLoading();
            XDLogger.e(e.getMessage());
        }
    }

    /**
     * Opens the server-supplied checkout page and reacts to its action data. continuePay true
     * falls back to Google billing for the same product and incomplete record; state "success"
     * reports 60000; any other data, including null, reports 60010 and clears the active callback.
     */
    private void openGoogleThirdPartyWeb(Activity activity,
                                         String url,
                                         GoogleProductDetails googleProductDetails,
                                         IncompleteTransactionBean incompleteTransactionBean) {
        WebParams params = WebParams.newBuilder()
                .activity(activity)
                .url(url)
                .build();
        WebRequest.INSTANCE.openWebPage(params, new WebActionCallback() {
            @Override
            public void onAction(int actionCode, Map<String, ?> data) {
                // Boolean.TRUE.equals needs a real Boolean true; the string "true" does not count.
                if (data != null && Boolean.TRUE.equals(data.get("continuePay"))) {
                    continueBillingPaymentProcess(
                            activity,
                            googleProductDetails.getProductId(),
                            incompleteTransactionBean,
                            googleProductDetails
                    );
                } else if (data != null && "success".equals(data.get("state"))) {
                    // Success reports 60000 with no purchase event data and does not clear
                    // paymentCallback.
                    XDLogger.i("on Google third-party pay success");
                    if (paymentCallback != null) {
                        paymentCallback.onPaymentCallbackReal(
                                new LegacyPaymentResult(60000, "支付成功"),
                                null
                        );
                    }
                } else {
                    // Missing data and unknown states are all treated as a user cancel.
                    XDLogger.i("on Google third-party pay cancel.");
                    if (paymentCallback != null) {
                        paymentCallback.onPaymentCallbackReal(
                                new LegacyPaymentResult(60010, "用户取消"),
                                null
                        );
                        paymentCallback = null;
                    }
                }
            }
        });
    }

    /**
     * Builds the request for the third-party check from the active callback's order info and the
     * product's one-time offer. Null order fields become empty strings, and with no offer the
     * currency is empty and the amount 0. region is the billing country code, which is empty when
     * that lookup failed.
     */
    private CheckGoogleThirdPartyParams createCheckGoogleThirdPartyParams(
            Activity activity,
            GoogleProductDetails googleProductDetails,
            String region
    ) {
        String gameOrderId = "";
        String gameUserInfo = "";
        String roleId = "";
        String serverId = "";
        // The callback may already be cleared; in that case all four order fields stay empty.
        if (paymentCallback != null && paymentCallback.originOrderInfo != null) {
            LegacyOrderInfo orderInfo = paymentCallback.originOrderInfo;
            if (orderInfo.gameOrderId != null) {
                gameOrderId = orderInfo.gameOrderId;
            }
            if (orderInfo.ext != null) {
                gameUserInfo = orderInfo.ext;
            }
            if (orderInfo.roleId != null) {
                roleId = orderInfo.roleId;
            }
            if (orderInfo.serverId != null) {
                serverId = orderInfo.serverId;
            }
        }

        // Both the top-level request and the extra params carry product id; the micros amount goes
        // only into the extra params.
        String currency = "";
        long priceAmountMicros = 0;
        GoogleProductDetails.GoogleOneTimePurchaseOfferDetails oneTimePurchaseOfferDetails
                = googleProductDetails.getGoogleOneTimePurchaseOfferDetails();
        if (oneTimePurchaseOfferDetails != null) {
            currency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
        }

        ThirdPartyUrlParams urlParams = createThirdPartyUrlParams(activity, gameOrderId, gameUserInfo);
        ThirdPartyExtraParams extraParams = new ThirdPartyExtraParams(googleProductDetails.getProductId(), priceAmountMicros);
        return new CheckGoogleThirdPartyParams(region, currency, googleProductDetails.getProductId(), roleId, serverId, urlParams, extraParams);
    }

    /**
     * Collects the values the checkout page needs: app id (empty when no config), target region
     * (null instead of empty), UI language, environment, payment session id and a custom-scheme
     * return URI.
     */
    private static ThirdPartyUrlParams createThirdPartyUrlParams(Activity activity, String gameOrderId, String gameUserInfo) {
        String appId = XDConfigManager.getInstance().getXdConfig() != null &&
                XDConfigManager.getInstance().getXdConfig().appId != null
                ? XDConfigManager.getInstance().getXdConfig().appId
                        : "";
        // An empty region is turned into null, so it is sent as absent instead of as an empty
        // string.
        String location = EnvHelper.getTargetCountryOrRegion();
        if (TextUtils.isEmpty(location)) {
            location = null;
        }
        // 语言信息
        String language = Res.INSTANCE.getLang();
        // 环境信息
        String env = getThirdPartyEnv();
        // 支付SessionId
        String sessionId = PaymentLogger.getInstance().getEvent_session_id();

        // Beside the fixed "7.3.3" and "Android" strings, the WeChat flag is sent as "1" when the
        // WeChat app is installed and "0" otherwise.
        return new ThirdPartyUrlParams(
                gameOrderId,
                gameUserInfo,
                location,
                appId,
                language,
                sessionId,
                "7.3.3",
                "Android",
                WeChatUtils.isWeChatAppInstalled(activity) ? "1" : "0",
                ThirdPartyPaymentSchemeHandler.Companion.buildSchemeUri(),
                env
        );
    }

    /**
     * For the CN region the environment is "cloud" when running in cloud, else "sandbox" when in
     * sandbox, else "local"; the cloud check wins if both are true. Any other region always gets
     * "android_third".
     */
    private static String getThirdPartyEnv() {
        String env;
        boolean isCN = XDConfigManager.getInstance().isRegionTypeCN();
        if (isCN) {
            if (TapSDKWrapper.INSTANCE.isRunInCloud()) {
                env = "cloud";
            } else if (TapSDKWrapper.INSTANCE.isRunInSandbox()) {
                env = "sandbox";
            } else {
                env = "local";
            }
        } else {
            env = "android_third";
        }
        return env;
    }

    /**
     * Launches the Google purchase sheet. Only launch problems are handled here; the actual
     * purchase outcome arrives later through purchaseUpdatePublishSubject in
     * listenToPurchaseUpdate.
     */
    private void startGooglePay(Activity activity, String productId) {
        getGoogleBillingPayImpl().startPayWithProduct(activity, productId, "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<PayResult>() {
                    @Override
                    public void onSuccess(PayResult payResult) {
                        XDLogger.i("pay with product start");
                        // A non-OK launch maps SERVICE_UNAVAILABLE to 60040, ITEM_ALREADY_OWNED to
                        // 63002 and anything else to 60001, always with the same message, then
                        // clears the active callback.
                        if (payResult.billingResult.getResponseCode() != BillingResponseCode.OK) {
                            XDLogger.i("pay with product error");

                            int code;
                            if (payResult.billingResult.getResponseCode() == BillingResponseCode.SERVICE_UNAVAILABLE) {
                                XDLogger.i("pay with product SERVICE_UNAVAILABLE");
                                code = 60040;
                            } else if (payResult.billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                                code = 63002;
                            } else {
                                code = 60001;
                            }
                            paymentCallback.onPaymentCallbackReal(
                                    new LegacyPaymentResult(code,"启动购买失败:未知错误"),null);

                            TDSGlobalPaymentComponent.this.paymentCallback =null;
                        }else {
                            // OK only means the sheet opened, so just the page-call event is
                            // logged and the callback is kept for the purchase update.
                            PaymentLogger.getInstance().callPaymentPage();
                        }
                    }
                    @Override
                    public void onError(Throwable throwable) { // error
                        // Thrown errors use the same network/other split as the other entry
                        // points.
                        if (throwable instanceof ConnectException ||
                                throwable instanceof UnknownHostException) {
                            paymentCallback.onPaymentCallbackReal(
                                    new LegacyPaymentResult(60040,"启动购买失败:"+throwable.getMessage()),null);
                        } else {
                            paymentCallback.onPaymentCallbackReal(
                                    new LegacyPaymentResult(60001,"启动购买失败:"+throwable.getMessage()),null);
                        }

                        TDSGlobalPaymentComponent.this.paymentCallback =null;
                    }
                });
    }

    /**
     * Sends a purchase token with its game and order identifiers to PaymentService, logging the
     * upload first; fixed values 2 and 0 are passed in the service's second and fourth parameter
     * positions.
     */
    public Observable<SubmitOrderResult> uploadPayCertificate(
            String gameOrderId,
            String productId,
            String purchaseToken,
            String orderId,
            String purchaseOrderId,
            int orderType,
            String serverId,
            String roleId,
            String ext
    ) {
        PaymentLogger.getInstance().uploadPurchaseToken(productId,orderId,purchaseOrderId);
        return getPaymentService().uploadPayCertificate(
                2,
                gameOrderId,
                0,
                productId,
                purchaseToken,
                orderId,
                purchaseOrderId,
                orderType,
                serverId,
                roleId,
                ext
        );
    }

    /**
     * Passes straight through to PaymentService without the logging or error mapping that
     * createInternalOrder adds.
     */
    public Observable<CheckPayResult> createInlinePayOrder(String roleId,
                                                           String serverId,
                                                           int payType,
                                                           String currency,
                                                           int orderType,
                                                           String gameOrderId,
                                                           int orderSource,
                                                           String productId,
                                                           String ext,
                                                           String userId,
                                                           String orderID,
                                                           String appsFlyerId,
                                                           String price,
                                                           String priceMicro) {
        return getPaymentService().createInlinePayOrder(roleId, serverId, payType, currency, orderType, gameOrderId, orderSource, productId, ext, userId, orderID, appsFlyerId, price, priceMicro);
    }

    /**
     * Direct service query for one order's status.
     */
    public Observable<InlineWebPayResultInfo> queryOrderStatus(String orderId){
        return getPaymentService().queryOrderStatus(orderId);
    }

    /**
     * Joins product ids with commas for the service, e.g. ["a","b","c"] becomes "a,b,c"; a null or
     * empty list sends an empty string.
     */
    public Observable<List<ProductSkuInfo>> queryGameProductSkuInfo(List<String> productIds, String extCurrency){
        String productStr = "";
        // The separator is skipped after the last element, so no trailing comma is produced.
        if (productIds != null && productIds.size() > 0) {
            StringBuffer bf = new StringBuffer();
            for (int i = 0; i < productIds.size(); i++) {
                bf.append(productIds.get(i));
                if (i != productIds.size() - 1) {
                    bf.append(",");
                }
            }
            productStr = bf.toString();
        }


        return getPaymentService().queryGameProductSkuInfo(productStr, extCurrency);
    }

    //检查不完整的交易
    public void checkIncompleteTransaction4Upload() {
        IncompleteTransactionManager.getInstance().checkIncompleteTransaction4Upload();
    }

    /**
     * Acknowledges or consumes a purchase outside the interactive flow, using the first product id
     * of the purchase and the given trade number.
     */
    public void consumeGooglePurchaseInBackground(String tradeNo, Purchase purchase) {
        try {
            // Any exception here is swallowed and logged as a warning, so a caller never sees a
            // consume failure.
            getGoogleBillingPayImpl().acknowledgeOrConsumePurchase(new ConsumePurchaseParams(
                    tradeNo,
                    purchase.getOrderId(),
                    purchase.getPurchaseToken(),
                    purchase.getPurchaseState(),
                    purchase.getProducts().get(0),
                    purchase.isAcknowledged()
            ));
        } catch (Exception e) {
            XDLogger.w("IncompleteTransactionManager consumeGooglePurchaseInBackground error: " + e.getMessage());
        }

    }

    /**
     * Handles every billing purchase update on the main thread. A success for the active
     * callback's product goes to submitOrder; a success without a matching purchase or active
     * order reports 60001. A cancel or a failure drops the incomplete record, reports a result and
     * clears the callback, except that an already-owned item is recovered through lostOrderSupply.
     */
    private void listenToPurchaseUpdate(){

        purchaseUpdatePublishSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PurchaseResultSubscriber(new Callback<PurchaseUpdateResult>() {
            @Override
            public void onCallback(PurchaseUpdateResult result, XDGError e) {
                XDLogger.i("---- listenToPurchaseUpdate ----");

                // The bank trade number is logged for any result that carries a purchase,
                // including cancels and failures.
                Purchase purchase = result.getPurchases();
                if (purchase != null) {
                    PaymentLogger.getInstance().setPaymentProcessBankTradeNo(purchase.getOrderId());
                }

                if(result instanceof PurchaseUpdateResult.Success){
                    PaymentLogger.getInstance().receivePurchaseToken();
                    // The product check compares only the first product of the purchase with the
                    // order's product id; a purchase for another product is not submitted.
                    if(purchase!=null&&paymentCallback !=null
                    &&paymentCallback.originOrderInfo !=null
                    && paymentCallback.originOrderInfo.productId.equals(purchase.getProducts().get(0))){
                        if(EnvHelper.isLogDebuggable()){
                            XDLogger.d("update action --> purchase: "+ purchase);
                        }
                        submitOrder(new PurchaseDetails.Builder(purchase).build(), paymentCallback,false);
                    } //提交订单
                    else{   //其它错误
                        // On this mismatch branch the callback gets 60001 but is not cleared.
                        XDLogger.e("other error, purchase="+(purchase==null?"null":purchase.toString())
                                +", originOrderInfo="+(paymentCallback !=null&&paymentCallback.originOrderInfo !=null?paymentCallback.originOrderInfo.toString():"null"));
                        if(paymentCallback !=null){
                            paymentCallback.onPaymentCallbackReal(
                                    new LegacyPaymentResult(60001,"其它错误"),null);
                        }
                        else{
                            paymentCallbackNullTips();
                        }

                    }
                }//逻辑成功 提交订单数据

                else if(result instanceof PurchaseUpdateResult.Canceled){
                    XDLogger.i("listenToPurchaseUpdate BillingResponseCode.USER_CANCELED");
                    // The incomplete record is removed because a cancelled purchase has nothing
                    // left to upload.
                    if(paymentCallback !=null){
                        // remove cancel transaction
                        IncompleteTransactionManager.getInstance().removeTransaction(paymentCallback.currentIncompleteTransactionBean);
                        paymentCallback.onPaymentCallbackReal(
                                new LegacyPaymentResult(60010,"用户取消"),null);
                        paymentCallback =null;
                    }
                    else{
                        paymentCallbackNullTips();
                    }
                }//取消

                else if(result instanceof PurchaseUpdateResult.Failed){
                    int code = result.getRespCode();
                    // An already-owned item usually means an earlier purchase was never consumed,
                    // so it is recovered and resubmitted instead of being reported as a failure.
                    if (code == BillingResponseCode.ITEM_ALREADY_OWNED) {
                        XDLogger.i("listenToPurchaseUpdate BillingResponseCode.ITEM_ALREADY_OWNED");
                        // Passes the field as it stands; lostOrderSupply reads originOrderInfo
                        // from it without a null check.
                        lostOrderSupply(paymentCallback);
                    } else {
                        if (paymentCallback != null) {
                            // remove failed transaction
                            IncompleteTransactionManager.getInstance().removeTransaction(paymentCallback.currentIncompleteTransactionBean);
                            // SERVICE_UNAVAILABLE is reported as a network error (60040); every
                            // other code is 60001 with the billing code and debug message
                            // included.
                            if (code == BillingResponseCode.SERVICE_UNAVAILABLE) {
                                paymentCallback.onPaymentCallbackReal(
                                        new LegacyPaymentResult(60040,"网络错误"),null);
                            } else {
                                    paymentCallback.onPaymentCallbackReal(
                                            new LegacyPaymentResult(60001,"其它错误, origin response code: " + code + ", debug message: " + ((PurchaseUpdateResult.Failed) result).getDebugMsg()),null);
                            }
                            paymentCallback =null;
                        } else {
                            paymentCallbackNullTips();
                        }

                        XDLogger.i("listenToPurchaseUpdate BillingResponseCode Other Error code: " + code + ", debug message: " + ((PurchaseUpdateResult.Failed) result).getDebugMsg());
                    }
                }//失败

                else{
                    // Reached for any other result subtype, which is only logged with no callback.
                    XDLogger.e("onPurchaseUpdate error: "+(e == null ? "unknown error" : e.getDetailDebugMsg()));
                }

            }
        }));
    }

    //订阅延迟 5s
    private void listenToLegacyOrder(){

        // delay shifts each queued order five seconds later on a computation scheduler before it
        // is handled on the main thread, which spaces out repeated retries from
        // submitOrderInternal.
        dealLegacyOrderPublishSubject
                .delay(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<>(new Callback<DealLegacyOrderAction>() {
            @Override
            public void onCallback(DealLegacyOrderAction action, XDGError e) {
                // A null action only logs the error carried by the subscriber.
                if(action!=null){
                    submitOrderInternal(action.legacyOrder);
                }
                else{
                    XDLogger.e("lisenToLegacyOrder error:"+(e == null ? "unknown error" : e.getDetailDebugMsg()));
                }
            }
        }));
    }

    /**
     * Logs when a billing result arrives with no active callback to report to.
     */
    private void paymentCallbackNullTips(){
        XDLogger.w("payment process callback has null value, can't callback result.");
    }

    /**
     * Runs a domestic channel payment: it creates a server order in CNY with the channel's pay
     * type and the product's sale price, then hands the returned pay URL to the pay task. It
     * records the activity reference but passes the callback parameter along instead of storing it
     * in the shared field.
     */
    public void startCNNativePayProcess(final Activity activity, AbsPayTask payTask, PayDetailsParams payParams, ProductSkuInfo productSkuInfo, LegacyPaymentCallback<Object> paymentCallback){
        if (currentPayActivityReference != null) {
            currentPayActivityReference.clear();
        }
        currentPayActivityReference = new WeakReference<>(activity);

        // Micros are derived from the sale price string, e.g. "6" gives "6000000" and "6.00" gives
        // "6000000.00"; a non-numeric salePrice throws before any request is made.
        createInternalOrder(
                payParams.getRoleId(),
                payParams.getServerId(),
                payTask.getPayChannelType(),
                "CNY",
                0,
                payParams.getGameOrderId(),
                0,
                payParams.getProductId(),
                payParams.getExt(),
                GlobalUserStore.INSTANCE.getCurrentXDUser().getId(),
                "",
                PaymentLogger.getInstance().getEvent_session_id(),
                productSkuInfo.salePrice,
                new BigDecimal(productSkuInfo.salePrice).multiply(BigDecimal.valueOf(1000000)).toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxLoadingTransformer.newAutoLoadingTransformer(currentPayActivityReference.get()))
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<CheckPayResult>() {
                    @Override
                    public void onSuccess(CheckPayResult checkPayResult) {
                        // Success requires a non-empty pay URL; a result without one is reported
                        // as a failed order creation with 60001.
                        if (checkPayResult != null && !TextUtils.isEmpty(checkPayResult.payUrl)) {
                            if (paymentCallback != null && paymentCallback.originOrderInfo != null) {
                                paymentCallback.originOrderInfo.orderId = checkPayResult.tradeNo;
                            }
                            PaymentLogger.getInstance().setPaymentProcessTradeNo(checkPayResult.tradeNo);
                            PaymentLogger.getInstance().orderCreateSuccess();
                            // paymentEnvCode 1 means a test environment; it only matters for
                            // channel type 4 below.
                            boolean isTestEnv = checkPayResult.paymentEnvCode == 1;
                            if (payTask.getPayChannelType() == 4) {
                                //支付宝沙盒环境
                                AlipayApiHelper.setEnv(isTestEnv);
                            }

                            PaymentLogger.getInstance().callPaymentPage();

                            // The chosen channel is saved locally before the real payment starts.
                            LocalCacheManager.saveUserSelectedPayType(payTask.getPayChannelName());
                            // The activity is fetched again from the weak reference and may be
                            // null if it has already been destroyed.
                            payTask.goRealPay(currentPayActivityReference.get(), checkPayResult.payUrl, paymentCallback);
                        } else {
                            PaymentLogger.getInstance().orderCreateFailed("-1", "error create internal order, checkPayResult is null");
                            XDLogger.e("create order error, result is null");
                            if (paymentCallback != null) {
                                paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001, "create order error, result is null"), null);
                            }

                        }

                    }

                    @Override
                    public void onFailure(int requestTag, XDGError xdgError) {
                        String msg = xdgError.getMessage();
                        // For these two server codes a dialog is shown using title and content
                        // from the error's data map, falling back to the error message when
                        // content is missing; any cast or lookup error is only logged, so the
                        // dialog may show empty text.
                        if (42902 == xdgError.getCode() || 40023 == xdgError.getCode()) {
                            String title = "";
                            String content = "";
                            try {
                                Map<String, Object> dataMap = xdgError.getErrorDataMap();
                                if (dataMap != null && !dataMap.isEmpty()) {
                                    title = (String) dataMap.get("title");
                                    content = (String) dataMap.get("content");
                                    if (content == null || content.isEmpty()) {
                                        content = xdgError.getMessage();
                                    }
                                }
                            } catch (Exception ex) {
                                XDLogger.w("startCNNativePayProcess parse errorDataMap error: " + ex.getMessage());
                            }
                            // msg, not content, is what the callback finally receives when the
                            // dialog is confirmed.
                            showAntiAddictionPayLimitDialog(activity, title, content, msg, paymentCallback);
                        } else {
                            if (paymentCallback != null) {
                                paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60001, msg), null);
                            }
                            XDLogger.e(msg);
                        }
                    }
                }));
    }

    /**
     * Shows a toast for a finished payment and, on success with event data, tracks a purchase
     * event. It dismisses loading first and does nothing more when the activity is no longer
     * alive.
     */
    public void showPurchaseResult(Activity activity, LegacyPaymentResult paymentResult, Object extData){
        LoadingManager.dismissLoading();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        int code = paymentResult.code;
        // Success tracking needs an XDGPurchaseEventParametersBean; other extData types produce
        // only the toast. Revenue is converted with String.valueOf, e.g. 4.99 becomes "4.99".
        if (code == 60000) {
            ToastUtils.showShort(activity, Res.getStringValue(activity, "tds_pay_success"));
            //购买成功事件
            if(extData instanceof XDGPurchaseEventParametersBean) {
                XDGPurchaseEventParametersBean purchaseEventParametersBean =
                        (XDGPurchaseEventParametersBean) extData;
                EventTrackerManager.INSTANCE.trackPurchaseEvent(
                        purchaseEventParametersBean.getOrderID(),
                        purchaseEventParametersBean.getProductID(),
                        String.valueOf(purchaseEventParametersBean.getRevenue()),
                        purchaseEventParametersBean.getCurrency(),
                        purchaseEventParametersBean.getQuantity()
                );
            }
        } else { //非成功支付结果 支付失败和支付取消 弹出对应 toast
            // Codes 60010, 60001, 60040 and 63002 use localized texts; any other code shows the
            // raw debug message. Every non-success code is logged as a payment failure with its
            // debug message.
            String toastStr = paymentResult.debugMessage;
            Throwable e = new Throwable(paymentResult.debugMessage);

            if (code == 60010) {
                toastStr = Res.getStringValue(activity, "tds_pay_cancel");
            } else if (code == 60001) {
                toastStr = Res.getStringValue(activity, "tds_pay_fail");
            } else if (code == 60040) {
                toastStr = Res.getStringValue(activity, "tds_pay_net_fail");
            } else if (code == 63002) {
                toastStr = Res.getStringValue(activity, "tds_purchase_processing");
            }
            ToastUtils.showShort(activity, toastStr);

            PaymentLogger.getInstance().paymentFailed(Integer.toString(code),e.getMessage());
        }
    }

    /**
     * Shows a one-button dialog for an order-creation error and reports 60001 with msg once it is
     * confirmed; if the dialog cannot be shown, it reports 60001 with the display error instead.
     */
    private void showAntiAddictionPayLimitDialog(final Activity activity, String title, String content, final String msg, final LegacyPaymentCallback<Object> paymentCallback) {
        try {
            // The empty string and the nulls leave out the second button and its handlers; only
            // the "确定" action reaches the callback.
            final XDCommonDialog confirmDialog = XDCommonDialog.newInstance(
                    title,
                    content,
                    true,
                    "",
                    "确定",
                    null, null,
                    new Function0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                            if (paymentCallback != null) {
                                paymentCallback.onPaymentCallbackReal(
                                        new LegacyPaymentResult(60001, msg),
                                        null
                                );
                            }
                            // false is the value this action hands back to the dialog after
                            // reporting.
                            return false;
                        }
                    });
            confirmDialog.show(activity.getFragmentManager(), "XDCommonDialog");
        } catch (Exception ex) {
            // The reported message names this method and the underlying exception.
            String errorMsg = "showAntiAddictionPayLimitDialog error: " + ex.getMessage();
            XDLogger.w(errorMsg);
            if (paymentCallback != null) {
                paymentCallback.onPaymentCallbackReal(
                        new LegacyPaymentResult(60001, errorMsg),
                        null
                );
            }
        }
    }

    /**
     * Lazily creates the service so methods without an init check, such as createInternalOrder,
     * still work before init().
     */
    private PaymentService getPaymentService(){
        if (paymentService == null) {
            paymentService = new PaymentService();
        }
        return paymentService;
    }

    /**
     * Lazily creates the billing wrapper on first use and wires it to
     * purchaseUpdatePublishSubject, so purchase updates reach listenToPurchaseUpdate no matter
     * which method touches billing first.
     */
    private GoogleBillingPayImpl getGoogleBillingPayImpl() {
        if (googleBillingPay == null) {
            googleBillingPay = new GoogleBillingPayImpl();
            // init is called only when the wrapper is created, so the subject is registered once
            // per wrapper.
            googleBillingPay.init(purchaseUpdatePublishSubject);
        }
        return googleBillingPay;
    }
}
