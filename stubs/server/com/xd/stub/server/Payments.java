// Stands in for the payment part of the SDK's backend (the gateway's product, order, token and refund
// endpoints and the web pay page), which can't be had; part of BackendServer. The card processor behind the
// web pay page can't be had either: the page's Pay declines, unless a test sets it to pay.
package com.xd.stub.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The game's products (its store catalogue), the orders the SDK creates, the purchase tokens it uploads
 * (a token pays its order once), the refunds a player owes, and the web pay page: it checks the page
 * link's sign, offers Pay and Cancel, and sends the browser back to the link's redirect_uri with the
 * result (Pay: declined, unless a test sets the processor to pay).
 */
public class Payments {
    /** A page answer: HTML, or a redirect when location is set. */
    public static class Page {
        final int status;
        final String location;
        final String html;

        Page(int status, String location, String html) {
            this.status = status;
            this.location = location;
            this.html = html;
        }

        void send(HttpExchange exchange) throws IOException {
            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            if (location != null) exchange.getResponseHeaders().add("Location", location);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The game's products: id, name, description, price in USD. */
    private static final String[][] CATALOGUE = {
            {"muffin.gems.60", "60 Gems", "A pouch of 60 gems", "0.99"},
            {"muffin.gems.330", "330 Gems", "A chest of 330 gems", "4.99"},
            {"muffin.pass.season", "Season Pass", "Rewards for the whole season", "9.99"},
    };
    /** Countries whose Google Play players may pay on the game's own page instead. */
    private static final String[] THIRD_PARTY_COUNTRIES = {"KR"};
    /** Whether the web pay page's card processor pays; only a test sets it. */
    static volatile boolean processorPays;

    private final BackendServer server;
    private final JSONObject gameSettings;
    private final AtomicInteger tradeNumbers = new AtomicInteger();
    /** Orders by tradeNo; refunds owed by their refunded order's tradeNo. */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> refunds = new ConcurrentHashMap<>();

    Payments(BackendServer server, JSONObject gameSettings) {
        this.server = server;
        this.gameSettings = gameSettings;
    }

    /** The answer to a payment endpoint, or null when it is not one. */
    Object answer(String route, String body, Map<String, String> query) throws JSONException {
        switch (route) {
            case "GET /payment/product/v1/query/game/skus":
            case "GET /payment/product/v2/query/game/skus":
                return BackendServer.ok(skus(query.get("skus")));
            case "POST /payment/config/v1/google/thirdParty":
                return BackendServer.ok(thirdParty(new JSONObject(body)));
            case "POST /trade/v1/client/createOrder":
                return BackendServer.ok(createOrder(new JSONObject(body)));
            case "POST /callback/v1/client/pay/notify":
                return BackendServer.ok(new JSONObject().put("isSuccess", notifyPaid(new JSONObject(body))));
            case "GET /order/v1/user/repayOrders":
                return BackendServer.ok(new JSONObject().put("refundDetailsList", refundsOwed(query.get("userId"))));
            case "GET /":
                return payPage(query);
            case "GET /webpay/pay":
                return webPay(query);
            case "GET /webpay/cancel":
                return back(query, "result=cancel");
            default:
                return PaymentsCN.answer(this, route);
        }
    }

    private static String[] product(String id) {
        for (String[] product : CATALOGUE) {
            if (product[0].equals(id)) return product;
        }
        return null;
    }

    private static JSONObject sku(String[] product) throws JSONException {
        return new JSONObject().put("productSkuCode", product[0]).put("productSkuName", product[1]).put("desc", product[2])
                .put("salePrice", product[3]).put("currency", "USD").put("displayPrice", "$" + product[3]);
    }

    /** The known products among the comma-separated ids, in their order. */
    private static JSONArray skus(String ids) throws JSONException {
        JSONArray answer = new JSONArray();
        for (String id : (ids == null ? "" : ids).split(",")) {
            String[] product = product(id.trim());
            if (product != null) answer.put(sku(product));
        }
        return answer;
    }

    /** In a third-party country, the pay page for the order, which returns through the given redirect_uri. */
    private JSONObject thirdParty(JSONObject check) throws JSONException {
        JSONObject answer = new JSONObject();
        if (!java.util.Arrays.asList(THIRD_PARTY_COUNTRIES).contains(check.optString("countryCode"))) return answer;
        JSONObject params = check.getJSONObject("urlParams");
        Map<String, String> query = new LinkedHashMap<>();
        query.put("orderId", params.optString("orderId"));
        query.put("productSkuCode", check.optString("productSkuCode"));
        query.put("roleId", check.optString("roleId"));
        query.put("serverId", check.optString("serverId"));
        query.put("redirect_uri", params.optString("redirect_uri"));
        query.put("sign", sign(check.optString("productSkuCode"), check.optString("roleId"), check.optString("serverId")));
        return answer.put("url", server.baseUrl() + "/?" + encode(query));
    }

    /** A new order of a known product for the user; refundTradeNo names the refund it repays, if any. */
    private JSONObject createOrder(JSONObject order) throws JSONException {
        if (product(order.optString("productId")) == null) {
            throw new BackendServer.Refusal(400, 40001, "unknown product: " + order.optString("productId"), null);
        }
        if (order.optString("userId").isEmpty() || !server.users.containsKey(order.optString("userId"))) {
            throw new BackendServer.Refusal(400, 40002, "unknown user: " + order.optString("userId"), null);
        }
        String tradeNo = "T" + System.currentTimeMillis() + "-" + tradeNumbers.incrementAndGet();
        JSONObject created = new JSONObject(order.toString()).put("tradeNo", tradeNo).put("state", "created");
        orders.put(tradeNo, created);
        return PaymentsCN.order(created, new JSONObject().put("tradeNo", tradeNo), gameSettings, server.baseUrl());
    }

    /** Pays an order with a purchase token of its product: a token pays one order only; a repay settles its refund. */
    private boolean notifyPaid(JSONObject upload) throws JSONException {
        JSONObject order = orders.get(upload.optString("tradeNo"));
        String token = upload.optString("purchaseToken");
        if (order == null || token.isEmpty() || !order.optString("productId").equals(upload.optString("productId"))) {
            return false;
        }
        for (JSONObject other : orders.values()) {
            if (other != order && token.equals(other.optString("purchaseToken"))) return false;
        }
        order.put("state", "paid").put("purchaseToken", token).put("channelOrderId", upload.optString("channelOrderId"));
        JSONObject refund = refunds.get(order.optString("refundTradeNo"));
        if (refund != null) refund.put("supplyStatus", 5);
        return true;
    }

    /** Whether an order of this game order is paid here (what the web pay page's server confirms). */
    public boolean paid(String gameOrderId) {
        for (JSONObject order : orders.values()) {
            if ("paid".equals(order.optString("state")) && order.optString("outTradeNo").equals(gameOrderId)) return true;
        }
        return false;
    }

    private JSONArray refundsOwed(String userId) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject refund : refunds.values()) {
            if (refund.optString("userId").equals(userId) && refund.optInt("supplyStatus") == 1) {
                answer.put(new JSONObject(refund.toString()));
            }
        }
        return answer;
    }

    /** The player's purchase of this product on Google Play was refunded after delivery: the player owes it. */
    public void refund(String userId, String productId) throws JSONException {
        String[] product = product(productId);
        String tradeNo = "R" + System.currentTimeMillis() + "-" + tradeNumbers.incrementAndGet();
        refunds.put(tradeNo, new JSONObject().put("tradeNo", tradeNo).put("userId", userId).put("productId", productId)
                .put("platform", 2).put("currency", "USD").put("refundAmount", product == null ? "0" : product[3]).put("supplyStatus", 1));
    }

    /** md5(productId + roleId + serverId + seconds + clientId) + "," + seconds, as the SDK signs the pay page link. */
    private String sign(String productId, String roleId, String serverId) {
        String seconds = String.valueOf(System.currentTimeMillis() / 1000);
        return md5(productId + roleId + serverId + seconds + gameSettings.optString("client_id")) + "," + seconds;
    }

    private boolean signed(Map<String, String> query) {
        String[] sign = String.valueOf(query.get("sign")).split(",");
        return sign.length == 2 && sign[0].equals(md5(query.get("productSkuCode") + query.get("roleId")
                + query.get("serverId") + sign[1] + gameSettings.optString("client_id")));
    }

    private Page payPage(Map<String, String> query) {
        String[] product = product(query.get("productSkuCode"));
        if (product == null || !signed(query)) {
            return new Page(400, null, "<html><body><p>This payment link is not valid.</p></body></html>");
        }
        String params = encode(query);
        return new Page(200, null, "<html><body><h1>" + product[1] + "</h1><p>" + product[2] + "</p><p>$" + product[3]
                + "</p><a href=\"/webpay/pay?" + params + "\">Pay</a> <a href=\"/webpay/cancel?" + params + "\">Cancel</a></body></html>");
    }

    /**
     * The player pays on the page: the processor declines (fail), or, once a test sets it to pay, a paid web
     * order of the game's order; then back to the game.
     */
    private Page webPay(Map<String, String> query) throws JSONException {
        if (product(query.get("productSkuCode")) == null || !signed(query) || !processorPays) {
            return back(query, "result=fail");
        }
        String tradeNo = "W" + System.currentTimeMillis() + "-" + tradeNumbers.incrementAndGet();
        orders.put(tradeNo, new JSONObject().put("tradeNo", tradeNo).put("outTradeNo", query.get("orderId"))
                .put("productId", query.get("productSkuCode")).put("appRoleId", query.get("roleId"))
                .put("appServerId", query.get("serverId")).put("remark", query.get("extras")).put("state", "paid"));
        return back(query, "result=success&orderId=" + enc(query.get("orderId")) + "&tradeNo=" + tradeNo);
    }

    /** Back to the game through the link's redirect_uri; a page without one (the CN pay dialog's) shows the result. */
    private static Page back(Map<String, String> query, String params) {
        String url = query.get("redirect_uri");
        return url == null ? new Page(200, null, "<html><body><p>" + params + "</p></body></html>")
                : new Page(302, url + (url.contains("?") ? "&" : "?") + params, "");
    }

    static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String encode(Map<String, String> query) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(enc(entry.getKey())).append('=').append(enc(entry.getValue()));
        }
        return out.toString();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String dec(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
