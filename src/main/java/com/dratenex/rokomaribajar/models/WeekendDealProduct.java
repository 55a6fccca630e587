/*
 * Maps one weekend deal item, filled by Gson from annotated private fields and read through
 * getters only. Prices and discounts are floats, while the percentage is a whole number. All
 * values are taken as sent, and no getter computes anything.
 */
package com.dratenex.rokomaribajar.models;

import com.google.gson.annotations.SerializedName;

public class WeekendDealProduct {
    @SerializedName("id")
    private int id;

    @SerializedName("product_name")
    private String productName;

    @SerializedName("brand")
    private String brand;

    @SerializedName("original_price")
    private float originalPrice;

    /**
     * The price to show, read as sent rather than derived from original_price minus
     * discount_amount.
     */
    @SerializedName("display_price")
    private float displayPrice;

    @SerializedName("discount_amount")
    private float discountAmount;

    /**
     * A whole-number percentage that comes from the reply, separate from the float discountAmount.
     */
    @SerializedName("discount_percentage")
    private int discountPercentage;

    @SerializedName("has_discount")
    private boolean hasDiscount;

    @SerializedName("rating")
    private float rating;

    @SerializedName("image")
    private String image;

    @SerializedName("free_delivery")
    private boolean freeDelivery;

    public int getId() {
        return id;
    }

    public String getProductName() {
        return productName;
    }

    public String getBrand() {
        return brand;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }

    public float getDisplayPrice() {
        return displayPrice;
    }

    public float getDiscountAmount() {
        return discountAmount;
    }

    public int getDiscountPercentage() {
        return discountPercentage;
    }

    /**
     * Named without the "get" or "is" prefix used by the other getters. It returns the
     * has_discount flag unchanged.
     */
    public boolean hasDiscount() {
        return hasDiscount;
    }

    public float getRating() {
        return rating;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returns the free_delivery flag. It is false when the key is missing, since Gson leaves the
     * primitive at its default.
     */
    public boolean isFreeDelivery() {
        return freeDelivery;
    }
}
