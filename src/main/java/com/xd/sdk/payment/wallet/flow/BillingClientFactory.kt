/*
 * Connects a Play Billing client once and shares that connection through an Rx Flowable.
 * createBillingFlowable picks the stored connection or builds a new one at subscribe time. connect
 * makes a replaying flowable that starts the client only when first subscribed. drop clears the
 * stored connection from the billing callbacks, so the next call connects again. shared and
 * sharedMaker are guarded by the instance lock.
 */
package com.xd.sdk.payment.wallet.flow

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.payment.exceptions.PayFlowException
import com.xd.sdk.payment.wallet.GoogleBillingPayImpl
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/**
 * 创建并连接 Google Play Billing 客户端
 *
 * The flowable hands every subscriber the one connected client. A failed setup ends it with a
 * [PayFlowException] of the setup's response code; a failed setup or a disconnect drops the
 * connection, so the next subscriber connects anew. The client is made by [clientMaker]: the Play
 * Billing client; only a test hands in another.
 */
class BillingClientFactory(private val context: Context) {
    /**
     * The connection handed to callers, or null when none is live.
     */
    private var shared: Flowable<BillingClient>? = null
    /**
     * The maker that built shared. A different maker forces a new connection.
     */
    private var sharedMaker: ClientMaker? = null

    /**
     * Both listeners are used only when this call creates the connection. A reused connection
     * keeps the listeners it was created with.
     */
    fun createBillingFlowable(
        listener: PurchasesUpdatedListener,
        stateListener: GoogleBillingPayImpl.IBillingServiceConnectionStateListener
    ): Flowable<BillingClient> = Flowable.defer {
        // The lock makes the check and the store one step, so two subscribers at once share a
        // single connection.
        synchronized(this) {
            val maker = clientMaker
            val current = shared
            // Compares the maker by identity. Setting clientMaker to a new instance, even an equal
            // one, leads to a fresh client.
            if (current != null && sharedMaker === maker) {
                current
            } else {
                connect(maker, listener, stateListener).also {
                    shared = it
                    sharedMaker = maker
                }
            }
        }
    }

    private fun connect(
        maker: ClientMaker,
        listener: PurchasesUpdatedListener,
        stateListener: GoogleBillingPayImpl.IBillingServiceConnectionStateListener
    ): Flowable<BillingClient> {
        // Declared first so the billing callbacks can refer to the flowable that holds them when
        // they call drop.
        lateinit var connection: Flowable<BillingClient>
        connection = Flowable.create<BillingClient>({ emitter ->
            val client = maker.create(context, listener)
            // The callbacks run later, once setup finishes or the service drops. The emitter stays
            // open, so subscribers receive a client but no completion.
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The state listener is told before the client is emitted, so it knows about
                    // the setup before any subscriber uses the client.
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        stateListener.onBillingSetupFinished()
                        emitter.onNext(client)
                    } else {
                        XDLogger.w("billing setup failed: code=${result.responseCode}, debugMsg=${result.debugMessage}")
                        // Drops the connection first, so a caller arriving after the error gets a
                        // new connection instead of the replayed error.
                        drop(connection)
                        // Ends the half-started client before the error reaches subscribers.
                        client.endConnection()
                        emitter.onError(PayFlowException(result.responseCode, result.debugMessage))
                    }
                }

                override fun onBillingServiceDisconnected() {
                    XDLogger.w("billing service disconnected")
                    // Only drops the connection and emits nothing. Subscribers already holding
                    // this flowable keep the old client, while new calls reconnect.
                    drop(connection)
                    stateListener.onBillingServiceDisconnected()
                }
            })
        }, BackpressureStrategy.LATEST).replay(1).autoConnect()
        return connection
    }

    /**
     * The identity check lets only the connection still stored be cleared. A late callback from an
     * older connection cannot remove a newer one.
     */
    private fun drop(connection: Flowable<BillingClient>) {
        synchronized(this) {
            if (shared === connection) {
                shared = null
            }
        }
    }

    /**
     * Creates the client with the given purchases listener. It is called once for each new
     * connection.
     */
    fun interface ClientMaker {
        fun create(context: Context, listener: PurchasesUpdatedListener): BillingClient
    }

    /**
     * Volatile, so a maker set on one thread is seen by the next createBillingFlowable on another.
     * The default maker enables pending purchases for one-time products.
     */
    companion object {
        @JvmStatic
        @Volatile
        var clientMaker: ClientMaker = ClientMaker { context, listener ->
            BillingClient.newBuilder(context)
                .setListener(listener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()
        }
    }
}
