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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
    private final HttpServer server;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** The device's preferences by type (PUSH: the push switches and the push id), as the SDK set them. */
    public final Map<String, JSONObject> devicePreferences = new ConcurrentHashMap<>();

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
        try {
            answer = answer(exchange.getRequestMethod() + " " + uri.getPath(), body);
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
            case "POST /api/config/v1/device/set": {
                // a set changes only the fields it carries
                JSONObject request = new JSONObject(body);
                JSONObject config = request.getJSONObject("config");
                JSONObject stored = devicePreferences.computeIfAbsent(request.getString("type"), type -> new JSONObject());
                for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    stored.put(key, config.get(key));
                }
                return ok(stored);
            }
            default:
                return null;
        }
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
