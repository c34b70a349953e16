/*
 * A billing client that always connects and answers from memory. querySkuDetailsAsync remembers
 * the last product looked up and launchBillingFlow buys that product, so a lookup must come before
 * each flow. The purchase is added to owned and, when deliver is set, passed to the
 * PurchasesUpdatedListener through the main looper. queryPurchasesAsync answers a copy of owned,
 * consumeAsync removes purchases by token and records the token in consumed, and
 * getBillingConfigAsync answers from country. Tests set launchAnswer, purchaseAnswer, country and
 * deliver directly to choose an outcome.
 */
package com.xd.sdk.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Play store where the player has an account and pays: its products are those given, at $0.99
 * each, answered as SkuDetails; a billing flow buys the product last looked up and delivers the
 * purchase (or, when launchAnswer or purchaseAnswer is set, that response); owned purchases stay
 * until consumed.
 */
class PaidBillingClient extends BillingClient {
    private final PurchasesUpdatedListener listener;
    /**
     * Most answers are posted here, so they arrive only when the main looper runs, for example
     * when a test idles it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written from posted main-thread tasks and read by tests, so each list is wrapped to lock on
     * itself.
     */
    final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    final List<String> consumed = Collections.synchronizedList(new ArrayList<>());
    /** A response code the billing flow launch answers instead of OK; -100 for none. */
    int launchAnswer = -100;
    /** A response code the purchase update answers instead of the purchase; -100 for none. */
    int purchaseAnswer = -100;
    /** The store account's country; null: the store does not tell it. */
    String country;
    /** Whether the flow delivers its purchase (false: the app stops before it does). */
    boolean deliver = true;
    /**
     * Product of the most recent lookup; it stays null until querySkuDetailsAsync has run.
     */
    private String lastQueried;
    /**
     * Numbers the order ids: the first purchase is GPA.0000-1, the next GPA.0000-2.
     */
    private int purchases;

    PaidBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    static BillingResult result(int code) {
        // The debug message names the code; for example, code 7 gives "response 7".
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("response " + code).build();
    }

    /** A purchase of the product; an empty orderId is a promo-code redemption. */
    static Purchase purchase(String productId, String orderId, String token) {
        try {
            // Built from the JSON fields Purchase reads, with quantity 1 and acknowledged false; a
            // JSONException is rethrown unchecked so callers need no handling.
            return new Purchase(new JSONObject().put("orderId", orderId).put("packageName", "com.galsario.muffin.tap.vi")
                    .put("productId", productId).put("purchaseToken", token).put("purchaseState", 0)
                    .put("quantity", 1).put("acknowledged", false).toString(), "signature");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Setup finishes at once, on the calling thread, with OK, so the client counts as
        // connected before startConnection returns.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as unsupported.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                // Overwritten on each pass, so with several SKUs the last one in the list is the
                // one a billing flow buys.
                lastQueried = sku;
                // Each product costs $0.99, that is 990000 micros in USD, and has its SKU as its
                // title.
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", "inapp").put("title", sku)
                        .put("description", "item " + sku).put("price", "$0.99").put("price_amount_micros", 990000)
                        .put("price_currency_code", "USD").toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The details are built now but delivered only when the main looper runs.
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // A set launchAnswer ends the flow at once: nothing is bought and the order counter does
        // not move.
        if (launchAnswer != -100) return result(launchAnswer);
        // Captured now, so a lookup made before the posted task runs cannot change what is bought.
        String product = lastQueried;
        if (deliver) {
            main.post(() -> {
                // purchaseAnswer is read when the task runs, not at launch; a set code reaches the
                // listener with a null purchase list and leaves owned unchanged.
                if (purchaseAnswer != -100) {
                    listener.onPurchasesUpdated(result(purchaseAnswer), null);
                    return;
                }
                // The token joins the product and a random UUID, so every purchase, even of the
                // same product, has its own token for consumeAsync to match.
                Purchase purchase = purchase(product, "GPA.0000-" + (++purchases), "token-" + product + "-" + java.util.UUID.randomUUID());
                owned.add(purchase);
                // Wrapped in an ArrayList so the listener receives a mutable list.
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), new ArrayList<>(Collections.singletonList(purchase)));
            });
        } else {
            // With deliver false the purchase is owned but the listener is never told; a later
            // queryPurchasesAsync finds it.
            owned.add(purchase(product, "GPA.0000-" + (++purchases), "token-" + product + "-" + java.util.UUID.randomUUID()));
        }
        // The launch itself answers OK whether or not the purchase is delivered.
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // Copied at call time, so purchases made or consumed before the posted answer runs are not
        // in it.
        List<Purchase> list = new ArrayList<>(owned);
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Answers OK without touching owned, so the stored purchase keeps acknowledged false.
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        synchronized (owned) {
            // Removes every owned purchase with the given token; an unknown token removes nothing
            // but is still recorded in consumed and answered OK.
            owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        consumed.add(params.getPurchaseToken());
        responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        // A null country answers FEATURE_NOT_SUPPORTED with no config.
        if (country == null) {
            responseListener.onBillingConfigResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null);
            return;
        }
        try {
            // BillingConfig is built through its declared String constructor, made accessible by
            // reflection, from JSON that carries countryCode.
            java.lang.reflect.Constructor<BillingConfig> config = BillingConfig.class.getDeclaredConstructor(String.class);
            config.setAccessible(true);
            responseListener.onBillingConfigResponse(result(BillingResponseCode.OK),
                    config.newInstance(new JSONObject().put("countryCode", country).toString()));
        } catch (Exception e) {
            // Any reflection or JSON failure becomes an unchecked exception on the caller's
            // thread.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void endConnection() {
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        // Products are answered only through the SkuDetails lookup; a product details request
        // throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        throw new UnsupportedOperationException();
    }
}
