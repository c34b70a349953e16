// Stand-in for the UnionPay SDK's UPSEInfoResp (the UPPay control, not served by any registry): the error
// texts its pay control reports.
package com.unionpay;

public class UPSEInfoResp {
    public static final String ERROR_TIMEOUT = "timeout";
}
