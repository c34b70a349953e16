// Stand-in for the Facebook SDK's share dialog (com.facebook.share): the content goes to the
// installed Facebook app (com.facebook.katana) for a result; Facebook answers RESULT_OK (a
// "completionGesture" of "cancel" is a cancel, an "error" extra a failure, else done with
// "postId") or RESULT_CANCELED. Without the app the share fails, as the stand-in has no web dialog.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    /**
     * 0xface here, unlike the Facebook SDK, whose share dialog's default request code is 0xface +
     * 1.
     */
    public static final int REQUEST_CODE = 0xface;
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public enum Mode {AUTOMATIC, NATIVE, WEB, FEED}

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED || data != null && "cancel".equals(data.getStringExtra("completionGesture"))) {
                callback.onCancel();
            } else if (data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("postId")));
            }
        });
    }

    /**
     * The mode is ignored here, and the content always goes to the installed Facebook app; the
     * Facebook SDK uses the mode to choose a native, web or feed dialog.
     */
    public void show(ShareContent<?, ?> content, Mode mode) {
        if (!FacebookSdk.isInitialized()) {
            fail("The Facebook SDK has not been initialized");
            return;
        }
        try {
            activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            fail("Facebook app is not installed");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_PACKAGE)
                .putExtra("app_id", FacebookSdk.getApplicationId()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ShareMedia> media = new ArrayList<>();
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, String.valueOf(link.getContentUrl())).putExtra("quote", link.getQuote());
        } else if (content instanceof SharePhotoContent) {
            media.addAll(((SharePhotoContent) content).getPhotos());
        } else if (content instanceof ShareVideoContent) {
            media.add(((ShareVideoContent) content).getVideo());
        } else if (content instanceof ShareMediaContent) {
            media.addAll(((ShareMediaContent) content).getMedia());
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (ShareMedia medium : media) {
            if (medium instanceof SharePhoto && ((SharePhoto) medium).getImageUrl() != null) uris.add(((SharePhoto) medium).getImageUrl());
            if (medium instanceof SharePhoto && ((SharePhoto) medium).getBitmap() != null) bitmaps.add(((SharePhoto) medium).getBitmap());
            if (medium instanceof ShareVideo && ((ShareVideo) medium).getLocalUrl() != null) uris.add(((ShareVideo) medium).getLocalUrl());
        }
        if (!(content instanceof ShareLinkContent)) {
            if (uris.isEmpty() && bitmaps.isEmpty()) {
                fail("The share content has no media");
                return;
            }
            intent.setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).putParcelableArrayListExtra("bitmaps", bitmaps);
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private void fail(String message) {
        if (callback != null) callback.onError(new FacebookException(message));
    }
}
