// Stand-in for the Douyin open SDK's share extras (com.bytedance.sdk.open): see DouYinOpenApiFactory.
package com.bytedance.sdk.open.aweme.base;

public class ShareParam {
    public TitleObject titleObject;
}
