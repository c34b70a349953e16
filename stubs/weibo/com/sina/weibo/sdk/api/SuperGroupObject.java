// Stand-in for the Weibo SDK's super-group part (com.sina.weibo.sdk): see WBAPIFactory.
package com.sina.weibo.sdk.api;

public class SuperGroupObject {
    public String sgName;
    public String secName;
    public String sgExtParam;
}
