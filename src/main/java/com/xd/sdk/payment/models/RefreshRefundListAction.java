/*
 * Marker Action with no fields; only its type tells it apart from other actions.
 */
package com.xd.sdk.payment.models;

import com.xd.sdk.common.model.Action;

public class RefreshRefundListAction extends Action {
}
