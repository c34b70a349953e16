// Stand-in for the backend's side of the account screens (the login service and the gateway's
// account endpoints), which can't be had: verification codes sent by email or SMS (each is printed
// as the player's mailbox or phone would show it), the risk captcha, the bind list and unbind, the
// web session code of the user dashboard, Apple's web sign-in callback, the login service's
// Steam page, and the account deletion page. Part of BackendServer, which routes to it.
package com.xd.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountScreens {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final BackendServer server;
    /** The last code sent to each address (an email, or "areaCode number"), as its mailbox shows it. */
    public final Map<String, String> mailbox = new ConcurrentHashMap<>();
    /** Captcha signatures the captcha page gave, not yet used. */
    private final Map<String, String> captchaSigs = new ConcurrentHashMap<>();
    /** The scene of the risk check the next code send must pass (a captcha), or null. */
    volatile String riskScene;
    /** Web session codes given to users (code: user id). */
    public final Map<String, String> sessionCodes = new ConcurrentHashMap<>();
    /** The Steam account of the player (made on its first sign-in through Steam). */
    private volatile String steamAccount;

    AccountScreens(BackendServer server) {
        this.server = server;
    }

    /** The answer to one endpoint of the account screens, or null when it is not one. */
    Object answer(String route, String body, Map<String, String> query, String riskSig) throws JSONException {
        switch (route) {
            case "POST /api/login/v1/verification/code/send": {
                JSONObject request = new JSONObject(body);
                passRisk(riskSig);
                String address = "EMAIL".equals(request.optString("type")) ? request.optString("email")
                        : (request.optString("areaCode") + " " + request.optString("phoneNumber")).trim();
                if (address.isEmpty() || address.endsWith(" ")) {
                    throw new BackendServer.Refusal(400, 40001, "EMAIL".equals(request.optString("type"))
                            ? "Please enter a valid email address." : "Please enter a valid phone number.", null);
                }
                return BackendServer.ok(send(address));
            }
            case "POST /api/account/v1/unbind/verification/code/send": {
                passRisk(riskSig);
                JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String address = boundAddress(server.signedInUser(), "EMAIL".equals(request.optString("type")) ? 13 : 12);
                if (address == null) throw new BackendServer.Refusal(400, 40002, "no such account is bound", null);
                return BackendServer.ok(send(address));
            }
            case "GET /api/account/v1/bind/list": {
                JSONArray list = new JSONArray();
                String userId = server.signedInUser().getString("id");
                for (Map.Entry<String, String> identity : server.identities.entrySet()) {
                    if (!identity.getValue().equals(userId)) continue;
                    String[] parts = identity.getKey().split(":", 2);
                    list.put(new JSONObject().put("loginName", BackendServer.loginTypeName(Integer.parseInt(parts[0])))
                            .put("openId", parts[1]));
                }
                return BackendServer.ok(list);
            }
            case "POST /api/account/v1/unbind":
                return BackendServer.ok(unbind(new JSONObject(body)));
            case "POST /api/account/v1/apply/code": {
                String code = UUID.randomUUID().toString().replace("-", "");
                sessionCodes.put(code, server.signedInUser().getString("id"));
                return BackendServer.ok(new JSONObject().put("scope", new JSONObject(body).optString("scope")).put("code", code));
            }
            case "GET /captcha":
                return captchaPage(query.getOrDefault("scene", ""));
            case "POST /api/login/v1/apple/web/callback": {
                // Apple posts its answer here (form_post); the page goes on to the same path with it in the query
                Map<String, String> form = Payments.parse(body);
                StringBuilder location = new StringBuilder("/api/login/v1/apple/web/callback?");
                for (String key : new String[]{"code", "id_token", "error", "state"}) {
                    if (form.containsKey(key)) location.append(key).append('=').append(encode(form.get(key))).append('&');
                }
                return new Payments.Page(303, location.substring(0, location.length() - 1), "");
            }
            case "GET /api/login/v1/apple/web/callback":
                return new Payments.Page(200, null, "<html><body>Returning to the game.</body></html>");
            case "GET /":
                if ("game".equals(query.get("source")) && query.containsKey("kid")) {
                    // the deletion page the game opens with the user's token: its link requests the deletion
                    return new Payments.Page(200, null, "<html><body><h1>Delete your account</h1><a href=\"/deletion/request?kid="
                            + encode(query.get("kid")) + "\">Delete my account</a></body></html>");
                }
                if (!"steam".equals(query.get("auth_type"))) return null;
                // the login service's Steam page: its link signs in through Steam and comes back to the service
                return new Payments.Page(200, null, "<html><body><h1>Log in with Steam</h1><a href=\"/steam/openid?state="
                        + encode(query.getOrDefault("state", "")) + "&amp;callback_url=" + encode(query.getOrDefault("callback_url", ""))
                        + "\">Sign in through Steam</a></body></html>");
            case "GET /deletion/request": {
                // the deletion of the token's user is requested (its cooling-off period starts); the page goes to its success page
                JSONObject token = server.tokens.get(query.getOrDefault("kid", ""));
                if (token == null) throw new BackendServer.Refusal(401, 40100, "token is invalid or expired", null);
                server.users.get(token.getString("userId")).put("deleteRequested", true);
                return new Payments.Page(302, "/deletion/success", "");
            }
            case "GET /deletion/success":
                return new Payments.Page(200, null, "<html><body>Your account will be deleted after its cooling-off period.</body></html>");
            case "GET /steam/openid": {
                // the player signed in at Steam: the service sends the page to the game's callback with its token
                if (steamAccount == null) steamAccount = String.valueOf(76561197960265728L + (RANDOM.nextLong() & 0xffffffffL));
                String token = steamAccount + "." + UUID.randomUUID().toString().replace("-", "");
                return new Payments.Page(302, query.getOrDefault("callback_url", "") + "?state=" + encode(query.getOrDefault("state", ""))
                        + "&token=" + token + "&grantType=steam_openid", "");
            }
            default:
                return null;
        }
    }

    /** A code send must pass the risk check the server asks for: a signature the captcha page gave. */
    private void passRisk(String riskSig) throws JSONException {
        String scene = riskScene;
        if (scene == null) return;
        if (riskSig == null || !scene.equals(captchaSigs.remove(riskSig))) {
            throw new BackendServer.Refusal(400, 40024, "Please complete the security check.", new JSONObject().put("captcha_scene", scene));
        }
        riskScene = null;
    }

    /**
     * The captcha page of a scene: solving it (its link) gives a signature, which the page's script hands to the game
     * through the bridge the game gave the page (action_captchaSuccess).
     */
    private Payments.Page captchaPage(String scene) {
        String sig = UUID.randomUUID().toString().replace("-", "");
        captchaSigs.put(sig, scene);
        return new Payments.Page(200, null, "<html><body>Security check " + scene + ": <a href=\"javascript:window._xd_jsbridge.invoke('"
                + "{&quot;name&quot;:&quot;action_captchaSuccess&quot;,&quot;data&quot;:&quot;" + sig + "&quot;}')\">I am human</a></body></html>");
    }

    private JSONObject send(String address) throws JSONException {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        mailbox.put(address, code);
        System.out.println("mailbox " + address + ": your verification code is " + code);
        return new JSONObject().put("sendStatus", "SENT").put("resendTime", 60);
    }

    /** A phone or email sign-in must come with the last code sent to its address, which it uses up. */
    void checkCode(JSONObject signIn) throws JSONException {
        int type = signIn.getInt("type");
        if (type != 12 && type != 13) return;
        String address = signIn.optString("token");
        String code = signIn.optString("secret");
        if (code.isEmpty() || !code.equals(mailbox.get(address))) {
            throw new BackendServer.Refusal(400, 40023, "The verification code is incorrect or has expired.", null);
        }
        mailbox.remove(address);
    }

    /** The address of the user's phone (12) or email (13) account, or null. */
    private String boundAddress(JSONObject user, int type) throws JSONException {
        for (Map.Entry<String, String> identity : server.identities.entrySet()) {
            if (identity.getValue().equals(user.getString("id")) && identity.getKey().startsWith(type + ":")) {
                return identity.getKey().substring(identity.getKey().indexOf(':') + 1);
            }
        }
        return null;
    }

    /**
     * Unbinds the user's account of that type (a phone one with the code sent to it, an email one with it when a
     * code comes); the guest's ends the guest account.
     */
    private JSONObject unbind(JSONObject request) throws JSONException {
        JSONObject user = server.signedInUser();
        int type = request.getInt("type");
        String address = boundAddress(user, type);
        if (type == 12 || type == 13 && !request.optString("code").isEmpty()) {
            if (address == null || !request.optString("code").equals(mailbox.get(address))) {
                throw new BackendServer.Refusal(400, 40023, "The verification code is incorrect or has expired.", null);
            }
            mailbox.remove(address);
        }
        String name = BackendServer.loginTypeName(type).toLowerCase(java.util.Locale.US);
        boolean removed = server.identities.entrySet().removeIf(e -> e.getValue().equals(user.optString("id")) && e.getKey().startsWith(type + ":"));
        JSONArray bound = user.getJSONArray("boundAccounts");
        for (int i = bound.length() - 1; i >= 0; i--) {
            if (name.equals(bound.optString(i))) bound.remove(i);
        }
        return new JSONObject().put("status", removed);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
