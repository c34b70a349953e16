/*
 * Shows refund records in a RecyclerView using two card kinds, chosen per item by its platform
 * field: a reminder card with fixed text and an order card with id, price and an optional repay
 * button. Repay taps are not handled here; they are published as RepayAction events on a
 * PublishSubject supplied through bindSubject. The owner keeps the rows in step by replacing the
 * whole list or removing one entry by order id, and each change triggers a full refresh.
 */
package com.xd.sdk.payment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xd.sdk.common.utils.Res;
import com.xd.sdk.payment.R;
import com.xd.sdk.payment.entities.LegacyOrderInfo;
import com.xd.sdk.payment.entities.RefundDetails;
import com.xd.sdk.payment.models.RepayAction;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RefundListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes produced by getItemViewType and matched again in onCreateViewHolder, so the
     * two must stay distinct.
     */
    public static int ANDROID_REFUND_CARD = 1;
    public static int IOS_REFUND_CARD = 2;
    /**
     * Starts empty so getItemCount returns 0 before any data arrives; the constructor and
     * updateRefundDetailsList store the caller's list reference itself, so reomveItem changes that
     * same list.
     */
    List<RefundDetails> data = new ArrayList<>();
    private PublishSubject<RepayAction> eventsSubject;

    public RefundListAdapter() {

    }

    public RefundListAdapter(List<RefundDetails> data) {
        this.data = data;
    }

    /**
     * Must be called before any repay button is tapped, because the click handler calls onNext on
     * this field directly.
     */
    public void bindSubject(final @NonNull PublishSubject<RepayAction> eventsSubject) {
        this.eventsSubject = eventsSubject;
    }

    /**
     * Removes only the first row whose tradeNo equals orderInfo.orderId (Objects.equals, so two
     * nulls also match); with no match the list is unchanged but the view is still fully redrawn.
     */
    public void reomveItem(LegacyOrderInfo orderInfo) {
        RefundDetails refundDetails = null;
        for (RefundDetails item : data) {
            if (Objects.equals(item.tradeNo, orderInfo.orderId)) {
                refundDetails = item;
                break;
            }
        }
        if (refundDetails != null) {
            data.remove(refundDetails);
        }
        notifyDataSetChanged();
    }

    public void updateRefundDetailsList(List<RefundDetails> list) {
        data = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Platform 1 selects the reminder card; every other value, for example 0 or 2, selects the
        // order card.
        if (data.get(position).platform == 1) {
            return IOS_REFUND_CARD;
        } else {
            return ANDROID_REFUND_CARD;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == IOS_REFUND_CARD) {
            return new IOSRefundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.xdg_pay_itemview_ios_refund_remind, parent, false));
        } else {
            return new RefundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.xdg_pay_itemview_refund_product, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Read for every position but used only by the order card; the reminder card always shows
        // the same localized text.
        final  RefundDetails refundDetails = data.get(position);
        if (holder instanceof IOSRefundViewHolder) {
            renderIOSRefundRemindCard((IOSRefundViewHolder) holder);
        } else {
            renderAndroidRefundCard((RefundViewHolder) holder, refundDetails);
        }
    }

    private void renderIOSRefundRemindCard (IOSRefundViewHolder holder) {
        holder.iosRemindTextView.setText(Res.getStringValue(holder.itemView.getContext(), "tds_refund_ios_pay_tip"));
    }

    private void renderAndroidRefundCard(RefundViewHolder holder, final RefundDetails refundDetails) {
        holder.orderIdTextView.setText("ID " + refundDetails.tradeNo);
        holder.priceTextView.setText(refundDetails.price);

        // Visibility is set in both branches because holders are recycled: a row with supplyStatus
        // 1 would otherwise leave its button showing on a later row with status 0.
        if (1 == refundDetails.supplyStatus) {
            holder.repayTextView.setText(Res.getStringValue(holder.itemView.getContext(), "tds_refund_action"));
            holder.repayTextView.setVisibility(View.VISIBLE);
        } else {
            holder.repayTextView.setVisibility(View.GONE);
        }

        // Attached again on every bind so the click reports the item now shown in this holder, not
        // one it displayed before recycling.
        holder.repayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventsSubject.onNext(new RepayAction(refundDetails));
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private static class RefundViewHolder extends RecyclerView.ViewHolder {
        TextView orderIdTextView;
        TextView priceTextView;
        TextView repayTextView;

        public RefundViewHolder(@NonNull View itemView) {
            super(itemView);
            orderIdTextView = itemView.findViewById(R.id.orderIdTextView);
            priceTextView = itemView.findViewById(R.id.priceTextView);
            repayTextView = itemView.findViewById(R.id.repayTextView);
        }
    }

    private static class IOSRefundViewHolder extends RecyclerView.ViewHolder {
        TextView iosRemindTextView;

        public IOSRefundViewHolder(@NonNull View view) {
            super(view);
            // The reminder text lives in the view with id iv_ios_refund_warning_tips in the
            // xdg_pay_itemview_ios_refund_remind layout.
            iosRemindTextView = view.findViewById(R.id.iv_ios_refund_warning_tips);
        }
    }
}
