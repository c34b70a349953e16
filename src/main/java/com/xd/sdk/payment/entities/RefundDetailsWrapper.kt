package com.xd.sdk.payment.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The repay orders of the user, with the store prices found for their products.
 */
public class RefundDetailsWrapper {
    public List<RefundDetails> refundDetailsList = new ArrayList<>();
    public Map<String, String> skuPriceMap;

    public RefundDetailsWrapper(List<RefundDetails> refundDetailsList, Map<String, String> skuPriceMap) {
        this.refundDetailsList = refundDetailsList;
        this.skuPriceMap = skuPriceMap;
    }
}
