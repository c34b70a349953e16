// Stands in for the CN payment part of the SDK's backend (the pay methods of the server config, the CN channels'
// order strings, the QR orders' status, and the CDN's list of the schemes the web pay page may open), which can't
// be had; part of BackendServer.
package com.xd.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

/**
 * A CN order is paid through its channel: Alipay (4), WeChat Pay (3) or UnionPay's Cloud QuickPay (21) in their
 * apps (paymentType 0), or by a QR code the player scans with the pay app (channel 13 for Alipay and WeChat Pay,
 * 21 for Cloud QuickPay, paymentType 1 or 3). A QR order lives {@link #QR_ORDER_LIFE_MS}; it stays unpaid (status 1)
 * while no pay app reports it paid, which none can here, and is closed (3) once it has expired.
 */
public class PaymentsCN {
    static final long QR_ORDER_LIFE_MS = 15 * 60 * 1000L;
    static final int QR_POLLING_SECONDS = 3;

    private PaymentsCN() {
    }

    /** The server config's pay methods of the CN checkout: channel, weight, whether recommended. */
    static JSONArray methods() throws JSONException {
        return new JSONArray()
                .put(new JSONObject().put("channelType", 4).put("weight", 30).put("isRecommend", true))
                .put(new JSONObject().put("channelType", 3).put("weight", 20).put("isRecommend", false))
                .put(new JSONObject().put("channelType", 21).put("weight", 10).put("isRecommend", false));
    }

    /** Adds to a new order's answer what its CN channel pays it with; other orders' answers stay as they are. */
    static JSONObject order(JSONObject order, JSONObject answer, JSONObject gameSettings, String baseUrl) throws JSONException {
        int channel = order.optInt("channelType");
        int paymentType = order.optInt("paymentType");
        String tradeNo = order.getString("tradeNo");
        if (paymentType == 1 || paymentType == 3) {
            long expiresAt = System.currentTimeMillis() + QR_ORDER_LIFE_MS;
            order.put("expiresAt", expiresAt).put("channel", order.optString("subChannelCode", "unionpay_qr"));
            return answer.put("payUrl", baseUrl + "/cnpay/qr/" + tradeNo).put("pollingTime", QR_POLLING_SECONDS)
                    .put("timeExpire", expiresAt);
        }
        String price = order.optString("price");
        switch (channel) {
            case 4:
                String content = new JSONObject().put("out_trade_no", tradeNo).put("total_amount", price)
                        .put("subject", order.optString("productId")).toString();
                String alipay = "app_id=" + enc(gameSettings.optString("app_id")) + "&method=alipay.trade.app.pay&charset=utf-8"
                        + "&biz_content=" + enc(content);
                return answer.put("payUrl", alipay + "&sign=" + md5(alipay));
            case 3:
                String weChat = "appid=" + enc(gameSettings.optJSONObject("wechat") == null ? ""
                        : gameSettings.optJSONObject("wechat").optString("app_id"))
                        + "&partnerid=" + enc("mch-" + gameSettings.optString("app_id")) + "&prepayid=" + enc("wx" + tradeNo)
                        + "&package=" + enc("Sign=WXPay") + "&noncestr=" + UUID.randomUUID().toString().replace("-", "")
                        + "&timestamp=" + System.currentTimeMillis() / 1000;
                return answer.put("payUrl", weChat + "&sign=" + md5(weChat));
            case 21:
                return answer.put("payUrl", new JSONObject().put("tn", tradeNo.replaceAll("\\D", "")).toString());
            default:
                return answer;
        }
    }

    /** The answer to a CN payment endpoint, or null when it is not one. */
    static Object answer(Payments payments, String route) throws JSONException {
        if (route.equals("GET /sdk6.0/webview/android-scheme.json")) {
            // the apps the web pay page may hand the player to: Alipay, WeChat, UnionPay
            return new JSONObject().put("intentSchemes", new JSONArray().put("alipays").put("weixin").put("upwrp"));
        }
        if (route.startsWith("GET /order/v1/web/")) {
            String[] parts = route.substring("GET /order/v1/web/".length()).split("/");
            JSONObject order = parts.length == 2 ? payments.orders.get(parts[1]) : null;
            if (order == null) throw new BackendServer.Refusal(404, 40401, "no such order", null);
            return BackendServer.ok(new JSONObject().put("orderStatus", status(order)));
        }
        return null;
    }

    /** 0 paid, 3 failed or closed (expired unpaid), 4 cancelled, 1 waiting for the payment. */
    private static int status(JSONObject order) throws JSONException {
        String state = order.optString("state");
        if (state.equals("paid")) return 0;
        if (state.equals("cancelled")) return 4;
        if (!state.equals("closed") && order.has("expiresAt") && System.currentTimeMillis() >= order.getLong("expiresAt")) {
            order.put("state", "closed");
        }
        return order.optString("state").equals("closed") || state.equals("failed") ? 3 : 1;
    }

    /** The orders' time has passed: every unpaid QR order has expired. */
    static void expire(Map<String, JSONObject> orders) throws JSONException {
        for (JSONObject order : orders.values()) {
            if (order.has("expiresAt") && order.optString("state").equals("created")) order.put("expiresAt", System.currentTimeMillis());
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
