package com.xd.sdk.payment.entities;

/**
 * The server's order: tradeNo is its number; payUrl, paymentEnvCode (1 sandbox), pollingTime and
 * timeExpire are for the CN channels.
 */
public class CheckPayResult {
    public String tradeNo;
    public String payUrl;
    public int paymentEnvCode;
    public int pollingTime;
    public long timeExpire;
}
