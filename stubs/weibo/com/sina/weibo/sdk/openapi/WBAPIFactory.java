// Stand-in for the Weibo SDK (com.sina.weibo.sdk). The registry serves io.github.sinaweibosdk:core,
// but its registerApp loads the SDK's ARM-only native library and signs a visitor in at Weibo's
// server, and it refuses to share until that answers, which cannot happen here. This one hands a
// share to the installed Weibo app (com.sina.weibo) for a result; the answer comes back as
// "_weibo_resp_errcode" (0 done, 1 cancel, 2 failed with "_weibo_resp_errstr").
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final int REQUEST_SHARE = 0x5eb0;

    public static IWBAPI createWBAPI(Activity activity) {
        return new Api(activity);
    }

    private static final class Api implements IWBAPI {
        private final Context context;
        private AuthInfo authInfo;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public void registerApp(Context context, AuthInfo authInfo) {
            this.authInfo = authInfo;
        }

        @Override
        public boolean isWBAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            if (authInfo == null) throw new IllegalStateException("please register the app before sharing");
            Intent intent = new Intent("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY").setPackage(WEIBO_PACKAGE)
                    .putExtra("appKey", authInfo.getAppKey()).putExtra("clientOnly", clientOnly);
            if (message.textObject != null) intent.putExtra("text", message.textObject.text);
            if (message.imageObject != null) intent.putExtra("imageData", message.imageObject.imageData);
            if (message.videoSourceObject != null) {
                intent.putExtra("videoPath", message.videoSourceObject.videoPath).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (message.superGroupObject != null) {
                intent.putExtra("sgName", message.superGroupObject.sgName).putExtra("secName", message.superGroupObject.secName)
                        .putExtra("sgExtParam", message.superGroupObject.sgExtParam);
            }
            activity.startActivityForResult(intent, REQUEST_SHARE);
        }

        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            if (data == null) {
                callback.onCancel();
                return;
            }
            int code = data.getIntExtra("_weibo_resp_errcode", -1);
            if (code == 0) {
                callback.onComplete();
            } else if (code == 1) {
                callback.onCancel();
            } else {
                callback.onError(new UiError(code, data.getStringExtra("_weibo_resp_errstr"), "share"));
            }
        }
    }
}
