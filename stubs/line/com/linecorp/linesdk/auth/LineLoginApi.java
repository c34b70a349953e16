// Stand-in for the LINE SDK's login (com.linecorp.linesdk), which the registry does not serve. A login
// opens the SDK's login screen (LineAuthenticationActivity) for a result, through the LINE app or
// without it; the LINE login service behind it can't be had, so the screen's answer is played (the
// example's result line, the tests): "response_code" (a LineApiResponseCode name), with "access_token"
// and "user_id" on SUCCESS and "error_message" on an error.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;
import java.util.List;

public class LineLoginApi {
    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return intent(context, channelId, params, true);
    }

    public static Intent getLoginIntentWithoutLineAppAuth(Context context, String channelId, LineAuthenticationParams params) {
        return intent(context, channelId, params, false);
    }

    private static Intent intent(Context context, String channelId, LineAuthenticationParams params, boolean lineAppAuth) {
        List<String> scopes = new ArrayList<>();
        for (Scope scope : params.getScopes()) scopes.add(scope.getCode());
        return new Intent().setClassName(context, "com.linecorp.linesdk.auth.internal.LineAuthenticationActivity")
                .putExtra("channel_id", channelId).putExtra("scopes", String.join(" ", scopes))
                .putExtra("line_app_auth", lineAppAuth);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra("response_code") == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null, "Callback intent is null");
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(intent.getStringExtra("response_code"));
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, null, null, intent.getStringExtra("error_message"));
        }
        return new LineLoginResult(code, new LineCredential(new LineAccessToken(intent.getStringExtra("access_token"))),
                new LineProfile(intent.getStringExtra("user_id")), null);
    }
}
