/*
 * Drives the payment bridge end to end under Robolectric, with a stub backend and a scripted store
 * client. Each test calls start first, which builds a fresh activity, backend and game engine. The
 * test then sends bridge commands as JSON strings and checks the JSON answers, the backend's
 * orders and refunds, and the store client's owned and consumed purchases. paidStore swaps the
 * billing client maker so that later calls build a PaidBillingClient, which the test steers
 * through its fields. tearDown restores the default maker and turns web payment off. Asynchronous
 * steps are awaited with waitFor, and errors are compared by their numeric code.
 */
package com.xd.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.xd.sdk.TestGame.field;
import static com.xd.sdk.TestGame.screen;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.xd.example.GameHost;
import com.xd.example.SystemHost;
import com.xd.sdk.TestGame;
import com.xd.sdk.account.bridge.BridgeAccount;
import com.xd.sdk.account.bridge.BridgeAccountImpl;
import com.xd.sdk.common.bridge.BridgeCommon;
import com.xd.sdk.common.bridge.BridgeCommonImpl;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.ui.WebFuncCustomTabActivity;
import com.xd.sdk.core.enginebridge.Bridge;
import com.xd.sdk.payment.bridge.BridgePayment;
import com.xd.sdk.payment.bridge.BridgePaymentImpl;
import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.entities.IncompleteTransactionBean;
import com.xd.sdk.payment.entities.XDGTransactionInfo;
import com.xd.sdk.payment.utils.IncompleteTransactionManager;
import com.xd.sdk.payment.wallet.LegacyPaymentResult;
import com.xd.sdk.payment.wallet.flow.BillingClientFactory;
import com.xd.stub.server.BackendServer;
import com.xd.stub.server.WebPayService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.PageShadow.class)
public class XDGPaymentTest {
    /**
     * The maker in place when the class loads, kept so tearDown can put it back after paidStore
     * replaces it.
     */
    private static final BillingClientFactory.ClientMaker PLAY = BillingClientFactory.getClientMaker();
    /**
     * The default order. serverOrder finds it by its productId, and its gameOrderId g-1 must come
     * back in orderInfo and as the backend order's outTradeNo.
     */
    private static final String ORDER = "{\"gameOrderId\":\"g-1\",\"productId\":\"muffin.gems.60\",\"roleId\":\"r42\",\"serverId\":\"s1\",\"extra\":\"chest\"}";
    private BackendServer server;
    private GameHost.Engine engine;
    private Activity activity;
    /**
     * Assigned by the maker that paidStore installs, each time the SDK asks for a client. It stays
     * null until a bridge call needs a client after paidStore, and it points at the newest client
     * made.
     */
    private PaidBillingClient store;

    /** The game starts with this package type, the player agrees and logs in as a guest. */
    private void start(String packageType) throws Exception {
        // A new activity on each call, so a test that calls start twice, as the product query test
        // does, begins again with the second package type.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = GameHost.startBackend(activity);
        // Clears the failing routes, orders and refunds, so that checks such as orders.isEmpty see
        // only what this run creates.
        server.failing.clear();
        server.payments.orders.clear();
        server.payments.refunds.clear();
        TestGame.forgetStart();
        ((AtomicBoolean) field(PaymentFeatureFactory.class, "initialized").get(PaymentFeatureFactory.INSTANCE)).set(false);
        // Drops every stored incomplete transaction, so the checks for an empty list or exactly
        // one transaction count only this run's purchases.
        for (IncompleteTransactionBean bean : IncompleteTransactionManager.getInstance().getTransactions()) {
            IncompleteTransactionManager.getInstance().removeTransaction(bean);
        }
        engine = GameHost.Engine.start(activity);
        // The three bridges are registered before the first command, since call addresses them by
        // service name.
        Bridge.getInstance().register(BridgeCommon.class, new BridgeCommonImpl());
        Bridge.getInstance().register(BridgeAccount.class, new BridgeAccountImpl());
        Bridge.getInstance().register(BridgePayment.class, new BridgePaymentImpl());
        // packageType picks the payment path the tests expect: Android-GooglePlay goes through the
        // store client, and Android-Normal uses server SKUs and web pay.
        call("XDGBridgeCommon", "initSDK", "{\"initSDK\":{\"lang\":2,\"channel\":\"muffin\",\"packageType\":\"" + packageType + "\"}}");
        // the agreement, unless this app's player agreed before
        if (GameHost.tap("Agree to all")) {
            // Lets the first dialog's tap take effect before the second agreement button is
            // tapped.
            engine.settle();
            tap("Agree");
        }
        // The guest login makes the current user whose id the paid server order must carry.
        call("XDGBridgeAccount", "loginByType", "{\"loginType\":\"Guest\"}");
    }

    /** From here on the player has a store account and pays. */
    private void paidStore() {
        // Every client the SDK builds from now on replaces store, so settings made on an older
        // client are lost once a new one is made.
        BillingClientFactory.setClientMaker((context, listener) -> store = new PaidBillingClient(listener));
    }

    /** Connects the game to the store (a product query). */
    private void connect() throws Exception {
        // Makes the SDK build its client now, so store is non-null before a test sets owned,
        // country or the answer codes.
        call("XDGBridgePayment", "queryWithProductIds", "{\"productIds\":[\"muffin.gems.60\"]}");
    }

    @After
    public void tearDown() {
        // Both resets matter, because the next test's unpaid checks assume the default maker and
        // web pay turned off.
        BillingClientFactory.setClientMaker(PLAY);
        WebPayService.pays(false);
    }

    /** Sends a bridge command; its results (their content) come into the list answered. */
    private List<JSONObject> send(String service, String method, String args) throws Exception {
        // The list may still be empty when this returns. It fills as answers arrive, which is why
        // tests poll it with waitFor.
        return TestGame.send(engine, service, method, args);
    }

    private JSONObject call(String service, String method, String args) throws Exception {
        // Returns a single answer object directly, unlike send.
        return TestGame.call(engine, service, method, args);
    }

    private JSONObject pay(String order) throws Exception {
        // Wraps the order under the payWithParams key that the bridge method reads.
        return call("XDGBridgePayment", "payWithParams", "{\"payWithParams\":" + order + "}");
    }

    private void tap(String text) {
        TestGame.tap(engine, text);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Deadline in milliseconds; the long multiplier keeps large values from overflowing int,
        // so 15 seconds gives 15000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked first, so one that already holds returns at once. On timeout it
        // returns quietly and leaves the following assertion to fail.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main thread, and the sleep gives background work
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private JSONObject serverOrder(String productId) {
        // Returns the first order with that product in the map's iteration order, or null if there
        // is none, so a test paying one product twice cannot tell its orders apart here.
        for (JSONObject order : server.payments.orders.values()) {
            if (productId.equals(order.optString("productId"))) return order;
        }
        return null;
    }

    private static int code(JSONObject answer) throws Exception {
        // Throws if the answer has no error object, so a success where an error is expected fails
        // at this point.
        return answer.getJSONObject("error").getInt("code");
    }

    @Test
    public void productQueryAnswersTheBillingErrorUnpaidAndTheServersSkusOnNormal() throws Exception {
        start("Android-GooglePlay");
        // Without paidStore the default client answers, and the query fails with the billing code.
        JSONObject unpaid = call("XDGBridgePayment", "queryWithProductIds", "{\"productIds\":[\"muffin.gems.60\"]}");
        assertEquals(60001, code(unpaid));
        assertEquals("Billing service unavailable on device.", unpaid.getJSONObject("error").getString("msg"));

        start("Android-Normal");
        // The unknown id "nothing" is dropped, so only one product comes back.
        JSONObject products = call("XDGBridgePayment", "queryWithProductIds", "{\"productIds\":[\"muffin.gems.330\",\"nothing\"]}");
        assertEquals(1, products.getJSONArray("products").length());
        JSONObject product = products.getJSONArray("products").getJSONObject(0);
        assertEquals("muffin.gems.330", product.getString("productId"));
        assertEquals("$4.99", product.getString("displayPrice"));
    }

    @Test
    public void googlePlayPurchaseOrdersUploadsTheTokenAndConsumes() throws Exception {
        start("Android-GooglePlay");
        // unpaid: the billing error, and no order is made
        assertEquals(60001, code(pay(ORDER)));
        assertTrue(server.payments.orders.isEmpty());

        // From here on pay reaches the scripted client, which is built on demand by this pay call.
        paidStore();
        JSONObject paid = pay(ORDER);
        JSONObject orderInfo = paid.optJSONObject("orderInfo");
        assertNotNull(paid.toString(), orderInfo);
        assertEquals("g-1", orderInfo.getString("gameOrderId"));
        // Consumption follows the answer, so the test waits for it before checking the server
        // order.
        waitFor(() -> !store.consumed.isEmpty(), 5);
        JSONObject order = serverOrder("muffin.gems.60");
        assertEquals("paid", order.getString("state"));
        assertEquals("g-1", order.getString("outTradeNo"));
        assertEquals(GlobalUserStore.INSTANCE.getCurrentXDUser().getId(), order.getString("userId"));
        // Only the token uploaded to the server is consumed, and it is consumed once.
        assertEquals(Collections.singletonList(order.getString("purchaseToken")), store.consumed);
        assertTrue(store.owned.isEmpty());
        assertTrue(IncompleteTransactionManager.getInstance().getTransactions().isEmpty());
    }

    @Test
    public void anOwnedItemIsRecoveredAndAPromoCodeExchangedForTheOrder() throws Exception {
        start("Android-GooglePlay");
        paidStore();
        connect();
        // bought before and never consumed: the store answers ITEM_ALREADY_OWNED, the owned purchase pays the order
        store.owned.add(PaidBillingClient.purchase("muffin.gems.60", "GPA.old", "token-old"));
        // The store refuses the new purchase, so the flow must fall back to the owned purchase of
        // the same product.
        store.purchaseAnswer = BillingResponseCode.ITEM_ALREADY_OWNED;
        pay(ORDER);
        waitFor(() -> store.consumed.contains("token-old"), 5);
        assertEquals("token-old", serverOrder("muffin.gems.60").getString("purchaseToken"));

        // a promo code redeemed on the store (no order id): the exchange dialog, then the purchase pays the order
        store.purchaseAnswer = -100;
        // An empty order id is what marks this owned purchase as redeemed by promo code.
        store.owned.add(PaidBillingClient.purchase("muffin.gems.330", "", "token-promo"));
        List<JSONObject> results = send("XDGBridgePayment", "payWithParams",
                "{\"payWithParams\":{\"gameOrderId\":\"g-2\",\"productId\":\"muffin.gems.330\",\"roleId\":\"r42\",\"serverId\":\"s1\"}}");
        // screen() is passed as the message, so a failure shows what was on screen.
        assertTrue(screen(), screen().contains("Claim your item"));
        tap("Confirm");
        waitFor(() -> store.consumed.contains("token-promo"), 5);
        // results is filled only after Confirm and the upload, not when send returns.
        assertEquals("g-2", results.get(0).getJSONObject("orderInfo").getString("gameOrderId"));
        assertEquals("token-promo", serverOrder("muffin.gems.330").getString("purchaseToken"));
    }

    @Test
    public void aThirdPartyCountryPaysOnTheGamesPageInstead() throws Exception {
        start("Android-GooglePlay");
        paidStore();
        connect();
        // With this country the payment goes to the game's page instead of the store's billing
        // flow.
        store.country = "KR";
        // the game's page opens; closed without a payment: cancelled, no order, no billing flow
        List<JSONObject> results = send("XDGBridgePayment", "payWithParams", "{\"payWithParams\":" + ORDER + "}");
        // No answer comes until the page is closed.
        assertTrue(results.isEmpty());
        assertTrue(GameHost.page("{\"handlerName\":\"closePage\",\"data\":{}}"));
        engine.settle();
        // Closing the page without paying answers the cancel code.
        assertEquals(60010, code(results.get(0)));
        assertTrue(server.payments.orders.isEmpty());
        assertTrue(store.owned.isEmpty());
        // The same client, switched back to a country the store serves, pays through the normal
        // billing flow again.
        store.country = "US";
        assertNotNull(pay(ORDER).optJSONObject("orderInfo"));
    }

    @Test
    public void aRefusedUploadIsRetriedUntilTheServerTakesIt() throws Exception {
        start("Android-GooglePlay");
        paidStore();
        // Refusing the pay notify route makes the upload fail, so pay answers 60040, the order
        // stays created and nothing is consumed.
        server.failing.add("POST /callback/v1/client/pay/notify");
        assertEquals(60040, code(pay(ORDER)));
        assertEquals("created", serverOrder("muffin.gems.60").getString("state"));
        assertTrue(store.consumed.isEmpty());
        server.failing.clear();
        // A longer wait, since the upload is retried in the background once the route works again.
        waitFor(() -> !store.consumed.isEmpty(), 15);
        assertEquals("paid", serverOrder("muffin.gems.60").getString("state"));
    }

    @Test
    public void billingErrorsMapToTheLegacyCodes() throws Exception {
        start("Android-GooglePlay");
        paidStore();
        connect();
        // Pairs of the store's purchase answer and the code the bridge is expected to give for it.
        int[][] update = {{BillingResponseCode.USER_CANCELED, 60010}, {BillingResponseCode.SERVICE_UNAVAILABLE, 60040},
                {BillingResponseCode.ERROR, 60001}};
        for (int[] answer : update) {
            store.purchaseAnswer = answer[0];
            assertEquals(answer[1], code(pay(ORDER)));
            // a purchase that did not happen leaves no transaction to settle later
            assertTrue(IncompleteTransactionManager.getInstance().getTransactions().isEmpty());
        }
        store.purchaseAnswer = -100;
        // Pairs for the launch step. ITEM_ALREADY_OWNED here expects 63002, not the recovery seen
        // in the owned item test.
        int[][] launch = {{BillingResponseCode.SERVICE_UNAVAILABLE, 60040}, {BillingResponseCode.ITEM_ALREADY_OWNED, 63002},
                {BillingResponseCode.DEVELOPER_ERROR, 60001}};
        for (int[] answer : launch) {
            store.launchAnswer = answer[0];
            assertEquals(answer[1], code(pay(ORDER)));
        }
    }

    @Test
    public void webPayOpensTheCustomTabAndTheRedirectAnswers() throws Exception {
        start("Android-Normal");
        WebPayService.pays(true);
        List<JSONObject> results = send("XDGBridgePayment", "payWithParams", "{\"payWithParams\":" + ORDER + "}");
        // follow reports what the system did, and the page must be the pay URL with query
        // parameters.
        assertTrue(SystemHost.follow(activity).toString().contains("browser shows: https://pay-global.sdk-platform.example?"));
        // Paying in the browser sends the redirect that completes the waiting send.
        SystemHost.browse(activity, "Pay");
        waitFor(() -> !results.isEmpty(), 5);
        assertEquals("g-1", results.get(0).getJSONObject("orderInfo").getString("gameOrderId"));
        assertEquals("paid", serverOrder("muffin.gems.60").getString("state"));

        // A second web payment, this time cancelled in the browser, must answer 60010.
        List<JSONObject> cancelled = send("XDGBridgePayment", "payWithParams", "{\"payWithParams\":" + ORDER + "}");
        SystemHost.follow(activity);
        SystemHost.browse(activity, "Cancel");
        waitFor(() -> !cancelled.isEmpty(), 5);
        assertEquals(60010, code(cancelled.get(0)));
    }

    @Test
    public void pendingPurchasesAreUnsupported() throws Exception {
        start("Android-GooglePlay");
        // Both pending purchase commands answer the same unsupported code.
        assertEquals(60030, code(call("XDGBridgePayment", "queryPendingPurchases", "{}")));
        assertEquals(60030, code(call("XDGBridgePayment", "handlePendingPurchase", "{\"handlePendingPurchase\":" + ORDER + "}")));
    }

    @Test
    public void afterLoginAnUnsettledPurchaseIsUploadedAndARefundOwedIsRepaid() throws Exception {
        start("Android-GooglePlay");
        paidStore();
        connect();
        // the game stops before the store delivers the purchase: the transaction stays
        store.deliver = false;
        send("XDGBridgePayment", "payWithParams", "{\"payWithParams\":" + ORDER + "}");
        assertEquals(1, IncompleteTransactionManager.getInstance().getTransactions().size());
        // A refund owed for another product is what triggers the repay dialog at the next login.
        server.payments.refund(GlobalUserStore.INSTANCE.getCurrentXDUser().getId(), "muffin.gems.330");

        // the next login: the repay dialog first, the login's answer once the refund is repaid, then the upload
        List<JSONObject> login = send("XDGBridgeAccount", "loginByType", "{\"loginType\":\"Default\"}");
        assertTrue(screen(), screen().contains("Refunded purchases"));
        // The login answer is held back until the refund is repaid.
        assertTrue(login.isEmpty());
        // Delivery is switched back on before Pay, so the repay purchase completes.
        store.deliver = true;
        tap("Pay");
        waitFor(() -> !login.isEmpty(), 15);
        assertEquals(5, server.payments.refunds.values().iterator().next().getInt("supplyStatus"));
        assertNotNull(login.get(0).getJSONObject("user"));
        waitFor(() -> IncompleteTransactionManager.getInstance().getTransactions().isEmpty(), 5);
        assertEquals("paid", serverOrder("muffin.gems.60").getString("state"));
        // Two consumed tokens: the repay purchase and the unsettled purchase uploaded after login.
        assertEquals(2, store.consumed.size());
    }

    @Test
    public void legacyApiPaysWithProductRestoresAndPaysOnTheWeb() throws Exception {
        start("Android-GooglePlay");
        paidStore();
        List<LegacyPaymentResult> results = new ArrayList<>();
        // Collects every callback result in order, so later checks read index 0, 1 and 2.
        LegacyPaymentCallback<Object> callback = new LegacyPaymentCallback<Object>() {
            @Override
            public void onPaymentCallback(LegacyPaymentResult result, Object data) {
                results.add(result);
            }
        };
        XDPaymentCore.getInstance().payWithProduct("g-7", "muffin.gems.60", "r42", "s1", "", callback);
        waitFor(() -> !results.isEmpty(), 5);
        // 60000 is the code the legacy callback gives on success.
        assertEquals(60000, results.get(0).code);

        store.owned.add(PaidBillingClient.purchase("muffin.gems.330", "GPA.r", "token-r"));
        List<List<XDGTransactionInfo>> restorable = new ArrayList<>();
        XDPaymentCore.getInstance().queryRestoredPurchases(new LegacyPaymentCallback<List<XDGTransactionInfo>>() {
            @Override
            public void onPaymentCallback(LegacyPaymentResult result, List<XDGTransactionInfo> data) {
                restorable.add(data);
            }
        });
        waitFor(() -> !restorable.isEmpty(), 5);
        // Only the owned, unconsumed purchase added above is offered for restore.
        assertEquals(1, restorable.get(0).size());
        // Restores that purchase into a new order g-8, which must carry its token.
        XDPaymentCore.getInstance().restorePurchase(restorable.get(0).get(0), "g-8", "muffin.gems.330", "r42", "s1", "", callback);
        waitFor(() -> results.size() > 1, 5);
        assertEquals(60000, results.get(1).code);
        assertEquals("token-r", serverOrder("muffin.gems.330").getString("purchaseToken"));

        WebPayService.pays(true);
        XDPaymentCore.getInstance().payWithWeb("g-9", "muffin.pass.season", "Season Pass", 9.99, "r42", "s1", "", callback);
        // Settles the engine so the custom tab is started before follow reads it.
        engine.settle();
        SystemHost.follow(activity);
        SystemHost.browse(activity, "Pay");
        waitFor(() -> results.size() > 2, 5);
        assertEquals(60000, results.get(2).code);
    }

    @Test
    public void theThirdPartyPaymentLinkReachesTheWaitingCustomTab() throws Exception {
        start("Android-GooglePlay");
        WebFuncCustomTabActivity.Companion.launch(activity, "https://pay-global.sdk-platform.example/third");
        engine.settle();
        SystemHost.follow(activity);
        // The deep link with this scheme and path must finish the waiting tab with result -1,
        // which is Activity.RESULT_OK.
        List<String> lines = SystemHost.open(activity, "xd.game.com.galsario.muffin.tap.vi://xd.web.dispatcher/thirdPartyPayment?state=success");
        assertTrue(lines.toString(), lines.contains("finished: WebFuncCustomTabActivity (result -1)"));
    }
}
