package com.xd.sdk.account.bean;

import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.common.config.TDSConfig;
import com.xd.sdk.common.entities.LoginEntryType;

/**
 * One row of the user center: a login type, whether it is bound, its saved token and openId.
 */
public class AccountBindBean {
    private final SignInToken token;
    private final LoginEntryType loginEntryType;
    private final boolean isBind;
    private final TDSConfig.BindEntriesConfig accountBindConfig;
    private final String openId;

    public AccountBindBean(SignInToken token, LoginEntryType loginEntryType, boolean isBind,
                           TDSConfig.BindEntriesConfig accountBindConfig, String openId) {
        this.token = token;
        this.loginEntryType = loginEntryType;
        this.isBind = isBind;
        this.accountBindConfig = accountBindConfig;
        this.openId = openId;
    }

    public SignInToken getToken() {
        return token;
    }

    public LoginEntryType getLoginEntryType() {
        return loginEntryType;
    }

    public boolean isBind() {
        return isBind;
    }

    public TDSConfig.BindEntriesConfig getAccountBindConfig() {
        return accountBindConfig;
    }

    public String getOpenId() {
        return openId;
    }
}
