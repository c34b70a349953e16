package com.unionpay.payment;

/** The tests' hold on the UnionPay stand-in's payment service: only a test makes it pay. */
public final class UnionPayService {
    private UnionPayService() {
    }

    public static void pays(boolean pays) {
        PayController.servicePays = pays;
    }
}
