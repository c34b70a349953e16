package com.xd.sdk.payment.entities;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

/**
 * A Play product, from ProductDetails or from the older SkuDetails.
 */
public class GoogleProductDetails {
    private String productId;
    private String name;
    private String description;
    private GoogleOneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    private GoogleProductDetails() {
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** Null when the product has no one-time offer. */
    public GoogleOneTimePurchaseOfferDetails getGoogleOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static Builder newBuilder(ProductDetails productDetails) {
        GoogleProductDetails details = new GoogleProductDetails();
        details.productId = productDetails.getProductId();
        details.name = productDetails.getName();
        details.description = productDetails.getDescription();
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        if (offer != null) {
            details.oneTimePurchaseOfferDetails = new GoogleOneTimePurchaseOfferDetails(
                    offer.getFormattedPrice(), offer.getPriceAmountMicros(), offer.getPriceCurrencyCode());
        }
        return new Builder(details);
    }

    public static Builder newBuilder(SkuDetails skuDetails) {
        GoogleProductDetails details = new GoogleProductDetails();
        details.productId = skuDetails.getSku();
        details.name = skuDetails.getTitle();
        details.description = skuDetails.getDescription();
        details.oneTimePurchaseOfferDetails = new GoogleOneTimePurchaseOfferDetails(
                skuDetails.getPrice(), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode());
        return new Builder(details);
    }

    public static class Builder {
        private final GoogleProductDetails details;

        private Builder(GoogleProductDetails details) {
            this.details = details;
        }

        public GoogleProductDetails build() {
            return details;
        }
    }

    public static class GoogleOneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        public GoogleOneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
