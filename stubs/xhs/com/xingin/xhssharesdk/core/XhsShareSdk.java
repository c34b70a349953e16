// Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk), which the registry does not
// serve: a note goes to the Xiaohongshu app, its local files as content URIs of the configured
// FileProvider that the app may read; the app answers with the broadcast
// "com.xingin.xhssharesdk.action.SHARE_RESULT" carrying "session_id", "error_code" (0 done, else
// the new error code, -20400003 when the user cancels), "old_error_code" and "error_msg".
package com.xingin.xhssharesdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class XhsShareSdk {
    public static final String ACTION_SHARE_RESULT = "com.xingin.xhssharesdk.action.SHARE_RESULT";
    private static String appId;
    private static XhsShareGlobalConfig config;
    private static XhsShareCallback shareCallback;

    public static void registerApp(Context context, String id, XhsShareGlobalConfig globalConfig, XhsShareRegisterCallback callback) {
        if (id == null || id.isEmpty()) {
            if (callback != null) callback.onError(-1, "app id is empty", null);
            return;
        }
        appId = id;
        config = globalConfig;
        if (callback != null) callback.onSuccess();
    }

    public static void setShareCallback(XhsShareCallback callback) {
        shareCallback = callback;
    }

    public static void shareNote(Context context, XhsNote note) {
        String sessionId = UUID.randomUUID().toString();
        XhsShareCallback callback = shareCallback;
        if (appId == null || !XhsShareSdkTools.isXhsInstalled(context)) {
            if (callback != null) callback.onError2(sessionId, -20000001, -1, appId == null ? "not registered" : "XHS is not installed", null);
            return;
        }
        Context app = context.getApplicationContext();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!sessionId.equals(intent.getStringExtra("session_id"))) return;
                app.unregisterReceiver(this);
                XhsShareCallback current = shareCallback;
                if (current == null) return;
                int code = intent.getIntExtra("error_code", 0);
                if (code == 0) {
                    current.onSuccess(sessionId);
                } else {
                    String message = intent.getStringExtra("error_msg");
                    current.onError2(sessionId, code, intent.getIntExtra("old_error_code", code), message == null ? "" : message, null);
                }
            }
        }, new IntentFilter(ACTION_SHARE_RESULT), Context.RECEIVER_EXPORTED);
        Intent intent = new Intent("com.xingin.xhs.action.SHARE_NOTE").setPackage(XhsShareSdkTools.XHS_PACKAGE)
                .putExtra("app_id", appId).putExtra("session_id", sessionId).putExtra("caller_package", context.getPackageName())
                .putExtra("title", note.title).putExtra("content", note.content).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (note.imageInfo != null) {
            ArrayList<Uri> images = new ArrayList<>();
            for (XhsImageResourceBean bean : note.imageInfo.images) images.add(readable(context, bean.url));
            intent.putParcelableArrayListExtra("images", images);
        }
        if (note.videoInfo != null) intent.putExtra("video", readable(context, note.videoInfo.video.url));
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A local file as a content URI that Xiaohongshu may read; other URLs as they are. */
    private static Uri readable(Context context, String url) {
        File file = new File(url);
        if (!file.exists() || config == null || config.fileProviderAuthority == null) return Uri.parse(url);
        Uri uri = FileProvider.getUriForFile(context, config.fileProviderAuthority, file);
        context.grantUriPermission(XhsShareSdkTools.XHS_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }
}
