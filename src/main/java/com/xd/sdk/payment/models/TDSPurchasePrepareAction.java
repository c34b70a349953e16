/*
 * Purchase-update action carrying an integer stage beside the parent's weak Activity reference.
 * Unlike its sibling actions, this field is mutable.
 */
package com.xd.sdk.payment.models;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class TDSPurchasePrepareAction extends TDSPurchaseUpdateAction {
    public int stage;

    public TDSPurchasePrepareAction(WeakReference<Activity> weakReference, int stage) {
        super(weakReference);
        this.stage = stage;
    }
}
