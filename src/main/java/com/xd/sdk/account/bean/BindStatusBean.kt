package com.xd.sdk.account.bean;

/**
 * Answer of a bind or unbind: whether it took effect.
 */
public class BindStatusBean {
    private boolean status;

    public boolean isStatus() {
        return status;
    }
}
