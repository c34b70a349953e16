/*
 * Runs CN payment flows through the bridge as the game would. start builds an activity and the
 * backend, clears failing routes and orders, resets the payment factory's initialized flag, starts
 * the engine, registers the common, account and payment bridges, initializes the SDK, switches the
 * region to CN, accepts the agreement if it is shown and logs in as a guest. Each test then calls
 * pay, taps through the checkout, and checks what the server recorded (lastOrder, statusQueries)
 * and what the engine was answered: orderInfo.gameOrderId when paid, error.code otherwise.
 * tearDown clears the sandbox property and turns every pay service off.
 */
package com.xd.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.xd.sdk.TestGame.field;
import static com.xd.sdk.TestGame.screen;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alipay.sdk.app.AlipayService;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.unionpay.payment.UnionPayService;
import com.xd.example.GameHost;
import com.xd.example.OtherApps;
import com.xd.example.PayApps;
import com.xd.example.WeChatPayService;
import com.xd.sdk.TestGame;
import com.xd.sdk.account.bridge.BridgeAccount;
import com.xd.sdk.account.bridge.BridgeAccountImpl;
import com.xd.sdk.common.bridge.BridgeCommon;
import com.xd.sdk.common.bridge.BridgeCommonImpl;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.core.enginebridge.Bridge;
import com.xd.sdk.payment.api.PayDetailsParams;
import com.xd.sdk.payment.bridge.BridgePayment;
import com.xd.sdk.payment.bridge.BridgePaymentImpl;
import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.entities.ScanQRCodePayInfo;
import com.xd.sdk.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.sdk.payment.ui.checkout.qr.DialogCNScanQRCodePay;
import com.xd.sdk.payment.wallet.LegacyPaymentResult;
import com.xd.stub.server.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** CN payment: the checkout and its channels (QR code, Alipay, WeChat Pay, UnionPay), the CN web pay dialog, the legacy CN paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.PageShadow.class)
public class PaymentCNTest {
    /**
     * Package name under which the pay app is installed and addressed.
     */
    private static final String ALIPAY = "com.eg.android.AlipayGphone";
    private BackendServer server;
    private GameHost.Engine engine;
    private Activity activity;

    /** A CN build of the game starts, the player agrees and logs in as a guest. */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = GameHost.startBackend(activity);
        // Clears failing routes and recorded orders so lastOrder and statusQueries see only this
        // test's traffic.
        server.failing.clear();
        server.payments.orders.clear();
        TestGame.forgetStart();
        ((AtomicBoolean) field(PaymentFeatureFactory.class, "initialized").get(PaymentFeatureFactory.INSTANCE)).set(false);
        engine = GameHost.Engine.start(activity);
        Bridge.getInstance().register(BridgeCommon.class, new BridgeCommonImpl());
        Bridge.getInstance().register(BridgeAccount.class, new BridgeAccountImpl());
        Bridge.getInstance().register(BridgePayment.class, new BridgePaymentImpl());
        call("XDGBridgeCommon", "initSDK", "{\"initSDK\":{\"lang\":0,\"channel\":\"muffin\",\"packageType\":\"Android-Normal\"}}");
        // the game's CN settings, before the modules start with the agreement
        XDConfigManager.getInstance().getXdConfig().regionType = "CN";
        // The agreement is handled only when GameHost.tap finds its button; after settling, a
        // second button, Agree, is tapped.
        if (GameHost.tap("Agree to all")) {
            engine.settle();
            tap("Agree");
        }
        call("XDGBridgeAccount", "loginByType", "{\"loginType\":\"Guest\"}");
    }

    @After
    public void tearDown() {
        System.clearProperty("flag_running_in_sandbox");
        // Turns every pay service off again, so the next test starts with none of them paying.
        UnionPayService.pays(false);
        AlipayService.pays(false);
        WeChatPayService.pays(false);
    }

    /** Sends a bridge command; its results (their content) come into the list answered. */
    private List<JSONObject> send(String service, String method, String args) throws Exception {
        // The list fills as answers arrive, so tests keep it and check it after later steps.
        return TestGame.send(engine, service, method, args);
    }

    private JSONObject call(String service, String method, String args) throws Exception {
        return TestGame.call(engine, service, method, args);
    }

    private List<JSONObject> pay(String gameOrderId) throws Exception {
        // Every order is for muffin.gems.60 with the same role, server and extra; only gameOrderId
        // changes.
        return send("XDGBridgePayment", "payWithParams", "{\"payWithParams\":{\"gameOrderId\":\"" + gameOrderId
                + "\",\"productId\":\"muffin.gems.60\",\"roleId\":\"r42\",\"serverId\":\"s1\",\"extra\":\"chest\"}}");
    }

    private void tap(String text) {
        TestGame.tap(engine, text);
    }

    /** Time passes on the main thread (the QR dialog's polling), and what it started settles. */
    private void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // One simulated second per round, settling the engine after each, so answers started
            // by a poll reach the result lists before the next second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            engine.settle();
        }
    }

    private JSONObject lastOrder() throws Exception {
        JSONObject last = null;
        for (JSONObject order : server.payments.orders.values()) {
            // Picks the order with the greatest tradeNo by string comparison; returns null when
            // there are no orders.
            if (last == null || order.getString("tradeNo").compareTo(last.getString("tradeNo")) > 0) last = order;
        }
        return last;
    }

    private static int code(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getInt("code");
    }

    private static String paidOrder(List<JSONObject> results) throws Exception {
        // Fails with the results' text unless exactly one answer came.
        assertEquals(String.valueOf(results), 1, results.size());
        return results.get(0).getJSONObject("orderInfo").getString("gameOrderId");
    }

    private int statusQueries(String tradeNo) {
        int n = 0;
        synchronized (server.requests) {
            for (BackendServer.Request request : server.requests) {
                // Counts requests whose path ends with "/" plus the trade number, the shape of a
                // status query.
                if (request.uri.getPath().endsWith("/" + tradeNo)) n++;
            }
        }
        return n;
    }

    @Test
    public void checkoutListsTheServersMethodsAndTheQrOrderIsPaidOnItsStatus() throws Exception {
        start();
        List<JSONObject> results = pay("cn-1");
        // no pay app installed: the QR variants, the recommended one first and chosen
        String checkout = screen();
        assertTrue(checkout, checkout.contains("支付宝扫码") && checkout.contains("微信扫码") && checkout.contains("银联云闪付"));
        // The Alipay QR entry is listed before the WeChat one.
        assertTrue(checkout.indexOf("支付宝扫码") < checkout.indexOf("微信扫码"));
        tap("确认支付");

        JSONObject order = lastOrder();
        // The order as the server recorded it: channel type 13, sub-channel alipay_qr, payment
        // type 1, and the game order id as outTradeNo.
        assertEquals(13, order.getInt("channelType"));
        assertEquals("alipay_qr", order.getString("subChannelCode"));
        assertEquals(1, order.getInt("paymentType"));
        assertEquals("cn-1", order.getString("outTradeNo"));
        assertTrue(screen(), screen().contains("请使用支付宝扫码支付"));
        ImageView qrCode = GameHost.topWindow().findViewById(R.id.iv_pay_qr_code);
        // The QR image view holds a bitmap, so a code was drawn.
        assertNotNull(((BitmapDrawable) qrCode.getDrawable()).getBitmap());

        // Four seconds of polling with the order unpaid: status queries are made and nothing is
        // answered yet.
        pass(4);
        assertTrue(statusQueries(order.getString("tradeNo")) > 0);
        assertTrue(results.isEmpty());
        // the player paid by scanning the code
        order.put("state", "paid");
        // With the order marked paid, the next polls answer the payment once and the QR notice is
        // gone.
        pass(4);
        assertEquals("cn-1", paidOrder(results));
        assertFalse(screen().contains("请使用支付宝扫码支付"));
    }

    @Test
    public void qrPollingGoesOnThroughErrorsAndEndsOnlyOnAFinalStatus() throws Exception {
        start();
        List<JSONObject> failed = pay("cn-1");
        tap("确认支付");
        String tradeNo = lastOrder().getString("tradeNo");
        // the status query fails: polling goes on
        server.failing.add("GET /order/v1/web/muffin-app/" + tradeNo);
        // The status query route for this trade number fails for seven seconds.
        pass(7);
        int queries = statusQueries(tradeNo);
        // At least two queries in seven seconds show polling went on through the failures.
        assertTrue(queries >= 2);
        assertTrue(failed.isEmpty());
        server.failing.clear();
        // the order expires unpaid: closed (3), a failure
        BackendServer.expireOrders();
        // An expired order ends the poll with failure code 60001.
        pass(4);
        assertEquals(60001, code(failed.get(0)));

        List<JSONObject> cancelled = pay("cn-2");
        tap("确认支付");
        lastOrder().put("state", "cancelled");
        // A cancelled order ends the poll with 60010.
        pass(4);
        assertEquals(60010, code(cancelled.get(0)));

        // still pending after its expiry by the server's clock: the notice, and no more queries
        List<LegacyPaymentResult> answers = new ArrayList<>();
        pay("cn-3");
        tap("确认支付");
        // Closes the QR dialog of the cn-3 order, whose trade number the hand-built dialog below
        // uses.
        tap("iv_close");
        String pending = lastOrder().getString("tradeNo");
        // A dialog built by hand for the pending order with the two 5000L values; within two
        // seconds it shows the expired notice, then stops querying and never calls its callback.
        DialogCNScanQRCodePay.newInstance(new ScanQRCodePayInfo("WeChatPay", "weixin://pay/" + pending, pending, 1, 5000L, 5000L, 0.99),
                new XDGPurchaseEventParametersBean("cn-3", "muffin.gems.60", 0.99, "CNY", "1"), new LegacyPaymentCallback<Object>() {
                    @Override
                    public void onPaymentCallback(LegacyPaymentResult result, Object data) {
                        answers.add(result);
                    }
                }).show(activity.getFragmentManager(), "qr");
        pass(2);
        assertTrue(screen(), screen().contains("订单已过期，请关闭后重新下单"));
        int before = statusQueries(pending);
        pass(4);
        assertEquals(before, statusQueries(pending));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void alipayPaysInItsAppAndAnswersItsResultMap() throws Exception {
        start();
        // The app is installed and set to pay, so the checkout marks it recommended.
        OtherApps.install(activity, ALIPAY);
        AlipayService.pays(true);
        List<JSONObject> results = pay("cn-1");
        assertTrue(screen(), screen().contains("支付宝, 推荐"));
        tap("确认支付");
        JSONObject order = lastOrder();
        assertEquals(4, order.getInt("channelType"));
        assertEquals(0, order.getInt("paymentType"));
        // the app got the server's order string
        String orderString = OtherApps.lastSentTo(ALIPAY).getStringExtra("order_info");
        // The order string sent to the app holds the trade number and the method name.
        assertTrue(orderString, orderString.contains(order.getString("tradeNo")) && orderString.contains("alipay.trade.app.pay"));
        // The app answers resultStatus 9000 with an empty memo, and once the engine settles the
        // game receives the paid order.
        assertTrue(OtherApps.answer(ALIPAY, Activity.RESULT_OK, new android.content.Intent().putExtra("resultStatus", "9000").putExtra("memo", "")));
        engine.settle();
        assertEquals("cn-1", paidOrder(results));

        // a failure without a memo tells Alipay's result text
        List<JSONObject> failed = pay("cn-2");
        tap("确认支付");
        // resultStatus 4000 with an empty memo: the failure's msg is the result text.
        OtherApps.answer(ALIPAY, Activity.RESULT_OK, new android.content.Intent().putExtra("resultStatus", "4000")
                .putExtra("memo", "").putExtra("result", "order closed"));
        engine.settle();
        assertEquals(60001, code(failed.get(0)));
        assertEquals("order closed", failed.get(0).getJSONObject("error").getString("msg"));
    }

    @Test
    public void weChatPayIsAnsweredThroughTheEntryActivity() throws Exception {
        start();
        OtherApps.install(activity, "com.tencent.mm");
        WeChatPayService.pays(true);
        List<JSONObject> results = pay("cn-1");
        // Chooses WeChat Pay in the checkout before confirming.
        tap("微信支付");
        tap("确认支付");
        JSONObject order = lastOrder();
        assertEquals(3, order.getInt("channelType"));
        PayReq request = new PayReq();
        // Reads the request sent to the app back into a PayReq from the intent extras; its
        // prepayId is wx followed by the trade number.
        request.fromBundle(OtherApps.lastSentTo("com.tencent.mm").getExtras());
        assertEquals("wx" + order.getString("tradeNo"), request.prepayId);
        assertEquals("wxmuffin0000000000", request.appId);
        assertTrue(results.isEmpty());
        // The answer arrives only once weChatAnswers delivers error code 0 to the entry activity;
        // until then results stays empty.
        assertEquals("WeChat answered: 0", PayApps.weChatAnswers(0));
        engine.settle();
        assertEquals("cn-1", paidOrder(results));
    }

    @Test
    public void unionPayRunsItsControlWhoseServicePays() throws Exception {
        start();
        OtherApps.install(activity, "com.unionpay");
        UnionPayService.pays(true);
        List<JSONObject> results = pay("cn-1");
        tap("银联云闪付");
        tap("确认支付");
        JSONObject order = lastOrder();
        assertEquals(21, order.getInt("channelType"));
        assertEquals(0, order.getInt("paymentType"));
        // The paid answer is already in after the confirm tap, with no other step by the test.
        assertEquals("cn-1", paidOrder(results));
    }

    @Test
    public void checkoutCloseCancelsAndThePaymentLimitRefuses() throws Exception {
        start();
        List<JSONObject> closed = pay("cn-1");
        // Closing the checkout before confirming cancels with 60010 and creates no server order.
        tap("iv_close");
        assertEquals(60010, code(closed.get(0)));
        assertTrue(server.payments.orders.isEmpty());

        // the anti-addiction service refuses: no checkout
        TapTapCompliance.INSTANCE.exit();
        // With the compliance service exited, pay is refused with 63003 and no checkout appears.
        List<JSONObject> refused = pay("cn-2");
        assertEquals(63003, code(refused.get(0)));
        assertFalse(screen().contains("确认支付"));
    }

    @Test
    public void cnWebPayDialogAnswersThePagesCalls() throws Exception {
        start();
        // a run in TapTap's sandbox pays on the web page
        System.setProperty("flag_running_in_sandbox", "true");
        List<JSONObject> done = pay("cn-1");
        // In sandbox mode pay fetches the web page's scheme config from the server.
        assertTrue(server.requests.stream().anyMatch(r -> r.uri.getPath().equals("/sdk6.0/webview/android-scheme.json")));
        // the player paid on the page: its server has the order paid
        server.payments.orders.put("W-cn-1", new JSONObject().put("tradeNo", "W-cn-1").put("outTradeNo", "cn-1").put("state", "paid"));
        // An order W-cn-1 for cn-1 is put on the server as paid; then page sends the loaded page's
        // message with result 1, and once the engine settles the paid answer comes.
        assertTrue(GameHost.page("{\"name\":\"action_paymentResult\",\"data\":{\"result\":1}}"));
        engine.settle();
        assertEquals("cn-1", paidOrder(done));

        List<JSONObject> failed = pay("cn-2");
        // result 2 with a msg: failure 60001 carrying that msg.
        GameHost.page("{\"name\":\"action_paymentResult\",\"data\":{\"result\":2,\"msg\":\"bank refused\"}}");
        engine.settle();
        assertEquals(60001, code(failed.get(0)));
        assertEquals("bank refused", failed.get(0).getJSONObject("error").getString("msg"));

        // the page goes to its cancel anchor
        List<JSONObject> cancelled = pay("cn-3");
        // The newest WebView that PageShadow recorded is the one loaded for cn-3.
        WebView page = GameHost.PageShadow.loaded.get(GameHost.PageShadow.loaded.size() - 1);
        ShadowWebView shadow = org.robolectric.shadow.api.Shadow.extract(page);
        // The loaded URL with #cancel appended, passed to the page's client as a navigation,
        // cancels with 60010.
        shadow.getWebViewClient().shouldOverrideUrlLoading(page, shadow.getLastLoadedUrl() + "#cancel");
        engine.settle();
        assertEquals(60010, code(cancelled.get(0)));
    }

    @Test
    public void legacyCorePaysByChannelAndOnTheWebInCN() throws Exception {
        start();
        List<LegacyPaymentResult> answers = new ArrayList<>();
        LegacyPaymentCallback<Object> callback = new LegacyPaymentCallback<Object>() {
            @Override
            public void onPaymentCallback(LegacyPaymentResult result, Object data) {
                answers.add(result);
            }
        };
        // WeChat Pay without the app: its QR code
        XDPaymentCore.getInstance().pay("WeChatPay", PayDetailsParams.newBuilder().setGameOrderId("cn-1")
                .setProductId("muffin.gems.60").setRoleId("r42").setServerId("s1").setExt("chest").build(), callback);
        engine.settle();
        // WeChatPay by name with no WeChat app installed: a wx_pub_qr order and its QR dialog.
        assertEquals("wx_pub_qr", lastOrder().getString("subChannelCode"));
        assertTrue(screen(), screen().contains("请使用微信扫码支付"));
        tap("iv_close");
        // Closing the QR dialog answers the legacy callback with 60010.
        assertEquals(60010, answers.get(0).code);

        // web pay in CN: the CN web pay dialog
        XDPaymentCore.getInstance().payWithWeb("cn-2", "muffin.gems.60", "60 Gems", 0.99, "r42", "s1", "chest", callback);
        // payWithWeb in CN opens the CN web pay dialog, whose page the next message is sent to.
        engine.settle();
        // The page's paymentCancel message answers the second call with 60010, so answers then
        // holds two results.
        assertTrue(GameHost.page("{\"name\":\"action_paymentCancel\",\"data\":true}"));
        engine.settle();
        assertEquals(2, answers.size());
        assertEquals(60010, answers.get(1).code);
    }
}
