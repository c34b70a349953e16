/*
 * Reports one outcome, either typed data or an XDGError, and DATA is contravariant.
 */
package com.xd.sdk.payment.callback

import com.xd.sdk.common.base.XDGError

interface PaymentResultCallback<in DATA> {

    fun onSuccess(data: DATA)

    fun onError(xdgError: XDGError)

}
