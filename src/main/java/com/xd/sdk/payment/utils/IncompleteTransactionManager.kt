package com.xd.sdk.payment.utils;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.utils.GsonUtils;
import com.xd.sdk.common.utils.SP;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.payment.entities.IncompleteTransactionBean;
import com.xd.sdk.payment.entities.PurchaseDetails;
import com.xd.sdk.payment.impl.TDSGlobalPaymentComponent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps, across restarts, the Google purchases whose billing flow started (their server order is
 * made) and that are not settled yet. A transaction leaves when its purchase is consumed, or when
 * the flow was cancelled or failed. After login, checkIncompleteTransaction4Upload settles the rest:
 * a purchase still owned is uploaded to its order and then consumed; a transaction with nothing
 * owned is dropped.
 */
public class IncompleteTransactionManager {
    private static final String SP_NAME = "xd_payment_incomplete_transactions";
    private static final String KEY_TRANSACTIONS = "transactions";
    private static final IncompleteTransactionManager instance = new IncompleteTransactionManager();

    private final List<IncompleteTransactionBean> transactions = new ArrayList<>();
    private boolean initialized;

    private IncompleteTransactionManager() {
    }

    public static IncompleteTransactionManager getInstance() {
        return instance;
    }

    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        String json = SP.getSP(SP_NAME).getString(KEY_TRANSACTIONS, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                transactions.addAll(Arrays.asList(GsonUtils.getGson().fromJson(json, IncompleteTransactionBean[].class)));
            } catch (Exception e) {
                XDLogger.w("IncompleteTransactionManager init error: " + e.getMessage());
            }
        }
    }

    public synchronized void addTransaction(IncompleteTransactionBean bean) {
        if (bean == null) {
            return;
        }
        transactions.remove(bean);
        transactions.add(bean);
        save();
    }

    public synchronized void removeTransaction(IncompleteTransactionBean bean) {
        if (bean != null && transactions.remove(bean)) {
            save();
        }
    }

    /**
     * Removes every transaction of this product: its purchase has been consumed.
     */
    public synchronized void removeTransaction(String productId) {
        boolean removed = false;
        for (Iterator<IncompleteTransactionBean> it = transactions.iterator(); it.hasNext(); ) {
            if (TextUtils.equals(it.next().productId, productId)) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            save();
        }
    }

    public synchronized List<IncompleteTransactionBean> getTransactions() {
        return new ArrayList<>(transactions);
    }

    public void checkIncompleteTransaction4Upload() {
        final List<IncompleteTransactionBean> pending = getTransactions();
        if (pending.isEmpty() || GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            return;
        }
        XDLogger.i("checkIncompleteTransaction4Upload: " + pending.size() + " incomplete transaction(s)");
        TDSGlobalPaymentComponent.getInstance().queryAllPurchase()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(purchases -> {
                    Set<String> usedTokens = new HashSet<>();
                    for (IncompleteTransactionBean bean : pending) {
                        PurchaseDetails owned = null;
                        for (PurchaseDetails purchase : purchases) {
                            if (TextUtils.equals(purchase.productId, bean.productId) && !usedTokens.contains(purchase.purchaseToken)) {
                                owned = purchase;
                                break;
                            }
                        }
                        if (owned == null) {
                            // nothing of it is owned: the flow never finished or the purchase is settled
                            removeTransaction(bean);
                        } else if (owned.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            usedTokens.add(owned.purchaseToken);
                            upload(bean, owned);
                        }
                    }
                }, e -> XDLogger.w("checkIncompleteTransaction4Upload query purchases error: " + e.getMessage()));
    }

    private void upload(IncompleteTransactionBean bean, PurchaseDetails purchase) {
        TDSGlobalPaymentComponent component = TDSGlobalPaymentComponent.getInstance();
        component.uploadPayCertificate(bean.gameOrderId, bean.productId, purchase.purchaseToken,
                        bean.xdTradeNo == null ? "" : bean.xdTradeNo, purchase.orderId, bean.orderType, bean.serverId, bean.roleId, bean.ext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.isSuccess) {
                        component.consumeGooglePurchaseInBackground(bean.xdTradeNo, purchase.originPurchase);
                    } else {
                        XDLogger.w("incomplete transaction upload refused: " + bean.productId);
                    }
                }, e -> XDLogger.w("incomplete transaction upload error: " + e.getMessage()));
    }

    private void save() {
        SP.getSP(SP_NAME).putString(KEY_TRANSACTIONS, GsonUtils.obj2Json(transactions));
    }
}
