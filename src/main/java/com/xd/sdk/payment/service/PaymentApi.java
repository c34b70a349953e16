/*
 * Declares the payment backend calls for Retrofit: order creation, payment-certificate upload,
 * refund listing, order-status and SKU lookups, and a third-party config check. Methods returning
 * Observable emit the parsed body once per call, and Single methods yield exactly one result or an
 * error. Three methods post to the same create-order path and differ only in their body type.
 */
package com.xd.sdk.payment.service;

import com.xd.sdk.payment.data.dto.request.CheckGoogleThirdPartyParams;
import com.xd.sdk.payment.data.dto.response.GoogleThirdPartyConfig;
import com.xd.sdk.payment.entities.CheckPayParams;
import com.xd.sdk.payment.entities.CheckPayResult;
import com.xd.sdk.payment.entities.InlineWebPayOrderParams;
import com.xd.sdk.payment.entities.InlineWebPayResultInfo;
import com.xd.sdk.payment.entities.OrderStatusData;
import com.xd.sdk.payment.entities.ProductSkuInfo;
import com.xd.sdk.payment.entities.RefundDetailsWrapper;
import com.xd.sdk.payment.entities.ScanQRCodeCheckPayParams;
import com.xd.sdk.payment.entities.SubmitOrderParams;
import com.xd.sdk.payment.entities.SubmitOrderResult;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PaymentApi {

    @POST("/callback/v1/client/pay/notify")
    Observable<SubmitOrderResult> uploadPayCertificate(@Body SubmitOrderParams params);

    /**
     * This returns a Single rather than an Observable, unlike most calls in this interface.
     */
    @POST("/payment/config/v1/google/thirdParty")
    Single<GoogleThirdPartyConfig> checkGoogleThirdPartyStatus(@Body CheckGoogleThirdPartyParams body);

    /**
     * createInlineWebPayOrder and createScanQRCodeOrder post to this same path, so changing it
     * here does not move the other two.
     */
    @POST("/trade/v1/client/createOrder")
    Observable<CheckPayResult> createInternalOrder(@Body CheckPayParams params);

    /**
     * The user id goes out as a query parameter; a null value would make Retrofit omit it.
     */
    @GET("/order/v1/user/repayOrders")
    Observable<RefundDetailsWrapper> fetchRefundList(@Query("userId") String userId);

    @POST("/trade/v1/client/createOrder")
    Observable<CheckPayResult> createInlineWebPayOrder(@Body InlineWebPayOrderParams body);

    /**
     * The parameter is named orderNo but is sent under the query key tradeNo.
     */
    @GET("/order/v1/user/order")
    Observable<InlineWebPayResultInfo> queryOrderStatus(@Query("tradeNo") String orderNo);

    /**
     * Retrofit omits a null region from the URL, and skus must already be one joined string.
     */
    @GET("/payment/product/v1/query/game/skus")
    Observable<List<ProductSkuInfo>> queryGameProductSkuInfo(@Query("skus") String productSkuIds, @Query("region") String region);

    /**
     * The v2 lookup takes no region and returns a Single.
     */
    @GET("/payment/product/v2/query/game/skus")
    Single<List<ProductSkuInfo>> queryGameProductSkuInfoV2(@Query("skus") String productSkuIdsString);

    /**
     * Wrapping the result in Response exposes the HTTP status and headers, and non-2xx replies
     * arrive as values instead of errors.
     */
    @POST("/trade/v1/client/createOrder")
    Observable<Response<CheckPayResult>> createScanQRCodeOrder(@Body ScanQRCodeCheckPayParams params);

    /**
     * Both ids fill path segments, which Retrofit URL-encodes by default.
     */
    @GET("/order/v1/web/{appId}/{tradeNo}")
    Observable<OrderStatusData> queryScanQRCodeOrderStatus(@Path("appId") String platformId, @Path("tradeNo") String tradeNo);

}
