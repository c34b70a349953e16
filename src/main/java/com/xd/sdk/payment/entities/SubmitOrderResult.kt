package com.xd.sdk.payment.entities;

/**
 * Whether the server accepted an uploaded purchase token.
 */
public class SubmitOrderResult {
    public boolean isSuccess;
}
