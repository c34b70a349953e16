// Stand-in for the Douyin open SDK's post title (com.bytedance.sdk.open): see DouYinOpenApiFactory.
package com.bytedance.sdk.open.aweme.base;

public class TitleObject {
    public String title;
}
