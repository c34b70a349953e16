// Stand-in for the Weibo SDK's text part (com.sina.weibo.sdk): see WBAPIFactory.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
