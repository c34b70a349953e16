package com.xd.sdk.payment.constant;

/**
 * States the payment component reports to the UI (loading shown while PROCESSING or between START
 * and END).
 */
public final class Constants {
    private Constants() {
    }

    public static final class OrderStatus {
        public static final int PROCESSING = 1;
        public static final int FINISHED = 2;
    }

    public static final class PurchasePrepareStage {
        public static final int START = 1;
        public static final int END = 2;
    }
}
