/*
 * Action wrapping one refund details record. The field is public and not final, so it can be
 * replaced after construction.
 */
package com.xd.sdk.payment.models;

import com.xd.sdk.common.model.Action;
import com.xd.sdk.payment.entities.RefundDetails;

public class RepayAction extends Action {
    public RefundDetails refundDetails;

    public RepayAction(RefundDetails refundDetails) {
        this.refundDetails = refundDetails;
    }
}
