package com.xd.sdk.payment.entities;

/**
 * A product as the server's SKU queries answer it. salePrice is a decimal string such as "6.00".
 */
public class ProductSkuInfo {
    public String productSkuCode;
    public String productSkuName;
    public String salePrice;
    public String currency;
    public String displayPrice;
    public String desc;
}
