// Stand-in for the Kuaishou open SDK (com.kwai.opensdk.sdk), which the registry does not serve: a
// request goes to the first installed Kuaishou app of its platform list; the app answers with the
// broadcast "com.kwai.opensdk.action.RESPONSE" carrying "session_id", "error_code" (1 done, -1
// cancel, else failed) and "error_msg", which reaches the listener of the same session.
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.SinglePictureEdit;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoEdit;
import com.kwai.opensdk.sdk.utils.KwaiPlatformUtil;

import java.util.ArrayList;
import java.util.UUID;

public class KwaiOpenAPI {
    public static final String ACTION_RESPONSE = "com.kwai.opensdk.action.RESPONSE";

    private final Context context;
    private final String sessionId = UUID.randomUUID().toString();
    private OpenSdkConfig config = new OpenSdkConfig.Builder().build();
    private String appId;
    private BroadcastReceiver receiver;

    public KwaiOpenAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOpenSdkConfig(OpenSdkConfig config) {
        this.config = config;
    }

    public void updateKwaiAppId(String appId) {
        this.appId = appId;
    }

    public String getOpenAPISessionId() {
        return sessionId;
    }

    public void addKwaiAPIEventListerer(IKwaiAPIEventListener listener) {
        removeKwaiAPIEventListerer();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!sessionId.equals(intent.getStringExtra("session_id"))) return;
                BaseResp resp = new BaseResp();
                resp.errorCode = intent.getIntExtra("error_code", 0);
                resp.errorMsg = intent.getStringExtra("error_msg");
                listener.onRespResult(resp);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ACTION_RESPONSE), Context.RECEIVER_EXPORTED);
    }

    public void removeKwaiAPIEventListerer() {
        if (receiver != null) context.unregisterReceiver(receiver);
        receiver = null;
    }

    /** False when no app of the request's platforms is installed or no app id is set. */
    public boolean sendReq(BaseReq req, Activity activity) {
        ArrayList<String> installed = KwaiPlatformUtil.validateAppInstalled(activity, req.platformArray);
        if (installed.isEmpty() || appId == null) return false;
        Intent intent = new Intent("com.kwai.opensdk.action.POST_SHARE")
                .setPackage(KwaiPlatformUtil.getPlatformPackageName(installed.get(0)))
                .putExtra("app_id", appId).putExtra("session_id", req.sessionId).putExtra("transaction", req.transaction)
                .putExtra("caller_package", activity.getPackageName());
        if (req instanceof SingleVideoEdit.Req && ((SingleVideoEdit.Req) req).mediaInfo != null) {
            intent.putExtra("kind", "video").putStringArrayListExtra("media", ((SingleVideoEdit.Req) req).mediaInfo.mMultiMediaAssets)
                    .putExtra("tag", ((SingleVideoEdit.Req) req).mediaInfo.mTag);
        } else if (req instanceof SinglePictureEdit.Req && ((SinglePictureEdit.Req) req).mediaInfo != null) {
            intent.putExtra("kind", "picture").putStringArrayListExtra("media", ((SinglePictureEdit.Req) req).mediaInfo.mMultiMediaAssets)
                    .putExtra("tag", ((SinglePictureEdit.Req) req).mediaInfo.mTag);
        }
        if (config.newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (config.clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        return true;
    }
}
