// Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk:alipaysdk-android, see PayTask): which Alipay the
// SDK pays with, the online app or the sandbox one.
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }

    public static boolean isSandBox() {
        return env == EnvEnum.SANDBOX;
    }
}
