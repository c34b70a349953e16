/*
 * Action carrying one legacy order, fixed at construction in a final field; the constructor does
 * not check it for null.
 */
package com.xd.sdk.payment.models;

import com.xd.sdk.common.model.Action;
import com.xd.sdk.payment.entities.LegacyOrder;

public class DealLegacyOrderAction extends Action {
    public final LegacyOrder legacyOrder;

    public DealLegacyOrderAction(LegacyOrder legacyOrder) {
        this.legacyOrder = legacyOrder;
    }
}
