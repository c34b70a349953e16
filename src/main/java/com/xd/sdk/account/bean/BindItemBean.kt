package com.xd.sdk.account.bean;

/**
 * One bound account of /api/account/v1/bind/list.
 */
public class BindItemBean {
    public String loginName;
    public String openId;
}
