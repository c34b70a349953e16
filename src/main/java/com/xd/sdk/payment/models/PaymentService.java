/*
 * Wraps the PaymentApi Retrofit interface: each method either packs its arguments into one request
 * object or passes them straight through, then returns the resulting Observable unchanged. These
 * calls only build the Observables, so no request is sent until a caller subscribes, and threading
 * and error handling fall to the subscriber. The one piece of state is the api proxy, built when
 * the service is constructed. fetchRefundList also reads the global user store.
 */
package com.xd.sdk.payment.models;

import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.net.Api;
import com.xd.sdk.payment.entities.CheckPayParams;
import com.xd.sdk.payment.entities.CheckPayResult;
import com.xd.sdk.payment.entities.InlineWebPayOrderParams;
import com.xd.sdk.payment.entities.InlineWebPayResultInfo;
import com.xd.sdk.payment.entities.ProductSkuInfo;
import com.xd.sdk.payment.entities.RefundDetailsWrapper;
import com.xd.sdk.payment.entities.SubmitOrderParams;
import com.xd.sdk.payment.entities.SubmitOrderResult;
import com.xd.sdk.payment.service.PaymentApi;

import io.reactivex.Observable;

import java.util.List;

public class PaymentService {
    /**
     * The proxy is resolved once for each PaymentService instance, so every call on one instance
     * goes through the same Retrofit service.
     */
    final PaymentApi api = Api.getInstance().getXDBizService(PaymentApi.class);

    public Observable<CheckPayResult> createInternalOrder(String appId, String serverId, int goodsType,
                                                          String platformProdId, int prodType, String channelProdId,
                                                          int channelId, String prodName, String roleId,
                                                          String roleLevel, String extra,
                                                          String areaNo, String itemTime, String extra1) {
        // Arguments are passed by position, so any change to the CheckPayParams constructor order
        // must be mirrored here. Several adjacent String parameters would still compile if
        // swapped.
        CheckPayParams callbackParams = new CheckPayParams(appId, serverId, goodsType, platformProdId, prodType, channelProdId,
                channelId, prodName, roleId, roleLevel, extra, areaNo, itemTime, extra1);
        // Posts to the shared create-order endpoint with a CheckPayParams body.
        return api.createInternalOrder(callbackParams);
    }

    public Observable<SubmitOrderResult> uploadPayCertificate(int payType, String prodId, int channelId, String orderData,
                                                              String orderId, String prodName, String prodPrice, int prodType,
                                                              String prodDesc, String orderNo, String currData) {
        // The payload is built by position. The three int values (payType, channelId, prodType)
        // and the String values sit side by side, so a swap would compile silently.
        SubmitOrderParams submitOrderParams = new SubmitOrderParams(payType, prodId, channelId, orderData,
                orderId, prodName, prodPrice, prodType, prodDesc, orderNo, currData);
        return api.uploadPayCertificate(submitOrderParams);
    }

    public Observable<RefundDetailsWrapper> fetchRefundList() {
        // The user id is read when the method runs, not when the service is built, so the request
        // follows whoever is signed in at that moment.
        return api.fetchRefundList(GlobalUserStore.INSTANCE.getCurrentXDUser().getId());
    }

    public Observable<CheckPayResult> createInlinePayOrder(String appId, String serverId, int gameGood, String gameId,
                                                           int payType, String channelId,
                                                           int channelType, String prodName, String roleId,
                                                           String roleLevel,
                                                           String platform, String paySuccessUrl, String payCancelUrl,
                                                           String extra1) {
        // The eleventh constructor argument, between roleLevel and platform, is always null here.
        // No caller value ever reaches that slot.
        InlineWebPayOrderParams params = new InlineWebPayOrderParams(appId, serverId, gameGood, gameId, payType, channelId,
                channelType, prodName, roleId, roleLevel, null, platform, paySuccessUrl, payCancelUrl, extra1);
        // Uses the same create-order path as createInternalOrder, but with an
        // InlineWebPayOrderParams body.
        return api.createInlineWebPayOrder(params);
    }

    public Observable<InlineWebPayResultInfo> queryOrderStatus(String orderId) {
        // The id is forwarded as the tradeNo query value.
        return  api.queryOrderStatus(orderId);
    }

    public Observable<List<ProductSkuInfo>> queryGameProductSkuInfo(String productIds, String region) {
        // productIds is sent as a single query string, so combining several ids is left to the
        // caller.
        return api.queryGameProductSkuInfo(productIds, region);
    }
}
