// Stand-in for the SDK's backend (gateway, IP, login, pay and the other ApiEndpoint hosts), which
// can't be had here: a small HTTP server on a loopback port that answers the endpoints the SDK
// calls from an in-memory state and the request. Start it, then point the SDK at it with
// pointSdkAtThis().
package com.xd.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xd.sdk.common.net.HostManager;
import com.xd.sdk.common.net.config.ApiEndpoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackendServer {
    /** One request as the server saw it, for a caller that wants to look. */
    public static class Request {
        public final String method;
        public final URI uri;
        public final String authorization;
        public final String body;

        Request(String method, URI uri, String authorization, String body) {
            this.method = method;
            this.uri = uri;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final JSONObject gameSettings;
    /** The agreement version the server hands out now; a newer one makes the game ask again. */
    public volatile String agreementVersion = "1.0.0";
    /** What the game sent: agreement confirmations by user id, device preferences, config uploads, cloud logs. */
    public final java.util.Map<String, JSONObject> confirmedAgreements = new java.util.concurrent.ConcurrentHashMap<>();
    public final List<JSONObject> devicePreferences = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> uploadedConfigs = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> cloudLogs = Collections.synchronizedList(new ArrayList<>());
    /** The accounts: users by id, the user of each sign-in identity ("type:token"), issued tokens by kid. */
    public final java.util.Map<String, JSONObject> users = new java.util.concurrent.ConcurrentHashMap<>();
    public final java.util.Map<String, String> identities = new java.util.concurrent.ConcurrentHashMap<>();
    public final java.util.Map<String, JSONObject> tokens = new java.util.concurrent.ConcurrentHashMap<>();
    /** Whether a user must have verified a real name to play (the game's rule); the user of the last login. */
    public volatile boolean realNameRequired;
    /** Whether the server config says the game is the maker's own (isXD), which opens customer service as a web page. */
    public volatile boolean xdGame = true;
    private volatile String lastUserId;
    /** An email the next signing-in account reports and other accounts already hold, with the code to refuse it. */
    private volatile int emailConflictCode;
    private volatile String emailConflict;
    private static volatile BackendServer running;
    private final ThreadLocal<String> authorization = new ThreadLocal<>();
    private final ThreadLocal<String> query = new ThreadLocal<>();
    /** Products, orders, purchase tokens, refunds owed and the web pay page. */
    public final Payments payments;
    private final ThreadLocal<URI> requestUri = new ThreadLocal<>();
    /** Routes ("GET /path") the server answers 503 for, as an outage would. */
    public final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** Requests being answered now: a run waits for them before it looks at the screen. */
    public final java.util.concurrent.atomic.AtomicInteger serving = new java.util.concurrent.atomic.AtomicInteger();
    /** The account screens' endpoints: verification codes, captcha, bind list, unbind, Apple's and Steam's pages. */
    public final AccountScreens accountScreens = new AccountScreens(this);
    private final ThreadLocal<String> riskSig = new ThreadLocal<>();

    /** @param gameSettings the game's settings (the app's asset config) the server's data comes from */
    public BackendServer(JSONObject gameSettings) throws IOException {
        this.gameSettings = gameSettings;
        this.payments = new Payments(this, gameSettings);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            serving.incrementAndGet();
            try {
                handle(exchange);
            } finally {
                serving.decrementAndGet();
            }
        });
        server.start();
        running = this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Replaces every ApiEndpoint host (both regions) with this server, keeping the URL's path. */
    public void pointSdkAtThis() {
        for (ApiEndpoint endpoint : ApiEndpoint.values()) {
            for (String url : new String[]{endpoint.getCn(), endpoint.getGlobal()}) {
                HostManager.addReplacedHostPair(url, baseUrl() + URI.create(url).getRawPath());
            }
        }
        // the CDN the CN web pay page's scheme list comes from
        HostManager.addReplacedHostPair("https://website.cdn.example/", baseUrl() + "/");
        // the game's logos its settings name (game_logos)
        for (String logo : logos()) {
            HostManager.addReplacedHostPair(logo, baseUrl() + URI.create(logo).getRawPath());
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        URI uri = exchange.getRequestURI();
        authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
        query.set(uri.getRawQuery());
        requestUri.set(uri);
        riskSig.set(exchange.getRequestHeaders().getFirst("Risk-Authenticate-Sig"));
        requests.add(new Request(exchange.getRequestMethod(), uri,
                exchange.getRequestHeaders().getFirst("Authorization"), body));
        int status = 200;
        Object answer;
        String route = exchange.getRequestMethod() + " " + uri.getPath();
        if (failing.contains(route)) {
            status = 503;
            answer = error(503, "unavailable: " + route);
        } else try {
            answer = answer(route, body);
            if (answer instanceof Payments.Page) {
                ((Payments.Page) answer).send(exchange);
                return;
            }
            if (answer instanceof byte[]) {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, ((byte[]) answer).length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write((byte[]) answer);
                }
                return;
            }
            if (answer == null) {
                status = 404;
                answer = error(404, "no such endpoint: " + uri.getPath());
            }
        } catch (JSONException e) {
            status = 400;
            answer = error(400, "bad request: " + e.getMessage());
        } catch (Refusal e) {
            status = e.status;
            answer = e.answer;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to one endpoint, or null when the server has no such endpoint. */
    protected Object answer(String route, String body) throws JSONException {
        switch (route) {
            case "GET /api/init/v1/config":
                return ok(new JSONObject().put("configs", serverConfig()));
            case "GET /myloc2":
                return new JSONObject().put("countryCode", isCN() ? "CN" : "US").put("locationInfoType", "ip");
            case "GET /api/init/v2/agreement":
                return ok(agreement());
            case "POST /api/account/v1/agreement/confirm": {
                JSONObject confirm = new JSONObject(body);
                confirmedAgreements.put(confirm.getString("userId"), confirm);
                return ok(new JSONObject().put("agreementVersion", confirm.optString("agreementVersion"))
                        .put("agreementRegion", confirm.optString("agreementRegion")));
            }
            case "POST /api/config/v1/device/set":
                devicePreferences.add(new JSONObject(body));
                return ok(JSONObject.NULL);
            case "POST /api/v1/config/upload":
                uploadedConfigs.add(new JSONObject(body).getJSONObject("xdConfig"));
                return ok(true);
            case "POST /logstores/sdk6-prod/track":
                // the cloud log store: keeps each log's content, answers by status only
                org.json.JSONArray logs = new JSONObject(body).getJSONArray("__logs__");
                for (int i = 0; i < logs.length(); i++) cloudLogs.add(new JSONObject(logs.getJSONObject(i).getString("content")));
                return new JSONObject();
            case "POST /api/login/v1/union":
                return ok(unionLogin(new JSONObject(body)));
            case "GET /api/account/v2/info":
                return ok(userInfo(signedInUser()));
            case "POST /api/login/v1/token/refresh":
                return ok(refreshToken());
            case "POST /api/login/v1/syn":
                return ok(new JSONObject().put("sessionToken", signedInUser().getString("id") + "." + java.util.UUID.randomUUID()));
            case "POST /api/account/v1/bind":
                return ok(bind(new JSONObject(body)));
            case "POST /api/account/v1/cancel-delete":
                signedInUser().remove("deleteRequested");
                return ok(true);
            case "GET /api/support/v1/url":
                return ok(new JSONObject().put("url", supportUrl()));
            case "GET /api/support/v1/unread":
                return ok(new JSONObject().put("hasUnread", signedInUser().optBoolean("supportUnread")));
            default:
                for (String logo : logos()) {
                    if (route.equals("GET " + URI.create(logo).getPath())) return logoImage(logo);
                }
                Object screens = accountScreens.answer(route, body, Payments.parse(query.get()), riskSig.get());
                return screens != null ? screens : payments.answer(route, body, Payments.parse(query.get()));
        }
    }

    /** An error answer with an HTTP error status: {code, msg, detail, data}. */
    static class Refusal extends RuntimeException {
        final int status;
        final JSONObject answer;

        Refusal(int status, int code, String msg, Object data) {
            super(msg);
            this.status = status;
            this.answer = error(code, msg);
            try {
                answer.put("data", data == null ? JSONObject.NULL : data);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Login types by number, as the SDK numbers them. */
    private static final String[] LOGIN_TYPES = {"Guest", "", "", "", "", "TapTap", "Apple", "Google", "Facebook", "Line", "Twitter", "Steam", "Phone", "Email"};

    static String loginTypeName(int type) {
        return type >= 0 && type < LOGIN_TYPES.length ? LOGIN_TYPES[type] : "";
    }

    /**
     * Signs a sign-in identity in (see identity). The identity's user is made on its first login. Answers a new
     * MAC token, valid for a week.
     */
    private JSONObject unionLogin(JSONObject signIn) throws JSONException {
        int type = signIn.getInt("type");
        String token = signIn.optString("token");
        accountScreens.checkCode(signIn);
        String identity = identity(signIn);
        if (emailConflict != null) {
            String email = emailConflict;
            emailConflict = null;
            org.json.JSONArray conflicts = new org.json.JSONArray();
            for (JSONObject user : users.values()) conflicts.put(new JSONObject().put("loginType", loginTypeName(user.getInt("loginType"))));
            throw new Refusal(409, emailConflictCode, "email " + email + " is already used", new JSONObject()
                    .put("loginType", loginTypeName(type)).put("email", email).put("conflicts", conflicts));
        }
        String userId = identities.get(identity);
        if (userId == null) {
            userId = String.valueOf(100001 + users.size());
            users.put(userId, new JSONObject().put("id", userId).put("loginType", type)
                    .put("name", loginTypeName(type) + "-" + token.substring(Math.max(0, token.length() - 6)))
                    .put("boundAccounts", new org.json.JSONArray().put(loginTypeName(type).toLowerCase(java.util.Locale.US))));
            identities.put(identity, userId);
        }
        lastUserId = userId;
        return issueToken(userId);
    }

    /**
     * The provider's account a sign-in token stands for, "type:account": a guest by its device id; Google by the
     * subject of its ID token (a JWT), which comes with no secret; Facebook and LINE by the user id that comes as
     * the secret; Twitter by the user id its OAuth token starts with ("id-..."); Apple like Google (its code comes
     * as "code"); Steam by the Steam id the login service's token starts with ("id.…"); any other type by its token,
     * which must come with its secret (the TapTap stand-in's kid and mac key; a phone's or email's code, checked
     * first). 400 for a token that names none.
     */
    private static String identity(JSONObject signIn) throws JSONException {
        int type = signIn.getInt("type");
        String token = signIn.optString("token");
        String secret = signIn.optString("secret");
        String account = token;
        try {
            if (type == 7 || type == 6) {
                account = new JSONObject(new String(java.util.Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                        StandardCharsets.UTF_8)).getString("sub");
            } else if (type == 8 || type == 9) {
                account = secret;
            } else if (type == 10) {
                account = token.contains("-") ? token.substring(0, token.indexOf('-')) : "";
            } else if (type == 11) {
                account = token.contains(".") ? token.substring(0, token.indexOf('.')) : "";
            }
        } catch (RuntimeException | JSONException e) {
            account = "";
        }
        if (account.isEmpty() || type != 0 && type != 7 && type != 6 && type != 11 && secret.isEmpty() || loginTypeName(type).isEmpty()) {
            throw new Refusal(400, 40000, "invalid sign-in token", null);
        }
        return type + ":" + account;
    }

    /**
     * Binds a sign-in identity to the signed-in user: refused when another user holds it, or when the user
     * already has an account of that type.
     */
    private JSONObject bind(JSONObject signIn) throws JSONException {
        JSONObject user = signedInUser();
        accountScreens.checkCode(signIn);
        String identity = identity(signIn);
        String holder = identities.get(identity);
        String type = loginTypeName(signIn.getInt("type")).toLowerCase(java.util.Locale.US);
        org.json.JSONArray bound = user.getJSONArray("boundAccounts");
        if (holder != null && !holder.equals(user.getString("id"))) {
            throw new Refusal(400, 40902, "this " + type + " account is bound to another user", null);
        }
        if (holder == null && bound.toString().contains("\"" + type + "\"")) {
            throw new Refusal(400, 40903, "the user already has a " + type + " account", null);
        }
        identities.put(identity, user.getString("id"));
        if (!bound.toString().contains("\"" + type + "\"")) bound.put(type);
        return new JSONObject().put("status", true);
    }

    private JSONObject issueToken(String userId) throws JSONException {
        String kid = java.util.UUID.randomUUID().toString().replace("-", "");
        JSONObject token = new JSONObject().put("kid", kid).put("macKey", java.util.UUID.randomUUID().toString().replace("-", ""))
                .put("tokenType", "mac").put("macAlgorithm", "hmac-sha-1")
                .put("expiresAt", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
        tokens.put(kid, new JSONObject(token.toString()).put("userId", userId));
        return token;
    }

    /** The token the request is signed with (its MAC id); 401 without one the server issued or past its expiry. */
    private JSONObject requestToken() throws JSONException {
        String header = authorization.get();
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("MAC id=\"([^\"]+)\"").matcher(header == null ? "" : header);
        JSONObject token = id.find() ? tokens.get(id.group(1)) : null;
        if (token == null || token.getLong("expiresAt") * 1000 <= System.currentTimeMillis()) {
            throw new Refusal(401, 40100, "token is invalid or expired", null);
        }
        return token;
    }

    JSONObject signedInUser() throws JSONException {
        return users.get(requestToken().getString("userId"));
    }

    /** The user, unless it is in its deletion cooling-off period or must verify its real name first. */
    private JSONObject userInfo(JSONObject user) throws JSONException {
        if (user.optBoolean("deleteRequested")) {
            throw new Refusal(403, 40311, "account is in its deletion cooling-off period", new JSONObject()
                    .put("title", "Account deletion requested")
                    .put("content", "Account " + user.getString("id") + " will be deleted. Cancel the deletion to keep playing?")
                    .put("negativeButton", "Log out").put("positiveButton", "Cancel deletion"));
        }
        if (realNameRequired && !user.optBoolean("realNameVerified")) {
            throw new Refusal(403, 40312, "real name is not verified", new JSONObject().put("extra",
                    new JSONObject().put("url", baseUrl() + "/realname?user=" + user.getString("id"))));
        }
        return user;
    }

    /** A new token when the current one has less than a day left (the old one ends), else updated false. */
    private JSONObject refreshToken() throws JSONException {
        JSONObject current = requestToken();
        if (current.getLong("expiresAt") - System.currentTimeMillis() / 1000 > 24 * 3600) {
            return new JSONObject().put("updated", false);
        }
        tokens.remove(current.getString("kid"));
        return new JSONObject().put("updated", true).put("token", issueToken(current.getString("userId")));
    }

    /** The player asked (on the deletion page) to delete the account of the last login. */
    public static void requestDeletion() throws JSONException {
        running.users.get(running.lastUserId).put("deleteRequested", true);
    }

    /** The last login's user bought this product on Google Play and the store refunded it: the user owes it. */
    public static void refund(String productId) throws JSONException {
        running.payments.refund(running.lastUserId, productId);
    }

    /** The CN QR orders' time passes: each unpaid one has expired, and its status is closed from now on. */
    public static void expireOrders() throws JSONException {
        PaymentsCN.expire(running.payments.orders);
    }

    /**
     * The customer service page: its path on this server with the role and extra parameters; for a signed-in
     * user (login=true) also the user, whose unread support messages count as read once the page is asked for.
     */
    private String supportUrl() throws JSONException {
        java.util.Map<String, String> query = new java.util.HashMap<>();
        String raw = requestUri.get().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = query.getOrDefault("path", "");
        String params = query.getOrDefault("params", "");
        StringBuilder url = new StringBuilder(baseUrl()).append("/support").append(path.startsWith("/") ? "" : "/").append(path)
                .append('?').append(params);
        if ("true".equals(query.get("login"))) {
            JSONObject user = signedInUser();
            user.remove("supportUnread");
            url.append(params.isEmpty() ? "" : "&").append("user=").append(user.getString("id"));
        }
        return url.toString();
    }

    /** Customer service answers the last signed-in user: the user has an unread support message. */
    public static void supportReply() throws JSONException {
        running.users.get(running.lastUserId).put("supportUnread", true);
    }

    /** The server config's isXD from now on (the SDK reads it at init). */
    public static void xdGame(boolean xd) {
        running.xdGame = xd;
    }

    /** The route ("GET /path") fails with 503 from now on, or answers again. */
    public static void failRoute(String route, boolean fail) {
        if (fail) running.failing.add(route);
        else running.failing.remove(route);
    }

    /** The risk check asks the next verification code send of any account for the captcha of this scene (null: none). */
    public static void riskCheck(String scene) {
        running.accountScreens.riskScene = scene;
    }

    /** The game starts requiring a verified real name. */
    public static void requireRealName() {
        running.realNameRequired = true;
    }

    /** The next account to sign in reports an email other accounts hold: its login is refused with code. */
    public static void emailConflict(int code, String email) {
        running.emailConflictCode = code;
        running.emailConflict = email;
    }

    /**
     * The agreement the game shows: its version is the server's current one, its region the player's (the
     * country the IP lookup gives, or the DF agreement in CN), and its links point at this server.
     */
    private JSONObject agreement() throws JSONException {
        String region = isCN() ? "DF" : "US";
        String terms = baseUrl() + "/agreement/" + region + "/terms.html";
        String privacy = baseUrl() + "/agreement/" + region + "/privacy.html";
        JSONObject answer = new JSONObject().put("agreementVersion", agreementVersion).put("agreementRegion", region)
                .put("titleFirst", "Welcome to " + gameSettings.optString("app_id"))
                .put("summaryFirst", "Please read the <a href=\"" + terms + "\">Terms of Service</a> and the <a href=\""
                        + privacy + "\">Privacy Policy</a> before you play.")
                .put("promptFirst", "Tap Agree to accept them.")
                .put("title", "Our terms have changed")
                .put("summary", "Version " + agreementVersion + " of the <a href=\"" + terms + "\">Terms of Service</a> and the <a href=\""
                        + privacy + "\">Privacy Policy</a>.")
                .put("prompt", "Tap Agree to accept the new version.")
                .put("agree", "Agree").put("disagree", "Decline")
                .put("subAgreements", new org.json.JSONArray()
                        .put(new JSONObject().put("type", "agreement").put("url", terms))
                        .put(new JSONObject().put("type", "privacy").put("url", privacy)));
        if ("US".equals(region)) {
            answer.put("agreeAll", "Agree to all").put("options", new org.json.JSONArray()
                    .put(new JSONObject().put("required", true).put("name", "age16").put("title", "I am 16 years of age or older")));
        }
        return answer;
    }

    private boolean isCN() {
        return !"Global".equalsIgnoreCase(gameSettings.optString("region_type"));
    }

    /** The game's logos its settings name (game_logos). */
    private List<String> logos() {
        List<String> logos = new ArrayList<>();
        org.json.JSONArray list = gameSettings.optJSONArray("game_logos");
        for (int i = 0; list != null && i < list.length(); i++) logos.add(list.optString(i));
        return logos;
    }

    /** A logo as a plain placeholder PNG: a solid rounded bar, its colour made from the logo's URL. */
    private static byte[] logoImage(String logo) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(124, 28, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(logo.hashCode() & 0x7F7F7F));
        graphics.fillRoundRect(0, 0, 124, 28, 28, 28);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private JSONObject serverConfig() throws JSONException {
        return new JSONObject()
                .put("appId", gameSettings.optString("app_id"))
                .put("region", isCN() ? "CN" : "US")
                .put("isXD", xdGame)
                .put("bindEntryList", gameSettings.optJSONArray("bind_entries"))
                .put("bindEntriesConfig", gameSettings.optJSONArray("bind_entries_config"))
                .put("webWhiteList", new org.json.JSONArray().put("127.0.0.1"))
                .put("paymentMethodConfigs", PaymentsCN.methods());
    }

    protected static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
    }

    protected static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("detail", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
