/*
 * Wraps the Google Play Billing client in RxJava streams so callers can query products, launch a
 * purchase, list owned purchases, acknowledge and consume purchases, and read the billing
 * configuration. Every request first subscribes to the shared connection flowable, runs one
 * asynchronous client call inside Single.create, and takes only the first result. A failed billing
 * response becomes a PayFlowException that carries the response code. This instance is also the
 * purchases-updated listener given to the client factory, so purchase outcomes arrive in
 * onPurchasesUpdated and are forwarded to the subject handed to init. Background
 * acknowledge-and-consume work is queued on acknowledgeAndConsumeSubject and handled on one
 * dedicated thread, and init must run first so that queue has a subscriber.
 */
package com.xd.sdk.payment.wallet

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.xd.sdk.common.base.AbstractSubscriber
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.payment.analytics.PaymentLogger
import com.xd.sdk.payment.entities.GoogleProductDetails
import com.xd.sdk.payment.entities.GoogleProductWrapper
import com.xd.sdk.payment.entities.GoogleProductWrapper.ProductDetailsWrapper
import com.xd.sdk.payment.entities.GoogleProductWrapper.SkuDetailsWrapper
import com.xd.sdk.payment.entities.PayResult
import com.xd.sdk.payment.entities.PurchaseDetails
import com.xd.sdk.payment.entities.PurchaseUpdateResult
import com.xd.sdk.payment.entities.PurchasesResultWrapper
import com.xd.sdk.payment.exceptions.PayFlowException
import com.xd.sdk.payment.models.ConsumePurchaseAction
import com.xd.sdk.payment.models.ConsumePurchaseParams
import com.xd.sdk.payment.utils.IncompleteTransactionManager
import com.xd.sdk.payment.wallet.flow.BillingClientFactory
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Serves as both the IBillingPay implementation and the PurchasesUpdatedListener passed to
 * BillingClientFactory, so purchase results for flows started here come back to this same object.
 */
class GoogleBillingPayImpl : IBillingPay, PurchasesUpdatedListener {
    /**
     * Holds only the most recently started acknowledge/consume chain, because each new chain
     * overwrites it. A billing-service disconnect therefore cancels that latest chain only, and
     * any earlier chains still pending keep running.
     */
    private var acknowledgeOrConsumeDisposable: Disposable? = null
    /**
     * Queue of purchases waiting to be acknowledged and/or consumed. It is a PublishSubject, which
     * does not replay, so an action pushed before init subscribes the listener is lost.
     */
    internal val acknowledgeAndConsumeSubject: PublishSubject<ConsumePurchaseAction> by lazy {
        PublishSubject.create()
    }
    /**
     * Uses a single-thread executor so that queued actions and the results of their chains are
     * handled one at a time, in the order they reach this scheduler.
     */
    private val singleThreadScheduler = Schedulers.from(Executors.newSingleThreadExecutor())

    /**
     * Built once, when the object is constructed, which means the application context must already
     * be available at that point. The observeOn before andThen makes the subscription to the
     * factory's flowable happen on the main thread, whichever thread calls connect().
     */
    private val connectionFlowable: Flowable<BillingClient> =
        Completable.complete()
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(
                BillingClientFactory(LifeUtil.getApp().applicationContext)
                    .createBillingFlowable(this, object : IBillingServiceConnectionStateListener {
                        // A disposed chain runs neither its success handler nor its error handler.
                        // The action it was working on is therefore not re-queued through the
                        // error path below.
                        override fun onBillingServiceDisconnected() {
                            acknowledgeOrConsumeDisposable?.dispose()
                        }

                        // Setup completion needs no handling here, because requests simply wait on
                        // the connection flowable until it emits a client.
                        override fun onBillingSetupFinished() {
                        }
                    })
            )

    /**
     * Remains null until init is called. Until then, onPurchasesUpdated drops every result through
     * its safe calls.
     */
    private var updateSubject: PublishSubject<PurchaseUpdateResult>? = null

    /**
     * Needs to be called once, before purchases or background consumption are expected. Calling it
     * again stores the new subject but also subscribes a second listener, so every queued action
     * would then be processed twice.
     */
    fun init(purchaseUpdateResultPublishSubject: PublishSubject<PurchaseUpdateResult>) {
        this.updateSubject = purchaseUpdateResultPublishSubject
        //启动消耗监听
        listen2AcknowledgeAndConsumePurchase()
    }

    /**
     * 根据 [skuId] ，购买一个直接用于购买的商品
     */
    fun startPayWithProduct(
        activity: Activity,
        skuId: String?,
        userId: String?
    ): Single<PayResult> {
        // A null or empty skuId turns the whole chain into null, and the method then returns the
        // 60020 error. Otherwise it queries the single product and builds BillingFlowParams from
        // whichever wrapper type the query returns.
        val source = if (skuId.isNullOrEmpty()) {
            null
        } else {
            skuId
        }?.let {
            //通过 skuId 查询商品详情
            queryWithProducts(listOf(it))
        }?.flatMap { productWrapper: GoogleProductWrapper ->
            val builder = BillingFlowParams.newBuilder()
            //第一步：配置 accountId
            if (userId.isNullOrEmpty().not()) {
                XDLogger.i("startPayWithProduct userId: $userId")
                builder.setObfuscatedAccountId(userId!!)
            }
            // Turns every queried ProductDetails into one ProductDetailsParams. Because only one
            // id was queried, this list holds whatever the query returned for that id.
            if (productWrapper is ProductDetailsWrapper) {
                //第二步：配置 productDetails
                builder.setProductDetailsParamsList(productWrapper.list.map {
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(it)
                        .build()
                })
            } else if (productWrapper is SkuDetailsWrapper) {
                //第二步：配置 skuDetails
                builder.setSkuDetails(productWrapper.list[0])
            }
            //第三步：launchBillingFlow
            launchBillingFlow(activity, builder.build())
        }
        // 60020 is the code this class uses for every rejected null or empty argument.
        if (source == null) {
            return Single.error(
                XDGError(
                    60020,
                    "startPayWithProduct param: 'skuId' is null oe empty, please check"
                )
            )
        }
        return source
    }

    /**
     * Returns the same flowable object on every call, and each caller subscribes to it separately.
     */
    override fun connect(): Flowable<BillingClient> {
        return connectionFlowable
    }

    /**
     * A null or empty id list fails immediately with 60020. Otherwise the method asks the client
     * which query API it supports and wraps the answer as either SkuDetailsWrapper or
     * ProductDetailsWrapper.
     */
    override fun queryWithProducts(skuIds: List<String>?): Single<GoogleProductWrapper> {
        val source = if (skuIds.isNullOrEmpty()) {
            null
        } else {
            // flatMapSingle runs one query for each client the connection emits. firstOrError
            // keeps the first outcome and cancels the rest, and a connection that completes
            // without emitting a client yields a NoSuchElementException error.
            connect().flatMapSingle { billingClient: BillingClient ->
                Single.create<GoogleProductWrapper> { emitter: SingleEmitter<GoogleProductWrapper> ->
                    //兼容 Google SDK 版本
                    val featureResult: BillingResult =
                        billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                    // Falls back to the older SkuDetails API only when PRODUCT_DETAILS is reported
                    // as FEATURE_NOT_SUPPORTED. Every other response code, including other
                    // failures, takes the ProductDetails branch. Both branches query in-app
                    // products.
                    if (featureResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                        billingClient.querySkuDetailsAsync(
                            SkuDetailsParams.newBuilder()
                                .setSkusList(skuIds)
                                .setType(BillingClient.SkuType.INAPP).build()
                        ) { billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>? ->
                            if (emitter.isDisposed) {
                                // The callback can arrive after the subscriber has gone away. In
                                // that case it returns without emitting anything, and nothing is
                                // delivered.
                                XDLogger.w("querySkuDetailsAsync task has disposed")
                                return@querySkuDetailsAsync
                            }
                            if (isSuccessResult(billingResult)) {
                                // Logs -1 as the size when the client returns a null list.
                                XDLogger.i("querySkuDetailsAsync onSkuDetailsResponse success: size -> ${skuDetailsList?.size ?: -1}")
                                // A null list becomes an empty wrapper, so a successful query can
                                // hold zero items. queryWithProduct turns that case into error
                                // 60001.
                                emitter.onSuccess(
                                    SkuDetailsWrapper(
                                        skuDetailsList ?: emptyList()
                                    )
                                )
                            } else {
                                XDLogger.e(
                                    "querySkuDetailsAsync onSkuDetailsResponse failed: code=" +
                                            "${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}"
                                )
                                emitter.onError(exceptionFromResult(billingResult))
                            }
                        }
                    } else {
                        // Maps each id to one Product entry, so a request for ["a","b"] builds two
                        // entries in that same order.
                        val productList = skuIds.map { skuId ->
                            Product.newBuilder()
                                .setProductId(skuId)
                                .setProductType(BillingClient.SkuType.INAPP)
                                .build()
                        }
                        val params =
                            QueryProductDetailsParams.newBuilder().setProductList(productList)
                                .build()
                        // The client may return fewer details than the ids requested. No count
                        // check is made here.
                        billingClient.queryProductDetailsAsync(
                            params
                        ) { billingResult: BillingResult, productDetailsList: MutableList<ProductDetails> ->
                            if (emitter.isDisposed) {
                                XDLogger.w("queryProductDetailsAsync task has disposed")
                                return@queryProductDetailsAsync
                            }
                            if (isSuccessResult(billingResult)) {
                                XDLogger.i("queryProductDetailsAsync onProductDetailsResponse success: size -> ${productDetailsList.size}")
                                emitter.onSuccess(ProductDetailsWrapper(productDetailsList))
                            } else {
                                XDLogger.e(
                                    "queryProductDetailsAsync onProductDetailsResponse failed: code=" +
                                            "${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}"
                                )
                                emitter.onError(exceptionFromResult(billingResult))
                            }
                        }
                    }
                }
            }.firstOrError()
        }
        if (source == null) {
            return Single.error(
                XDGError(
                    60020,
                    "queryWithProducts param: 'skuIds' is null or empty, please check."
                )
            )
        }
        return source
    }

    /**
     * Reduces the list query to its first element. Example: a ProductDetailsWrapper with two items
     * yields details built from the first, while an empty wrapper of either kind reaches the 60001
     * error below.
     */
    override fun queryWithProduct(skuId: String?): Single<GoogleProductDetails> {
        val source: Single<GoogleProductDetails>? = if (skuId.isNullOrEmpty()) {
            null
        } else {
            skuId
        }?.let {
            queryWithProducts(listOf(it))
        }?.flatMap { productDetailsWrapper ->
            if (productDetailsWrapper is ProductDetailsWrapper) {
                // Checks that the list is not empty before indexing, so an empty success becomes
                // an error instead of an out-of-bounds exception.
                if (productDetailsWrapper.list.isNotEmpty()) {
                    return@flatMap Single.just(
                        GoogleProductDetails.newBuilder(productDetailsWrapper.list[0]).build()
                    )
                }
            }
            if (productDetailsWrapper is SkuDetailsWrapper) {
                if (productDetailsWrapper.list.isNotEmpty()) {
                    return@flatMap Single.just(
                        GoogleProductDetails.newBuilder(productDetailsWrapper.list[0]).build()
                    )
                }
            }
            // Reached only when the wrapper holds no items.
            val errMsg =
                "query by product id: $skuId find empty ProductDetails or SkuDetails, please check!"
            XDLogger.e(errMsg)
            Single.error(
                XDGError(
                    60001,
                    errMsg
                )
            )
        }
        if (source == null) {
            return Single.error(
                XDGError(
                    60020,
                    "queryWithProduct param: 'skuId' is null or empty, please check."
                )
            )
        }
        return source
    }

    /**
     * 发起购买流程
     *
     * @param params the [BillingFlowParams] needed for launching the billing flow.
     */
    override fun launchBillingFlow(
        activity: Activity,
        params: BillingFlowParams
    ): Single<PayResult> =
        connect().flatMap { billingClient: BillingClient ->

            // Complete a purchase transaction
            val billingResult: BillingResult =
                billingClient.launchBillingFlow(activity, params)

            // Log response code and debug message
            XDLogger.i(
                "billingResult: respCode = ${billingResult.responseCode}, " +
                        "debugMsg = ${billingResult.debugMessage}"
            )

            // Pass the result to the stream
            Flowable.just(PayResult(billingResult))
        }.firstOrError()

    /**
     * Query all active [Purchase]s
     *
     * @param skuType can be either BillingClient.SkuType.SUBS or BillingClient.SkuType.INAPP.
     */
    override fun queryPurchases(skuType: String?): Single<PurchasesResultWrapper> {
        // A null or empty type fails with 60020. On success the method emits both the
        // BillingResult and the purchase list, so callers can inspect the response code as well as
        // the purchases.
        val source = if (skuType.isNullOrEmpty()) {
            null
        } else {
            connect().flatMapSingle { billingClient: BillingClient ->
                Single.create<PurchasesResultWrapper> { emitter ->
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(skuType).build()
                    ) { billingResult: BillingResult, purchaseList: List<Purchase> ->
                        if (emitter.isDisposed) {
                            XDLogger.w("queryPurchases task has disposed")
                            return@queryPurchasesAsync
                        }
                        if (isSuccessResult(billingResult)) {
                            XDLogger.i(
                                "queryPurchasesAsync onQueryPurchasesResponse success, purchase size: ${purchaseList.size}"
                            )
                            // Takes the list exactly as the client returns it, so it can be empty.
                            emitter.onSuccess(PurchasesResultWrapper(billingResult, purchaseList))
                        } else {
                            XDLogger.e(
                                "queryPurchasesAsync onQueryPurchasesResponse failed: code=" +
                                        "${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}"
                            )
                            emitter.onError(exceptionFromResult(billingResult))
                        }
                    }
                }
            }.firstOrError()
        }
        if (source == null) {
            return Single.error(
                XDGError(
                    60020,
                    "queryPurchases param: 'skuType' is null oe empty, please check"
                )
            )
        }

        return source
    }

    /**
     * 查询并恢复购买历史
     *
     * @return 返回可恢复的商品列表。如果list为空不代表恢复失败，
     * 只代表没有可以恢复的商品
     */
    override fun queryRestoredPurchases(): Single<List<PurchaseDetails>> =
        // 查询googleplay上所有的已购商品
        queryPurchases(BillingClient.SkuType.INAPP)
            .map {
                // Each Purchase is mapped one-to-one to a PurchaseDetails. Only in-app purchases
                // are covered, because the query type is fixed to INAPP, and any query error
                // passes through unchanged.
                it.purchasesList.map { purchase ->
                    PurchaseDetails.Builder(purchase).build()
                }
            }

    /**
     * 确认购买，成功时返回 purchaseToken
     */
    override fun acknowledgePurchase(xdOrderId: String?, purchaseToken: String?): Single<String> {
        // A null or empty token fails with 60020 before any connection is made. On success the
        // method emits the token it was given.
        val source = if (purchaseToken.isNullOrEmpty()) {
            null
        } else {
            connect().flatMapSingle { billingClient: BillingClient ->
                Single.create<String> {
                    billingClient.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken)
                            .build()
                    ) { billingResult: BillingResult ->
                        if (it.isDisposed) {
                            XDLogger.w("acknowledgePurchase task has disposed")
                            return@acknowledgePurchase
                        }
                        if (isSuccessResult(billingResult)) {
                            XDLogger.i("acknowledgePurchase onAcknowledgePurchaseResponse success")
                            // The acknowledge callback returns only a result, so the caller's own
                            // token is emitted. The listener relies on this when it chains
                            // consumption after acknowledgement.
                            it.onSuccess(purchaseToken)
                        } else {
                            XDLogger.e(
                                "acknowledgePurchase onAcknowledgePurchaseResponse fail: code=" +
                                        "${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}"
                            )
                            it.onError(exceptionFromResult(billingResult))
                        }
                    }
                }
            }.firstOrError()
        }

        if (source == null) {
            return Single.error(
                XDGError(
                    60020,
                    "acknowledgePurchase param: 'purchase' is null, please check."
                )
            )
        }

        return source
    }

    /**
     *
     * 消耗无限期商品，并将其恢复给ta，使其能够再次购买
     *
     * 消耗商品
     */
    override fun consumePurchase(xdOrderId: String?, purchaseToken: String?): Single<String> {
        // Consumes the purchase identified by the token. On success it emits the token reported by
        // the client's consume callback.
        val source = if (purchaseToken.isNullOrEmpty()) {
            null
        } else {
            connect().flatMapSingle { billingClient: BillingClient ->
                Single.create<String> {
                    billingClient.consumeAsync(
                        ConsumeParams.newBuilder().setPurchaseToken(purchaseToken)
                            .build()
                    ) { billingResult, purchaseToken ->
                        if (it.isDisposed) {
                            XDLogger.w("consumePurchase task has disposed")
                            return@consumeAsync
                        }
                        if (isSuccessResult(billingResult)) {
                            XDLogger.i("consumeAsync onConsumeResponse success")
                            if (EnvHelper.isLogDebuggable()) {
                                XDLogger.d("consumeAsync onConsumeResponse success token: $purchaseToken")
                            }
                            // Emits the callback's token, which is the shadowing parameter and not
                            // the argument passed in.
                            it.onSuccess(purchaseToken)
                        } else {
                            XDLogger.e(
                                "consumeAsync onConsumeResponse fail: code=${billingResult.responseCode}" +
                                        ", debugMsg=${billingResult.debugMessage}"
                            )
                            it.onError(exceptionFromResult(billingResult))
                        }
                    }
                }
            }.firstOrError()
        }
        if (source == null) {
            return Single.error(
                XDGError(
                    60020,
                    "acknowledgePurchase param: 'purchaseToken' is null or empty, please check."
                )
            )
        }

        return source
    }


    /**
     * Queues a purchase for background processing without blocking the caller. Its outcome is only
     * logged through PaymentLogger and never returned.
     */
    override fun acknowledgeOrConsumePurchase(consumePurchaseParams: ConsumePurchaseParams) {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("consumePurchaseInBackground: token = ${consumePurchaseParams.purchaseToken}, purchase state:${consumePurchaseParams.purchaseState}")
        }
        PaymentLogger.getInstance().startConsumePurchase(
            consumePurchaseParams.productId ?: "-1", consumePurchaseParams.xdOrderId, consumePurchaseParams.billingOrderId
        )
        try {
            // Only purchases in the PURCHASED state are queued. Any other state, such as pending,
            // is logged as a consume failure and goes no further.
            if (consumePurchaseParams.purchaseState == Purchase.PurchaseState.PURCHASED) {
                //只有已购的才需要消耗
                XDLogger.i("consumePurchaseInBackground 111")
                // Delay 0 marks a first attempt. Actions re-queued after a failure carry 5
                // instead.
                acknowledgeAndConsumeSubject.onNext(ConsumePurchaseAction(consumePurchaseParams, 0))
            } else {
                PaymentLogger.getInstance().consumePurchaseFailed(
                    consumePurchaseParams.productId ?: "-1", consumePurchaseParams.xdOrderId,
                    consumePurchaseParams.billingOrderId, "purchase state is not PURCHASED, value is ${consumePurchaseParams.purchaseState}"
                )
            }
        } catch (e: Exception) {
            // Any exception raised while reading the params or logging ends here. The failure is
            // then reported with empty ids, because the params cannot be relied on at this point.
            XDLogger.w("acknowledgeOrConsumePurchase error: $e")
            PaymentLogger.getInstance().consumePurchaseFailed(
                "", "", "",
                "consume purchase error due to purchase is null"
            )
        }
    }

    /**
     * Subscribes once, from init. Each action that arrives starts its own independent Single
     * chain, so several chains can be in flight at once.
     */
    private fun listen2AcknowledgeAndConsumePurchase() {
        acknowledgeAndConsumeSubject.observeOn(singleThreadScheduler)
            .subscribe(
                AbstractSubscriber { it, e ->
                    if (EnvHelper.isLogDebuggable()) {
                        XDLogger.i("----ack & consume finished---- thread_id:${Thread.currentThread().id}")
                    }
                    // A null action means the subscriber was called with an error instead of a
                    // value. That case is handled in the else branch with empty ids.
                    val params = it?.params
                    if (params != null) {
                        val xdOrderId = params.xdOrderId
                        // Read from the action: 0 for a first attempt and 5 for one re-queued by
                        // the error handler below.
                        val delay = it?.delay ?: 0
                        //需要消耗的商品
                        val disposable = if (params.isAcknowledged) {
                            //如果已经确认，那么只需要消耗
                            consumePurchase(xdOrderId, params.purchaseToken)
                        } else {
                            //否则，需要先确认
                            acknowledgePurchase(xdOrderId, params.purchaseToken)
                                .flatMap {
                                    // Consumption runs only after acknowledgement has succeeded.
                                    // An acknowledge failure skips consumption and reaches the
                                    // error handler with the same params, so a retry acknowledges
                                    // again because isAcknowledged is unchanged.
                                    consumePurchase(xdOrderId, params.purchaseToken)
                                }
                        }.delay(delay.toLong(), TimeUnit.SECONDS)
                            .observeOn(singleThreadScheduler)
                            .subscribe({ token ->
                                /**
                                 * 消耗成功
                                 */
                                //移除未完成订单
                                IncompleteTransactionManager.getInstance()
                                    .removeTransaction(params.productId)

                                if (EnvHelper.isLogDebuggable()) {
                                    XDLogger.i("----ack & consume success---- thread_id:${Thread.currentThread().id}")
                                    XDLogger.i("is main thread:${Thread.currentThread() === Looper.getMainLooper().thread}")
                                }

                                //log for consume success
                                PaymentLogger.getInstance().consumePurchaseSuccess(
                                    params.productId, xdOrderId, params.billingOrderId
                                )
                            },
                                { error ->
                                    //消耗失败
                                    XDLogger.e("----ack & consume fail---- : ${error.message}")
                                    //结果码不是 8 或 5 时，5 秒后重试
                                    if (error is PayFlowException) {
                                        // Only PayFlowException errors, which are built from a
                                        // billing response code, can be re-queued, and codes 8 and
                                        // 5 are excluded. Example: code 6 queues the same params
                                        // again with delay 5, while code 8, or an error that is
                                        // not a PayFlowException, is only logged.
                                        if (error.resultCode != 8 &&
                                            error.resultCode != 5
                                        ) {
                                            // The subject's subscriber observes on
                                            // singleThreadScheduler, so this new action is
                                            // processed only after the current handler returns.
                                            acknowledgeAndConsumeSubject.onNext(
                                                ConsumePurchaseAction(params, 5)
                                            )
                                        }
                                    }
                                    //log for consume fail
                                    PaymentLogger.getInstance().consumePurchaseFailed(
                                        params.productId,
                                        xdOrderId,
                                        params.billingOrderId,
                                        error.message
                                    )
                                })

                        // Overwrites the previous reference without disposing it. Earlier chains
                        // therefore keep running but are no longer reachable from here.
                        acknowledgeOrConsumeDisposable = disposable
                    } else {
                        XDLogger.e("----ack & consume finished---- fail:${e?.message}")
                        PaymentLogger.getInstance().consumePurchaseFailed(
                            "",
                            "",
                            "",
                            e?.message ?: "unknown error."
                        )
                    }
                })
    }

    /**
     * Turns one billing callback into subject events. OK emits one Success for each purchase, so a
     * null or empty list emits nothing. USER_CANCELED emits a single Canceled regardless of the
     * purchases. Any other code emits a single Failed that carries the debug message.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        XDLogger.i("----- onPurchaseUpdated call ------")
        // The response code is captured once so every event emitted below carries the same value.
        val code = billingResult.responseCode
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                XDLogger.i("------ purchase success ------")
                purchases?.forEach {
                    XDLogger.i("purchase success:[$it]")
                    // Each purchase is forwarded on its own, so a callback with two purchases
                    // produces two Success events.
                    updateSubject?.onNext(PurchaseUpdateResult.Success(code, it))
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                XDLogger.i("------ purchase user canceled ------")
                purchases?.forEach {
                    XDLogger.i("purchase user other:[$it]")
                }
                // Cancellation is reported once per callback, and any purchases that came with it
                // are only logged.
                updateSubject?.onNext(PurchaseUpdateResult.Canceled(code))
            }
            else -> {
                // Handle any other error codes.
                XDLogger.i("------ handle any other error codes ------${billingResult.debugMessage}, code:${billingResult.responseCode}")
                purchases?.forEach {
                    XDLogger.i("purchase user other:[$it]")
                }
                // The failure event carries the client's debug message along with the code, so
                // subscribers can show or log the reason.
                updateSubject?.onNext(PurchaseUpdateResult.Failed(code, billingResult.debugMessage))
            }
        }
    }

    /**
     * 查询 Google Play 的计费配置（如国家/地区代码）
     */
    override fun getBillingConfig(): Single<BillingConfig> =
        connect().flatMapSingle { billingClient: BillingClient ->
            Single.create<BillingConfig> {
                // A successful response with a null config does not emit success. It falls through
                // to the error path, which produces a PayFlowException carrying the OK code and
                // the debug message.
                billingClient.getBillingConfigAsync(
                    GetBillingConfigParams.newBuilder().build()
                ) { billingResult: BillingResult, config: BillingConfig? ->
                    if (it.isDisposed) {
                        XDLogger.w("getBillingConfigAsync task has disposed")
                        return@getBillingConfigAsync
                    }
                    if (isSuccessResult(billingResult)) {
                        XDLogger.i("getBillingConfigAsync onGetBillingConfigResponse success")
                        if (EnvHelper.isLogDebuggable()) {
                            XDLogger.d("getBillingConfigAsync onGetBillingConfigResponse success: ${config?.countryCode}")
                        }
                        // Returns right after onSuccess so the failure log and onError below are
                        // not reached on success.
                        if (config != null) {
                            it.onSuccess(config)
                            return@getBillingConfigAsync
                        }
                    }
                    XDLogger.e(
                        "getBillingConfigAsync onGetBillingConfigResponse fail: code=" +
                                "${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}"
                    )
                    it.onError(exceptionFromResult(billingResult))
                }
            }
        }.firstOrError()

    /*是否成功 code: 0*/
    internal fun isSuccessResult(result: BillingResult): Boolean =
        result.responseCode == BillingClient.BillingResponseCode.OK

    /*Google pay callback error*/
    internal fun exceptionFromResult(result: BillingResult): PayFlowException =
        PayFlowException(result.responseCode, result.debugMessage)

    /**
     * BillingClient 生命周期回调
     */
    interface IBillingServiceConnectionStateListener {
        // Implemented by the anonymous listener in connectionFlowable, where this callback has an
        // empty body.
        fun onBillingSetupFinished()
        // In the listener above, this disposes the latest acknowledge/consume chain.
        fun onBillingServiceDisconnected()
    }
}
