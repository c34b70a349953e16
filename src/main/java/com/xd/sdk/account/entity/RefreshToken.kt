package com.xd.sdk.account.entity;

import com.xd.sdk.common.bean.XDAccessToken;

/**
 * Answer of /api/login/v1/token/refresh: updated tells whether a newly issued token came with it.
 */
public class RefreshToken {
    private boolean updated;
    private XDAccessToken token;

    public boolean isUpdated() {
        return updated;
    }

    public XDAccessToken getToken() {
        return token;
    }
}
