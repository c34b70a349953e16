package com.xd.stub.server;

/** The tests' hold on the card processor behind the backend stand-in's web pay page: only a test makes it pay. */
public final class WebPayService {
    private WebPayService() {
    }

    public static void pays(boolean pays) {
        Payments.processorPays = pays;
    }
}
