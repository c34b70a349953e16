// Stand-in for the Weibo SDK's video part (com.sina.weibo.sdk): see WBAPIFactory.
package com.sina.weibo.sdk.api;

import android.net.Uri;

public class VideoSourceObject {
    public Uri videoPath;
}
