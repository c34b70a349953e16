// Stand-in for the Douyin open SDK (com.bytedance.sdk.open), which the registry does not serve: a
// share is handed to the installed Douyin app (com.ss.android.ugc.aweme or its lite edition) with
// the caller's entry activity; Douyin answers by starting that activity with "douyin_resp_type"
// (4 for a share), "douyin_error_code" (0 done, -2 cancel, else failed), "douyin_sub_error_code"
// and "douyin_error_msg", which handleIntent reads.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MixObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import java.util.ArrayList;

public class DouYinOpenApiFactory {
    static final String[] DOUYIN_PACKAGES = {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"};
    private static DouYinOpenConfig config;
    private static boolean debuggable;

    public static DouYinOpenConfig getConfig() {
        return config;
    }

    /**
     * Returns nothing here, while the SDK's init returns a boolean.
     */
    public static void init(DouYinOpenConfig openConfig) {
        config = openConfig;
    }

    public static void setDebuggable(boolean value) {
        debuggable = value;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new Api(activity);
    }

    private static final class Api implements DouYinOpenApi {
        private final Activity activity;

        Api(Activity activity) {
            this.activity = activity;
        }

        private String installedPackage() {
            for (String pkg : DOUYIN_PACKAGES) {
                try {
                    activity.getPackageManager().getPackageInfo(pkg, 0);
                    return pkg;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return null;
        }

        @Override
        public boolean isAppInstalled() {
            return installedPackage() != null;
        }

        /** Every Douyin edition this stand-in knows takes images and videos in one post. */
        @Override
        public boolean isAppSupportMixShare() {
            return isAppInstalled();
        }

        @Override
        public boolean share(Share.Request request) {
            String pkg = installedPackage();
            if (pkg == null || config == null || request.mMediaContent == null || request.mMediaContent.mMediaObject == null) {
                return false;
            }
            Object media = request.mMediaContent.mMediaObject;
            ArrayList<String> paths = media instanceof MixObject ? ((MixObject) media).mMediaPaths
                    : media instanceof VideoObject ? ((VideoObject) media).mVideoPaths : ((ImageObject) media).mImagePaths;
            if (paths == null || paths.isEmpty()) return false;
            Intent intent = new Intent("com.bytedance.sdk.open.aweme.action.SHARE").setPackage(pkg)
                    .putExtra("client_key", config.clientKey).putExtra("caller_package", activity.getPackageName())
                    .putExtra("caller_local_entry", request.callerLocalEntry).putExtra("media_kind", media.getClass().getSimpleName())
                    .putStringArrayListExtra("media_paths", paths).putExtra("new_share", request.newShare).putExtra("debug", debuggable);
            if (request.shareParam != null && request.shareParam.titleObject != null) {
                intent.putExtra("title", request.shareParam.titleObject.title);
            }
            activity.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IApiEventHandler handler) {
            if (intent == null || !intent.hasExtra("douyin_resp_type")) {
                handler.onErrorIntent(intent);
                return false;
            }
            // Every answer becomes a Share.Response whatever douyin_resp_type holds, and onReq is
            // never called, while the SDK builds the response type that the intent names.
            Share.Response response = new Share.Response();
            response.errorCode = intent.getIntExtra("douyin_error_code", -1);
            response.subErrorCode = intent.getIntExtra("douyin_sub_error_code", 0);
            response.errorMsg = intent.getStringExtra("douyin_error_msg");
            response.extras = intent.getExtras();
            handler.onResp(response);
            return true;
        }
    }
}
