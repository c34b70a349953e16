// Stand-in for the TikTok open SDK's media (com.tiktok.open.sdk): see ShareApi.
package com.tiktok.open.sdk.share.model;

import com.tiktok.open.sdk.share.MediaType;

import java.util.ArrayList;

public class MediaContent {
    public final MediaType mediaType;
    public final ArrayList<String> mediaPaths;

    public MediaContent(MediaType mediaType, ArrayList<String> mediaPaths) {
        this.mediaType = mediaType;
        this.mediaPaths = mediaPaths;
    }
}
