// Stand-in for the Xiaohongshu share SDK's note video (com.xingin.xhssharesdk): see XhsShareSdk.
package com.xingin.xhssharesdk.model.sharedata;

public class XhsVideoInfo {
    public final XhsVideoResourceBean video;

    public XhsVideoInfo(XhsVideoResourceBean video) {
        this.video = video;
    }
}
