// Stand-in for the Douyin open SDK's media (com.bytedance.sdk.open): see DouYinOpenApiFactory.
package com.bytedance.sdk.open.aweme.base;

public interface IMediaObject {
}
