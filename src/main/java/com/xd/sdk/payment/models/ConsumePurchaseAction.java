/*
 * Action that bundles consume-purchase parameters with an integer delay; both fields stay public
 * and mutable after construction.
 */
package com.xd.sdk.payment.models;

import com.xd.sdk.common.model.Action;

public class ConsumePurchaseAction extends Action {
    public ConsumePurchaseParams params;
    public int delay;

    public ConsumePurchaseAction(ConsumePurchaseParams params, int delay) {
        this.params = params;
        this.delay = delay;
    }
}
