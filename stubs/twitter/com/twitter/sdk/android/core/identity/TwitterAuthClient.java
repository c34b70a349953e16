// Stand-in for Twitter Kit's sign-in client (com.twitter.sdk.android): see Twitter. Authorizing opens
// the kit's sign-in screen (OAuthActivity) for a result; Twitter's OAuth service behind it can't be had,
// so the screen's answer is played (the example's result line, the tests): RESULT_OK with "tk", "ts",
// "user_id" and "screen_name"; RESULT_CANCELED for a cancel, or with "auth_error" for a failure. Both
// fail the authorization, as the kit's do. The session signed in becomes the active one.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    /** The sign-in's request code, as the kit numbers it. */
    public static final int REQUEST_CODE = 140;
    private static Callback<TwitterSession> pending;

    public TwitterAuthClient() {
        Twitter.getConfig();
    }

    /** Drops the authorization in progress: its callback hears nothing more. */
    public void cancelAuthorize() {
        pending = null;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (pending != null) {
            callback.failure(new TwitterException("Authorize already in progress"));
            return;
        }
        pending = callback;
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class)
                .putExtra("consumer_key", Twitter.getConfig().authConfig.consumerKey), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback = pending;
        if (requestCode != REQUEST_CODE || callback == null) return;
        pending = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("tk") == null) {
            String error = data == null ? null : data.getStringExtra("auth_error");
            callback.failure(new TwitterException(error == null ? "Authorization failed, request was canceled." : error));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts")),
                data.getLongExtra("user_id", 0), data.getStringExtra("screen_name"));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session, null));
    }
}
