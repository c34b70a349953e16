/*
 * Requests that SupportViewModel.onAction handles; Get asks for the support page address.
 */
package com.xd.sdk.support.ui

import com.xd.sdk.support.domain.model.CustomerServiceReqParams

internal sealed class SupportAction {
    /**
     * 获取客服页面地址
     */
    data class Get(val params: CustomerServiceReqParams) : SupportAction()
}
