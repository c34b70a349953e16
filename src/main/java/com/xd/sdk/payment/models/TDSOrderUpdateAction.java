/*
 * Purchase-update action that pairs purchase details with an integer order status, on top of the
 * parent's weak Activity reference. Both added fields are final, so an instance cannot change
 * after construction.
 */
package com.xd.sdk.payment.models;

import android.app.Activity;

import com.xd.sdk.payment.entities.PurchaseDetails;

import java.lang.ref.WeakReference;

public class TDSOrderUpdateAction extends TDSPurchaseUpdateAction {
    public final PurchaseDetails purchaseDetails;
    public final int orderStatus;

    public TDSOrderUpdateAction(WeakReference<Activity> weRef, PurchaseDetails purchaseDetails, int orderStatus) {
        super(weRef);
        this.purchaseDetails = purchaseDetails;
        this.orderStatus = orderStatus;

    }
}
