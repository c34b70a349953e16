// Stand-in for the Douyin open SDK's media (com.bytedance.sdk.open): see DouYinOpenApiFactory.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class VideoObject implements IMediaObject {
    public ArrayList<String> mVideoPaths;
}
