package com.xd.example;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The sign-in services behind the SDKs' sign-in screens (Google, Facebook, LINE, Twitter), which can't be had: one
 * answers the screen that waits, as that screen returns its result to the game: signed in ("ok") with a token made
 * for this request, for the provider's account of this device (made on its first sign-in), cancelled ("cancel"),
 * or failed with an error (any other outcome, its text the error).
 */
public class SignInServices {
    static final String GOOGLE = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";
    static final String FACEBOOK = "com.facebook.FacebookActivity";
    static final String LINE = "com.linecorp.linesdk.auth.internal.LineAuthenticationActivity";
    static final String TWITTER = "com.twitter.sdk.android.core.identity.OAuthActivity";
    static final List<String> SCREENS = Arrays.asList(GOOGLE, FACEBOOK, LINE, TWITTER);
    private static final Random RANDOM = new Random();
    /** The provider's account of this device, by screen: its user id. */
    private static final Map<String, String> accounts = new HashMap<>();

    /** The waiting screen gives the outcome; answers which provider did, or null when no sign-in screen waits. */
    public static String answer(String outcome) throws Exception {
        Intent screen = OtherApps.waiting(SCREENS);
        if (screen == null) return applePage(outcome);
        String name = screen.getComponent().getClassName();
        String user = accounts.computeIfAbsent(name, key -> key.equals(GOOGLE) || key.equals(TWITTER)
                ? String.valueOf(100000000L + (RANDOM.nextLong() & 0xffffffffffL)) : UUID.randomUUID().toString().replace("-", ""));
        boolean ok = "ok".equals(outcome);
        boolean cancel = "cancel".equals(outcome);
        Intent data = new Intent();
        int resultCode = ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        switch (name) {
            case GOOGLE:
                if (ok) {
                    data.putExtra("googleSignInAccount", GoogleSignInAccount.zab(new JSONObject().put("id", user)
                            .put("tokenId", idToken(user)).put("email", "player" + user + "@gmail.com")
                            .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                            .put("grantedScopes", new JSONArray().put("openid").put("email").put("profile"))
                            .put("obfuscatedIdentifier", user).toString()));
                }
                data.putExtra("googleSignInStatus", ok ? Status.RESULT_SUCCESS : cancel
                        ? new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED) : new Status(CommonStatusCodes.NETWORK_ERROR, outcome));
                break;
            case FACEBOOK:
                if (ok) {
                    data.putExtra("access_token", "EAA" + token()).putExtra("user_id", user).putExtra("expires_in", 60L * 24 * 3600)
                            .putExtra("granted_permissions", screen.getStringExtra("permissions"));
                } else if (!cancel) {
                    resultCode = Activity.RESULT_OK;
                    data.putExtra("error", outcome);
                }
                break;
            case LINE:
                resultCode = Activity.RESULT_OK;
                data.putExtra("response_code", ok ? "SUCCESS" : cancel ? "CANCEL" : "NETWORK_ERROR");
                if (ok) data.putExtra("access_token", "eyJ" + token()).putExtra("user_id", "U" + user);
                else if (!cancel) data.putExtra("error_message", outcome);
                break;
            default:
                if (ok) {
                    data.putExtra("tk", user + "-" + token()).putExtra("ts", token()).putExtra("user_id", Long.parseLong(user))
                            .putExtra("screen_name", "player" + user);
                } else if (!cancel) {
                    data.putExtra("auth_error", outcome);
                }
        }
        OtherApps.result(screen, resultCode, data);
        return name.equals(GOOGLE) ? "Google" : name.equals(FACEBOOK) ? "Facebook" : name.equals(LINE) ? "LINE" : "Twitter";
    }

    /**
     * Apple's sign-in page in the app's web view (the authorize URL): Apple posts its answer to the page's
     * redirect_uri (form_post): a code and an ID token of the device's Apple account, or an error. Null when no
     * Apple page shows.
     */
    private static String applePage(String outcome) throws Exception {
        java.util.List<android.webkit.WebView> loaded = GameHost.PageShadow.loaded;
        for (int i = loaded.size() - 1; i >= 0; i--) {
            android.net.Uri page = android.net.Uri.parse(((org.robolectric.shadows.ShadowWebView)
                    org.robolectric.shadow.api.Shadow.extract(loaded.get(i))).getLastLoadedUrl());
            if (!"appleid.apple.com".equals(page.getHost())) continue;
            String user = accounts.computeIfAbsent("apple", key -> "001" + (100000 + RANDOM.nextInt(900000)) + "." + token());
            String form = "ok".equals(outcome) ? "code=c" + token() + "&id_token=" + idToken("https://appleid.apple.com", user)
                    : "error=" + java.net.URLEncoder.encode("cancel".equals(outcome) ? "user_cancelled_authorize" : outcome, "UTF-8");
            SystemHost.navigate(loaded.get(i), page.getQueryParameter("redirect_uri"), form).forEach(System.out::println);
            return "Apple";
        }
        return null;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** An ID token of this user: a JWT, issued now for an hour (its signature is no key's). */
    private static String idToken(String user) throws JSONException {
        return idToken("https://accounts.google.com", user);
    }

    private static String idToken(String issuer, String user) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        return part(new JSONObject().put("alg", "RS256").put("typ", "JWT")) + "." + part(new JSONObject()
                .put("iss", issuer).put("sub", user).put("iat", now).put("exp", now + 3600))
                + "." + Base64.encodeToString(token().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String part(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
