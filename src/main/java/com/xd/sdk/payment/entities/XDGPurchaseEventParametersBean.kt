package com.xd.sdk.payment.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A completed purchase as the trackers report it.
 */
public class XDGPurchaseEventParametersBean implements Parcelable {
    private final String orderID;
    private final String productID;
    private final double revenue;
    private final String currency;
    private final String quantity;

    public XDGPurchaseEventParametersBean(String orderID, String productID, double revenue, String currency, String quantity) {
        this.orderID = orderID;
        this.productID = productID;
        this.revenue = revenue;
        this.currency = currency;
        this.quantity = quantity;
    }

    protected XDGPurchaseEventParametersBean(Parcel in) {
        orderID = in.readString();
        productID = in.readString();
        revenue = in.readDouble();
        currency = in.readString();
        quantity = in.readString();
    }

    public String getOrderID() {
        return orderID;
    }

    public String getProductID() {
        return productID;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getQuantity() {
        return quantity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderID);
        dest.writeString(productID);
        dest.writeDouble(revenue);
        dest.writeString(currency);
        dest.writeString(quantity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XDGPurchaseEventParametersBean> CREATOR = new Creator<XDGPurchaseEventParametersBean>() {
        @Override
        public XDGPurchaseEventParametersBean createFromParcel(Parcel in) {
            return new XDGPurchaseEventParametersBean(in);
        }

        @Override
        public XDGPurchaseEventParametersBean[] newArray(int size) {
            return new XDGPurchaseEventParametersBean[size];
        }
    };
}
