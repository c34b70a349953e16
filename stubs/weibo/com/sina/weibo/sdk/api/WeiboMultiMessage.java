// Stand-in for the Weibo SDK's share message (com.sina.weibo.sdk): see WBAPIFactory.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public VideoSourceObject videoSourceObject;
    public SuperGroupObject superGroupObject;
}
