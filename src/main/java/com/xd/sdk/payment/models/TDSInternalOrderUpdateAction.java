/*
 * Purchase-update action that adds a final legacy order info next to the weakly held Activity kept
 * by its parent. The parent constructor stores the reference before orderInfo is assigned.
 */
package com.xd.sdk.payment.models;

import android.app.Activity;

import com.xd.sdk.payment.entities.LegacyOrderInfo;

import java.lang.ref.WeakReference;

public class TDSInternalOrderUpdateAction extends TDSPurchaseUpdateAction {
    public final LegacyOrderInfo orderInfo;

    public TDSInternalOrderUpdateAction(WeakReference<Activity> weRef, LegacyOrderInfo orderInfo) {
        super(weRef);
        this.orderInfo = orderInfo;

    }
}
