/*
 * Loads refund records for the current region, filters them for display, and keeps them fresh by
 * polling while the view is alive. fetchRepayList does the first load with loading and error
 * feedback, and every load with records, as well as every failed load, ends in
 * view.refreshRefundDelay, which the view turns into startUpdateRepayListTimer. repayProduct stops
 * the timer and all fetches, runs a payment for one record, and asks for polling again on any
 * result. oldUiRefundList, the last list handed to the view, is shared between the fetch and
 * payment paths.
 */
package com.xd.sdk.payment.ui.repay;

import android.app.Activity;
import android.content.Context;

import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.entities.LegacyOrderInfo;
import com.xd.sdk.payment.entities.RefundDetails;
import com.xd.sdk.payment.entities.RefundDetailsWrapper;
import com.xd.sdk.payment.impl.CNPaymentComponent;
import com.xd.sdk.payment.impl.TDSGlobalPaymentComponent;
import com.xd.sdk.payment.wallet.LegacyPaymentResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RepayProductListPresenter {

    /**
     * Polling timer, kept apart from subscriptions so that startUpdateRepayListTimer can tell
     * whether one is running.
     */
    private Disposable timerSubscription;
    /**
     * Every fetch subscription; cancelPreTask disposes all of them.
     */
    private List<Disposable> subscriptions = new ArrayList<>();
    /**
     * Last list given to updateView, in display order; repayProduct rebuilds it after a successful
     * payment.
     */
    private List<RefundDetails> oldUiRefundList = new ArrayList<>();

    private List<RefundDetails> originRefundList = new ArrayList<>();

    /**
     * Stays empty until a first fetch succeeds while a user is logged in; polls do not update it.
     */
    private String reportUserId = "";

    /**
     * Private, so a presenter is never built without a view.
     */
    private RepayProductListPresenter() {

    }

    private RepayProductListView view;

    public RepayProductListPresenter(RepayProductListView view) {
        this.view = view;
    }

    private void addToDisposable(Disposable toDisposable) {
        subscriptions.add(toDisposable);
    }

    public void startUpdateRepayListTimer() {


        // At most one timer runs. Repeated refresh requests while it is live do nothing, so each
        // poll result calling refreshRefundDelay does not stack timers.
        if (timerSubscription != null && !timerSubscription.isDisposed()) {
            return;
        }

        XDLogger.i("startUpdateRepayListTimer");

        // The first poll comes after 1000 ms and then every 6000 ms, with ticks at 1 s, 7 s, 13 s
        // and so on, each running updateRepayList on the main thread.
        timerSubscription = Observable.interval(1000, 6000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {

                        updateRepayList();
                    }
                });


    }

    public void fetchRepayList() {

        Observable<RefundDetailsWrapper> fetchRefundList = null;
        // The CN region reads from CNPaymentComponent, and any other region reads from
        // TDSGlobalPaymentComponent.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            fetchRefundList = CNPaymentComponent.queryRefundList();
        } else {
            fetchRefundList = TDSGlobalPaymentComponent.getInstance().fetchRefundList();
        }

        addToDisposable(fetchRefundList.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RefundDetailsWrapper>() {
                               @Override
                               public void accept(RefundDetailsWrapper refundDetailsWrapper) throws Exception {

                                   if (GlobalUserStore.INSTANCE.getCurrentXDUser() != null) {
                                       reportUserId = GlobalUserStore.INSTANCE.getCurrentXDUser().getId();
                                   }


                                   List<RefundDetails> originRefundDetailsList = refundDetailsWrapper.refundDetailsList;

                                   // noRefund is judged on the raw list, before filtering.
                                   boolean noRefund = originRefundDetailsList.size() == 0;


                                   List<RefundDetails> uiRefundList = new ArrayList<>();

                                   RefundDetails currentRefundDetails = null;
                                   boolean containsCurrent = false;
                                   // Records with platform 1 are kept whatever their supplyStatus
                                   // and are put first; others are kept only with supplyStatus 1.
                                   // For example, A (platform 2, status 1), B (platform 1) and C
                                   // (platform 2, status 3) give [B, A]. With several platform 1
                                   // records, only the last one seen is kept.
                                   for (int i = 0; i < originRefundDetailsList.size(); i++) {
                                       RefundDetails refundDetails = originRefundDetailsList.get(i);

                                       if (refundDetails.platform == 1) {
                                           containsCurrent = true;
                                           currentRefundDetails = refundDetails;
                                       } else {
                                           if (1 == refundDetails.supplyStatus) {
                                               uiRefundList.add(refundDetails);
                                           }
                                       }
                                   }
                                   if (containsCurrent) {
                                       uiRefundList.add(0, currentRefundDetails);
                                   }


                                   if (view != null) {
                                       view.updateView(uiRefundList, noRefund);
                                   }

                                   oldUiRefundList = uiRefundList;

                                   originRefundList = originRefundDetailsList;
                                   // Polling starts only when the server returned records; an
                                   // empty list closes the dialog instead.
                                   if (view != null && !noRefund) {
                                       view.refreshRefundDelay();
                                   }


                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {

                                   // A failed first load hides loading, shows the retry panel and
                                   // still starts polling, so a later poll can fill the list.
                                   if (view != null) {
                                       view.showLoading(false);
                                       view.refreshRefundDelay();
                                       view.showRefreshFailView(true);


                                   }


                               }
                           }, new Action() {
                               @Override
                               public void run() throws Exception {
                                   // Runs after onNext if the source completes, so loading is
                                   // dismissed even when updateView has just shown it for an empty
                                   // list.
                                   if (view != null) {
                                       view.showLoading(false);
                                   }

                               }
                           }, new Consumer<Disposable>() {
                               @Override
                               public void accept(Disposable disposable) throws Exception {
                                   // Runs on subscribe, before the request: it shows loading and
                                   // hides the retry panel.
                                   if (view != null) {


                                       view.showLoading(true);
                                       view.showRefreshFailView(false);


                                   }


                               }
                           }

                ));
    }

    /**
     * The poll queries the same region-dependent source as fetchRepayList(). A failed poll only
     * asks for polling again.
     */
    private void updateRepayList() {

        Observable<RefundDetailsWrapper> fetchRefundList = null;
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            fetchRefundList = CNPaymentComponent.queryRefundList();
        } else {
            fetchRefundList = TDSGlobalPaymentComponent.getInstance().fetchRefundList();
        }

        // Same filtering and view update as fetchRepayList, but with no loading feedback and no
        // change to reportUserId.
        addToDisposable(fetchRefundList.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RefundDetailsWrapper>() {
                               @Override
                               public void accept(RefundDetailsWrapper refundDetailsWrapper) throws Exception {


                                   List<RefundDetails> originRefundDetailsList = refundDetailsWrapper.refundDetailsList;

                                   boolean noRefund = originRefundDetailsList.size() == 0;


                                   List<RefundDetails> uiRefundList = new ArrayList<>();

                                   RefundDetails currentRefundDetails = null;
                                   boolean containsCurrent = false;
                                   for (int i = 0; i < originRefundDetailsList.size(); i++) {
                                       RefundDetails refundDetails = originRefundDetailsList.get(i);

                                       if (refundDetails.platform == 1) {
                                           containsCurrent = true;
                                           currentRefundDetails = refundDetails;
                                       } else {
                                           if (1 == refundDetails.supplyStatus) {
                                               uiRefundList.add(refundDetails);
                                           }
                                       }
                                   }
                                   if (containsCurrent) {
                                       uiRefundList.add(0, currentRefundDetails);
                                   }


                                   if (view != null) {
                                       view.updateView(uiRefundList, noRefund);
                                   }

                                   oldUiRefundList = uiRefundList;

                                   originRefundList = originRefundDetailsList;
                                   if (view != null && !noRefund) {
                                       view.refreshRefundDelay();
                                   }


                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {

                                   if (view != null) {


                                       // Errors are silent; polling is only asked to continue,
                                       // which does nothing while the timer is live.
                                       view.refreshRefundDelay();


                                   }


                               }
                           }

                ));
    }

    public void repayProduct(final RefundDetails refundDetails) {

        // In the CN region a fixed toast is shown and nothing else happens; polling keeps running
        // because cancelPreTask is not reached.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            if (view != null) {
                view.showToast("暂不支持补款，请联系客服处理");
            }

            return;
        }


        // Stops polling and in-flight fetches, so no poll result replaces oldUiRefundList while
        // the payment runs; both branches of the callback restart polling through
        // refreshRefundDelay.
        cancelPreTask();


        // The context must be an Activity for the cast below.
        if (view == null || view.getContext() == null) {
            return;
        }

        // Only tradeNo and productId come from the record; the other arguments are fixed values.
        LegacyOrderInfo orderInfo = new LegacyOrderInfo(refundDetails.tradeNo, refundDetails.productId, "", "", "",
                1,
                0, "", false);

        TDSGlobalPaymentComponent.getInstance().startPaymentProcess((Activity) view.getContext(), refundDetails.productId, new LegacyPaymentCallback<Object>(orderInfo) {
            @Override
            public void onPaymentCallback(LegacyPaymentResult result, Object refund) {

                // Code 60000 takes the success branch; any other code is logged and passed to
                // showErrorView.
                if (result.code == 60000) {


                    final List<RefundDetails> uiRefundList = new ArrayList<>();


                    // Marks the paid record by tradeNo with supplyStatus 5 and drops every status
                    // 5 record; for example, paying b from [X trade a, Y trade b] gives [X]. The
                    // status change is made in place on the objects held by oldUiRefundList.
                    for (RefundDetails oldRefundDetails : oldUiRefundList) {

                        if (oldRefundDetails.tradeNo.equals(refundDetails.tradeNo)) {

                            oldRefundDetails.supplyStatus = 5;
                        }

                        if (5 != oldRefundDetails.supplyStatus) {
                            uiRefundList.add(oldRefundDetails);
                        }
                    }


                    if (view != null) {
                        // noRefund is passed as false, so the dialog stays open even when the list
                        // becomes empty until a later poll reports otherwise.
                        view.updateView(uiRefundList, false);
                    }
                    oldUiRefundList = uiRefundList;

                    if (view != null) {
                        view.refreshRefundDelay();
                        view.repaySuccess(refundDetails);
                    }


                } else {
                    XDLogger.i("补款失败:" + result.code + "," + result.debugMessage);


                    if (view != null) {
                        view.refreshRefundDelay();

                        view.showErrorView((new Throwable(result.debugMessage)), result.code);
                    }


                }


            }
        });


    }


    /**
     * Can be called more than once, since already disposed subscriptions are skipped.
     */
    public void destroy() {


        cancelPreTask();


    }


    private void cancelPreTask() {
        for (Disposable disposable : subscriptions) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }

        }

        if (timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
        }
    }


    public String getReportUserId() {
        return reportUserId;
    }

    /**
     * Contract the dialog fulfils: refreshRefundDelay asks the view to start polling, and
     * getContext must return an Activity for repayProduct.
     */
    public interface RepayProductListView {

        void showToast(String message);

        void showLoading(boolean isShow);


        void updateView(List<RefundDetails> dataList, boolean noRefund);

        void showErrorView(Throwable throwable, int code);

        void showRefreshFailView(boolean isShow);


        void repaySuccess(RefundDetails refundDetails);


        void refreshRefundDelay();

        Context getContext();

    }
}
