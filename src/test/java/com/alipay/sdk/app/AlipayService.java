package com.alipay.sdk.app;

/** The tests' hold on the Alipay stand-in's payment service: only a test makes it pay. */
public final class AlipayService {
    private AlipayService() {
    }

    public static void pays(boolean pays) {
        PayTask.servicePays = pays;
    }
}
