// Stand-in for the Xiaohongshu share SDK's media file (com.xingin.xhssharesdk): see XhsShareSdk.
package com.xingin.xhssharesdk.model.sharedata;

public class XhsImageResourceBean {
    public final String url;

    private XhsImageResourceBean(String url) {
        this.url = url;
    }

    public static XhsImageResourceBean fromUrl(String url) {
        return new XhsImageResourceBean(url);
    }
}
