/*
 * Shows a dialog listing refund records the user can pay for, and acts as the view half of a
 * presenter pair. onCreate builds a RepayProductListPresenter, then initView wires the views,
 * builds the adapter and asks the presenter for the list, so the presenter must exist before the
 * layout is set up. Taps on list items travel through eventsSubject to presenter.repayProduct.
 * Presenter calls to refreshRefundDelay travel through refreshRefundListSubject and start the
 * polling timer on the main thread. When a fetch reports no records, the completion callback runs
 * and the dialog closes, and onDestroy disposes every subscription made here.
 */
package com.xd.sdk.payment.ui.repay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.xd.sdk.account.XDGAccount;
import com.xd.sdk.common.R;
import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.ToastUtils;
import com.xd.sdk.common.utils.UIUtils;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.ui.BaseDialogFragment;
import com.xd.sdk.core.widget.LoadingManager;
import com.xd.sdk.payment.adapter.RefundListAdapter;
import com.xd.sdk.payment.entities.LegacyOrderInfo;
import com.xd.sdk.payment.entities.RefundDetails;
import com.xd.sdk.payment.models.RefreshRefundListAction;
import com.xd.sdk.payment.models.RepayAction;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RepayProductListDialogFragment extends BaseDialogFragment implements RepayProductListPresenter.RepayProductListView {

    /**
     * Used as the prefix of the dismiss log line.
     */
    public static final String TAG = RepayProductListDialogFragment.class.getSimpleName();
    /**
     * Bundle key for the region string, read back by initArguments, which falls back to an empty
     * string when the key or the arguments are absent.
     */
    public static final String ARGUMENT_REGION = "argument_region";
    public static final String ARGUMENT_SHOW_CUSTOMER_SERVICE = "argument_show_customer_service";
    public static final String ARGS_REPORT_INFO = "report_info";
    public static final int REFRESH_REFUNDS_PEROID = 5 * 1000;


    private TextView titleTextView;
    private TextView subTitleTextView;
    private TextView customServiceTextView;
    private RecyclerView refundListRecyclerView;
    private LinearLayout netErrorView;
    private TextView netErrorTextView;

    private RefundListAdapter refundListAdapter;
    private RepayProductListPresenter presenter;

    /**
     * Carries refresh requests from refreshRefundDelay to listenToRefreshReFundListEvent; it is
     * completed in onDestroy, after which further onNext calls reach no subscriber.
     */
    private final PublishSubject<RefreshRefundListAction> refreshRefundListSubject = PublishSubject.create();

    private String region = "";

    /**
     * Shared with the adapter through bindSubject; each RepayAction it emits starts a repayment.
     */
    private final PublishSubject<RepayAction> eventsSubject = PublishSubject.create();

    /**
     * Called at most once, because updateView clears it right after calling it.
     */
    private RepayCompleteCallback repayCompleteCallback;

    /**
     * Time of the last accepted customer-service click, -1 until the first one; it drives the 200
     * ms click guard.
     */
    private long lastClickTime = -1L;

    /**
     * Holds every subscription made by this fragment so onDestroy can dispose them together.
     */
    private List<Disposable> subscriptions = new ArrayList<>();

    @Override
    public int getLayoutResId() {
        return R.layout.tds_view_repay_list;
    }

    @Override
    public void initView(View view) {
        // Order matters: bindView sets the fields that initView() uses, and initView() builds
        // refundListAdapter before fetchRepayList can reach updateView.
        bindView(view);
        initArguments();
        initView();
        presenter.fetchRepayList();


    }

    @Override
    protected void onDialogBackPressed() {


    }

    @Override
    protected void setupDialogSize(int width, int height) {
        // The width and height passed in are ignored; the dialog is always 335 by 320 dp,
        // converted to pixels.
        super.setupDialogSize(UIUtils.INSTANCE.dp2px(335.0F), UIUtils.INSTANCE.dp2px(320.0F));
    }

    public void setRepayCompleteCallback(RepayCompleteCallback repayCompleteCallback) {
        this.repayCompleteCallback = repayCompleteCallback;
    }


    /**
     * Each LegacyOrderInfo emitted removes its item from the list through reomveItem. Emissions
     * must arrive after initView has built refundListAdapter, because accept uses it directly. The
     * subscription is disposed in onDestroy.
     */
    public void bindUpdateRepaySubject(PublishSubject<LegacyOrderInfo> subject) {
        addDisposable(subject.subscribeOn(AndroidSchedulers.mainThread())
                .
                        subscribe(new Consumer<LegacyOrderInfo>() {
                    @Override
                    public void accept(LegacyOrderInfo orderInfo) throws Exception {

                        refundListAdapter.reomveItem(orderInfo);


                    }
                }));
    }

    /**
     * Extends Serializable, so an implementation can be stored where a Serializable is required,
     * such as a Bundle.
     */
    public interface RepayCompleteCallback extends Serializable {

        void onComplete();
    }

    /**
     * Only the region goes into the arguments; the completion callback has to be set separately
     * through setRepayCompleteCallback.
     */
    public static RepayProductListDialogFragment newInstance(String region) {

        RepayProductListDialogFragment dialogFragment = new RepayProductListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_REGION, region);


        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    private void bindView(View view) {

        titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        subTitleTextView = (TextView) view.findViewById(R.id.subTitleTextView);
        customServiceTextView = (TextView) view.findViewById(R.id.customServiceTextView);
        refundListRecyclerView = (RecyclerView) view.findViewById(R.id.refundListRecyclerView);
        netErrorView = (LinearLayout) view.findViewById(R.id.netErrorView);
        netErrorTextView = (TextView) view.findViewById(R.id.netErrorTextView);


        // Tapping the network error panel repeats the first fetch, which shows loading again and
        // hides this panel when it subscribes.
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                presenter.fetchRepayList();
            }
        });

    }

    private void initView() {


        // When the activity is gone, nothing below runs, so no adapter is created and no event
        // listeners are subscribed.
        Activity context = getActivity();
        if (ActivityUtils.isActivityNotAlive(context)) {
            return;
        }

        titleTextView.setText(Res.getStringValue(context, "tds_refund_login_restrict_title"));
        subTitleTextView.setText(Res.getStringValue(context, "tds_refund_login_restrict_sub_title"));
        netErrorTextView.setText(Res.getStringValue(context, "tds_network_error_retry"));


        String customServiceTip = Res.getStringValue(context, "tds_refund_custom_service_tip");
        String customServiceContentWrapperTip = Res.getStringValue(context, "tds_refund_contact_custom_service");
        String customServiceTipTail = Res.getStringValue(context, "tds_refund_custom_service_tip_tail");

        SpannableString tip = new SpannableString(customServiceTip);
        // The lead-in text is coloured over its whole length; the link part takes its colour from
        // the ClickableSpan below.
        tip.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.color_222222)), 0, tip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString tailTip = null;
        if (!TextUtils.isEmpty(customServiceTipTail)) {
            tailTip = new SpannableString(customServiceTipTail);

        }

        // Without a configured report URL the line keeps its space in the layout but is hidden,
        // and the click handler below checks this visibility and then does nothing.
        if (TextUtils.isEmpty(XDConfigManager.getInstance().getXdConfig().reportUrl)) {
            customServiceTextView.setVisibility(View.INVISIBLE);
        }

        SpannableStringBuilder text = new SpannableStringBuilder(customServiceContentWrapperTip);

        text.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getActivity().getResources().getColor(R.color.tds_font_green));
            }

            @Override
            public void onClick(View view) {

                if (customServiceTextView.getVisibility() != View.INVISIBLE) {


                    // Clicks within 200 ms of the last accepted one are dropped. For example, a
                    // click at 1000 ms is accepted, one at 1150 ms is ignored, and one at 1250 ms
                    // opens customer service again.
                    if (lastClickTime == -1 || (System.currentTimeMillis() - lastClickTime) > 200) {
                        Activity context = getActivity();
                        if (context != null) {
                            XDGAccount.openCustomerService(context, null, null, null);
                        }

                        lastClickTime = System.currentTimeMillis();


                    }

                }
            }

        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The final text is the lead-in, then the clickable link, then the tail appended as plain
        // text when it is not empty.
        stringBuilder.append(tip).append(text);
        if (tailTip != null) {
            stringBuilder.append(customServiceTipTail);
        }

        // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent highlight
        // hides the press colour over the link.
        customServiceTextView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        customServiceTextView.setMovementMethod(LinkMovementMethod.getInstance());

        customServiceTextView.setText(stringBuilder);


        refundListAdapter = new RefundListAdapter();
        refundListAdapter.bindSubject(eventsSubject);
        // Predictive item animations are off for this list and change animations are disabled
        // below, so polling updates replace items without the default change cross-fade.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };


        refundListRecyclerView.setLayoutManager(layoutManager);
        refundListRecyclerView.setAdapter(refundListAdapter);
        if (refundListRecyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) refundListRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        listenToAdapterEvent();
        listenToRefreshReFundListEvent();

    }

    private void listenToAdapterEvent() {
        // Each item action from the adapter is handed to the presenter together with its
        // RefundDetails.
        addDisposable(eventsSubject.subscribe(new Consumer<RepayAction>() {
            @Override
            public void accept(RepayAction repayAction) throws Exception {


                presenter.repayProduct(repayAction.refundDetails);


            }
        }));
    }

    private void listenToRefreshReFundListEvent() {

        // Delivered on the main thread, so the presenter's timer is always started there; the
        // presenter ignores the request while a timer is already running.
        addDisposable(refreshRefundListSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RefreshRefundListAction>() {
                    @Override
                    public void accept(RefreshRefundListAction action) throws Exception {


                        presenter.startUpdateRepayListTimer();


                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                        // On error, loading is shown again only if the list is empty.
                        showLoading(refundListAdapter.getItemCount() == 0);

                    }
                }));

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in initView, because initView already calls into the presenter.
        presenter = new RepayProductListPresenter(this);

    }


    private void initArguments() {
        Bundle argument = getArguments();
        if (argument != null) {
            region = argument.getString(ARGUMENT_REGION, "");
        }
    }


    @Override
    public void showToast(String message) {

        Activity context = getActivity();
        if (ActivityUtils.isActivityNotAlive(context)) {
            return;
        }
        ToastUtils.showShort(context, message);
    }

    @Override
    public void showLoading(boolean isShow) {

        Activity context = getActivity();
        if (ActivityUtils.isActivityNotAlive(context)) {
            return;
        }

        if (isShow) {
            LoadingManager.showLoading(context, Integer.MAX_VALUE);
        } else {
            LoadingManager.dismissLoading();
        }
    }

    @Override
    public void updateView(List<RefundDetails> dataList, boolean noRefund) {

        // noRefund means the server list was empty, not that the filtered list is empty. A
        // non-empty server list with nothing displayable keeps the dialog open with loading
        // visible.
        if (noRefund) {
            XDLogger.i("updateView: no refund");
            if (repayCompleteCallback != null) {
                repayCompleteCallback.onComplete();
            }

            // Cleared so that a later noRefund result cannot call it a second time.
            repayCompleteCallback = null;
            dismissAllowingStateLoss();


            // Stops the polling timer and any in-flight fetch, so no further result arrives for
            // the dismissed dialog.
            presenter.destroy();


        } else {

            refundListAdapter.updateRefundDetailsList(dataList);


            // Loading stays up while the list has no items: an update with zero displayable
            // records shows it, and one with two records hides it.
            showLoading(refundListAdapter.getItemCount() == 0);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        XDLogger.i(TAG + " dismiss");

    }

    @Override
    public void showErrorView(Throwable throwable, int code) {
        Activity context = getActivity();
        if (ActivityUtils.isActivityNotAlive(context)) {
            return;
        }
        // Codes without an entry below fall back to the generic failure text.
        String error = Res.getStringValue(context, "tds_refund_fail");
        if (code == 60001) {
            error = Res.getStringValue(context, "tds_refund_fail");
        } else if (code == 60040) {
            error = Res.getStringValue(context, "tds_refund_net_fail");
        } else if (code == 60010) {
            error = Res.getStringValue(context, "tds_refund_cancel");
        } else if (code == 63002) {
            error = Res.getStringValue(context, "tds_purchase_processing");
        }

        ToastUtils.showShort(context,error);

        // With nothing listed, loading is shown again behind the toast.
        if (refundListAdapter.getItemCount() == 0) {
            showLoading(true);
        }
    }


    @Override
    public void showRefreshFailView(boolean isShow) {
        // GONE rather than INVISIBLE, so the hidden panel takes no space.
        netErrorView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void repaySuccess(RefundDetails refundDetails) {
        Activity context = getActivity();
        if (ActivityUtils.isActivityNotAlive(context)) {
            return;
        }
        ToastUtils.showShort(context, Res.getStringValue(context, "tds_refund_success"));


    }

    @Override
    public void refreshRefundDelay() {


        // Emits through the subject instead of calling the presenter directly, so the timer start
        // is moved onto the main thread.
        refreshRefundListSubject.onNext(new RefreshRefundListAction());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops presenter work first, then closes the refresh subject and disposes every
        // subscription made here; the loading overlay is dismissed last so it does not outlive the
        // dialog.
        presenter.destroy();
        refreshRefundListSubject.onComplete();
        for (Disposable disposable : subscriptions) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }

        LoadingManager.dismissLoading();

    }


    private void addDisposable(Disposable disposable) {
        subscriptions.add(disposable);

    }


}
