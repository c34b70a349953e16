package com.xd.sdk.account.bean;

/**
 * Body of /api/account/v1/unbind: the login type to unbind, and the verification code where the
 * unbind asks for one.
 */
public class UnbindTypeBean {
    private final int type;
    private final String code;

    public UnbindTypeBean(int type) {
        this(type, null);
    }

    public UnbindTypeBean(int type, String code) {
        this.type = type;
        this.code = code;
    }

    public int getType() {
        return type;
    }
}
