package com.xd.example;

/** The tests' hold on WeChat's payment service, which the example's WeChat answers through: only a test makes it pay. */
public final class WeChatPayService {
    private WeChatPayService() {
    }

    public static void pays(boolean pays) {
        PayApps.weChatPays = pays;
    }
}
