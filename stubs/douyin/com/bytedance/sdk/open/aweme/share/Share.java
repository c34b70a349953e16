// Stand-in for the Douyin open SDK's share request and answer (com.bytedance.sdk.open): see
// DouYinOpenApiFactory.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Share {
    public static final int TYPE_SHARE = 4;

    /**
     * Unlike the SDK's share request, this one has no hashtag list (mHashTagList).
     */
    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        public String callerLocalEntry;
        public boolean newShare;
        public ShareParam shareParam;

        @Override
        public int getType() {
            return TYPE_SHARE;
        }
    }

    public static class Response extends BaseResp {
        public int subErrorCode;

        @Override
        public int getType() {
            return TYPE_SHARE;
        }
    }
}
