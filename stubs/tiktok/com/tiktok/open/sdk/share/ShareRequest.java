// Stand-in for the TikTok open SDK's share request (com.tiktok.open.sdk): see ShareApi.
package com.tiktok.open.sdk.share;

import com.tiktok.open.sdk.share.model.MediaContent;

public class ShareRequest {
    final String clientKey;
    final MediaContent mediaContent;
    final Format format;
    final String packageName;
    final String resultActivityFullPath;

    public ShareRequest(String clientKey, MediaContent mediaContent, Format format, String packageName,
                        String resultActivityFullPath) {
        this.clientKey = clientKey;
        this.mediaContent = mediaContent;
        this.format = format;
        this.packageName = packageName;
        this.resultActivityFullPath = resultActivityFullPath;
    }
}
