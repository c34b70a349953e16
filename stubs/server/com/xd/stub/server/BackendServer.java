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
    /** Routes ("GET /path") the server answers 503 for, as an outage would. */
    public final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    /** @param gameSettings the game's settings (the app's asset config) the server's data comes from */
    public BackendServer(JSONObject gameSettings) throws IOException {
        this.gameSettings = gameSettings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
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
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        URI uri = exchange.getRequestURI();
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
            if (answer == null) {
                status = 404;
                answer = error(404, "no such endpoint: " + uri.getPath());
            }
        } catch (JSONException e) {
            status = 400;
            answer = error(400, "bad request: " + e.getMessage());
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
            default:
                return null;
        }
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

    private JSONObject serverConfig() throws JSONException {
        return new JSONObject()
                .put("appId", gameSettings.optString("app_id"))
                .put("region", isCN() ? "CN" : "US")
                .put("isXD", true)
                .put("webWhiteList", new org.json.JSONArray().put("127.0.0.1"));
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
