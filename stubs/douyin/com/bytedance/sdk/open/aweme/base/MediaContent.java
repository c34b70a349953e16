// Stand-in for the Douyin open SDK's media holder (com.bytedance.sdk.open): see DouYinOpenApiFactory.
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public IMediaObject mMediaObject;
}
