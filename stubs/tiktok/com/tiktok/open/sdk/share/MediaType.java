// Stand-in for the TikTok open SDK's media kinds (com.tiktok.open.sdk): see ShareApi.
package com.tiktok.open.sdk.share;

public enum MediaType {
    IMAGE, VIDEO
}
