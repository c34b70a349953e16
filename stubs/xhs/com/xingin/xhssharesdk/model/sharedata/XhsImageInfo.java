// Stand-in for the Xiaohongshu share SDK's note images (com.xingin.xhssharesdk): see XhsShareSdk.
package com.xingin.xhssharesdk.model.sharedata;

import java.util.List;

public class XhsImageInfo {
    public final List<XhsImageResourceBean> images;

    public XhsImageInfo(List<XhsImageResourceBean> images) {
        this.images = images;
    }
}
