/*
 * Base Action for purchase updates. It holds the Activity through a WeakReference, so a pending
 * action does not keep the Activity alive, and get() may return null once it is collected.
 */
package com.xd.sdk.payment.models;

import android.app.Activity;

import com.xd.sdk.common.model.Action;

import java.lang.ref.WeakReference;

public class TDSPurchaseUpdateAction extends Action {
    public WeakReference<Activity> contextWeakReference;

    public TDSPurchaseUpdateAction(WeakReference<Activity> weRef) {
        this.contextWeakReference = weRef;
    }
}
