// Stand-in for the TikTok open SDK's post format (com.tiktok.open.sdk): see ShareApi.
package com.tiktok.open.sdk.share;

public enum Format {
    DEFAULT
}
