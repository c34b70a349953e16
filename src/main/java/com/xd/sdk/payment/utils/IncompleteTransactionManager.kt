/*
 * Stores incomplete Google transactions as a JSON list in shared preferences under one key. Every
 * change rewrites the whole list. All list access goes through the singleton's lock;
 * getTransactions hands out copies. init must run before the stored list is seen, because until
 * then the list only holds what was added in this session. checkIncompleteTransaction4Upload reads
 * a copy, queries owned purchases, and pairs each transaction with a distinct owned purchase of
 * its product. A paired purchase is uploaded and then consumed, while an unpaired transaction is
 * removed.
 */
package com.xd.sdk.payment.utils

import android.text.TextUtils

import com.android.billingclient.api.Purchase
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.SP
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.payment.entities.IncompleteTransactionBean
import com.xd.sdk.payment.entities.PurchaseDetails
import com.xd.sdk.payment.impl.TDSGlobalPaymentComponent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Keeps, across restarts, the Google purchases whose billing flow started (their server order is
 * made) and that are not settled yet. A transaction leaves when its purchase is consumed, or when
 * the flow was cancelled or failed. After login, checkIncompleteTransaction4Upload settles the rest:
 * a purchase still owned is uploaded to its order and then consumed; a transaction with nothing
 * owned is dropped.
 */
class IncompleteTransactionManager private constructor() {
    /**
     * Guarded by the instance lock, because the upload callbacks edit it from the main thread.
     */
    private val transactions: MutableList<IncompleteTransactionBean> = ArrayList()
    /**
     * Makes init run once. Later calls return without reloading, so entries are never loaded
     * twice.
     */
    private var initialized = false

    companion object {
        private const val SP_NAME = "xd_payment_incomplete_transactions"
        private const val KEY_TRANSACTIONS = "transactions"
        private val instance = IncompleteTransactionManager()

        @JvmStatic
        fun getInstance(): IncompleteTransactionManager {
            return instance
        }
    }

    @Synchronized
    fun init() {
        if (initialized) {
            return
        }
        initialized = true
        // An empty or absent value leaves the list empty.
        val json = SP.getSP(SP_NAME).getString(KEY_TRANSACTIONS, "")
        if (!TextUtils.isEmpty(json)) {
            try {
                // A stored value that cannot be parsed is logged and skipped, so the list starts
                // empty rather than crashing.
                transactions.addAll(GsonUtils.getGson().fromJson(json, Array<IncompleteTransactionBean>::class.java))
            } catch (e: Exception) {
                XDLogger.w("IncompleteTransactionManager init error: " + e.message)
            }
        }
    }

    @Synchronized
    fun addTransaction(bean: IncompleteTransactionBean?) {
        if (bean == null) {
            return
        }
        // The class does not override equals, so remove matches only this same instance. Adding it
        // again moves it to the end instead of storing it twice.
        transactions.remove(bean)
        transactions.add(bean)
        save()
    }

    @Synchronized
    fun removeTransaction(bean: IncompleteTransactionBean?) {
        // Only saves when the instance was actually in the list.
        if (bean != null && transactions.remove(bean)) {
            save()
        }
    }

    /**
     * Removes every transaction of this product: its purchase has been consumed.
     */
    @Synchronized
    fun removeTransaction(productId: String?) {
        // TextUtils.equals treats two nulls as equal, so a null productId removes every
        // transaction whose productId is null.
        var removed = false
        val it = transactions.iterator()
        while (it.hasNext()) {
            if (TextUtils.equals(it.next().productId, productId)) {
                it.remove()
                removed = true
            }
        }
        if (removed) {
            save()
        }
    }

    @Synchronized
    fun getTransactions(): List<IncompleteTransactionBean> {
        // Returns a copy so callers can iterate without holding the lock while the list changes.
        return ArrayList(transactions)
    }

    fun checkIncompleteTransaction4Upload() {
        val pending = getTransactions()
        // Does nothing without pending transactions or a logged-in user, because the upload needs
        // the current user.
        if (pending.isEmpty() || GlobalUserStore.getCurrentXDUser() == null) {
            return
        }
        XDLogger.i("checkIncompleteTransaction4Upload: " + pending.size + " incomplete transaction(s)")
        TDSGlobalPaymentComponent.getInstance().queryAllPurchase()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ purchases ->
                val usedTokens = HashSet<String?>()
                // Transactions are paired in stored order, each with the first matching purchase
                // whose token is not used yet. For example, two transactions for "gem" and owned
                // purchases P1 and P2 of "gem" pair as the first with P1 and the second with P2.
                for (bean in pending) {
                    var owned: PurchaseDetails? = null
                    for (purchase in purchases) {
                        if (TextUtils.equals(purchase.productId, bean.productId) && !usedTokens.contains(purchase.purchaseToken)) {
                            owned = purchase
                            break
                        }
                    }
                    // A transaction with no owned purchase of its product is removed, since there
                    // is nothing left to upload.
                    if (owned == null) {
                        // nothing of it is owned: the flow never finished or the purchase is settled
                        removeTransaction(bean)
                    } else if (owned.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Only purchased ones claim a token and are uploaded. A pending purchase
                        // leaves its transaction stored for a later check and does not mark its
                        // token as used.
                        usedTokens.add(owned.purchaseToken)
                        upload(bean, owned)
                    }
                }
            }, { e -> XDLogger.w("checkIncompleteTransaction4Upload query purchases error: " + e.message) })
    }

    private fun upload(bean: IncompleteTransactionBean, purchase: PurchaseDetails) {
        val component = TDSGlobalPaymentComponent.getInstance()
        // Sends the stored order fields with the purchase's token and order id. A missing trade
        // number is sent as an empty string.
        component.uploadPayCertificate(bean.gameOrderId, bean.productId, purchase.purchaseToken,
                bean.xdTradeNo ?: "", purchase.orderId, bean.orderType, bean.serverId, bean.roleId, bean.ext)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.isSuccess) {
                    // Consumption runs only after the server accepts the token, so a purchase is
                    // never consumed before its product is delivered.
                    component.consumeGooglePurchaseInBackground(bean.xdTradeNo, purchase.originPurchase)
                } else {
                    // A refused upload only logs. The transaction stays stored and is tried again
                    // at the next check.
                    XDLogger.w("incomplete transaction upload refused: " + bean.productId)
                }
            }, { e -> XDLogger.w("incomplete transaction upload error: " + e.message) })
    }

    /**
     * Writes the whole list as JSON. It is called only from the locked methods.
     */
    private fun save() {
        SP.getSP(SP_NAME).putString(KEY_TRANSACTIONS, GsonUtils.obj2Json(transactions))
    }
}
