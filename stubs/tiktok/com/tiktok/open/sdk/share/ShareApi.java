// Stand-in for the TikTok open SDK's share (com.tiktok.open.sdk), which the registry does not
// serve: the request goes to the installed TikTok app, which answers by starting the caller's
// result activity with "tiktok_share_success", "tiktok_sub_error_code" (20013 or -2: cancelled)
// and "tiktok_error_msg"; getShareResponseFromIntent reads them.
package com.tiktok.open.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class ShareApi {
    private final Activity activity;

    public ShareApi(Activity activity) {
        this.activity = activity;
    }

    /** False when TikTok is missing or the request has no client key or no media. */
    public boolean share(ShareRequest request) {
        String pkg = TikTokAppCheckUtil.installedPackage(activity);
        if (pkg == null || request.clientKey.isEmpty() || request.mediaContent.mediaPaths.isEmpty()) return false;
        activity.startActivity(new Intent("com.tiktok.open.sdk.action.SHARE").setPackage(pkg)
                .putExtra("client_key", request.clientKey).putExtra("media_type", request.mediaContent.mediaType.name())
                .putStringArrayListExtra("media_paths", request.mediaContent.mediaPaths).putExtra("format", request.format.name())
                .putExtra("caller_package", request.packageName).putExtra("caller_result_activity", request.resultActivityFullPath));
        return true;
    }

    /** TikTok's answer carried by this intent, or null when it carries none. */
    public ShareResponse getShareResponseFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("tiktok_share_success")) return null;
        boolean success = intent.getBooleanExtra("tiktok_share_success", false);
        Integer subErrorCode = intent.hasExtra("tiktok_sub_error_code") ? intent.getIntExtra("tiktok_sub_error_code", 0) : null;
        return new ShareResponse(success, subErrorCode, intent.getStringExtra("tiktok_error_msg"), intent.getExtras());
    }
}
