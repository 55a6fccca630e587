/*
 * Defines the request and reply shapes for checkout: applying a coupon, reading the shipping
 * address and charge, listing delivery and payment choices, and placing the order. Requests are
 * built through constructors. Replies carry success, sometimes a message, and a data object.
 * OrderItem normalises its variant text so that a blank color or size is held as null rather than
 * an empty or padded string. Order totals come back as strings, while coupon and shipping amounts
 * are doubles.
 */
package com.dratenex.rokomaribajar.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckoutModels {

    // --- Coupon ---
    // Request
    public static class CouponRequest {
        public String coupon_code;
        /**
         * Wraps a single code with no checks, so a null or empty code is stored as given.
         */
        public CouponRequest(String coupon_code) { this.coupon_code = coupon_code; }
    }

    // Response
    public static class CouponResponse {
        public boolean success;
        public String message;
        public CouponData data;
    }

    public static class CouponData {
        public String code;
        @SerializedName("discount_amount")
        public double discount_amount;
    }

    // --- Shipping ---
    // Response
    public static class ShippingResponse {
        public boolean success;
        public ShippingData data;
    }

    public static class ShippingData {
        public String name;
        public String phone;
        public String address;
        @SerializedName("is_area_matched")
        public boolean is_area_matched;
        @SerializedName("delivery_charge")
        public double delivery_charge;
        @SerializedName("delivery_status_text")
        public String delivery_status_text;
    }

    // --- Delivery Options ---
    // Response
    public static class DeliveryOptionsResponse {
        public boolean success;
        public DeliveryData data;
    }

    public static class DeliveryData {
        /**
         * Both lists arrive in the same reply. Gson leaves either one null if its key is missing.
         */
        public List<DeliveryOption> delivery_options;
        public List<PaymentMethod> payment_methods;
    }

    public static class DeliveryOption {
        public String id;
        public String title;
        public String description;
    }

    public static class PaymentMethod {
        public String name;
        public String number;
    }

    // --- Place Order ---
    // Request
    public static class OrderRequest {
        public List<OrderItem> items;
        @SerializedName("payment_type")
        public String payment_type;
        @SerializedName("transaction_id")
        public String transaction_id;
        @SerializedName("coupon_code")
        public String coupon_code;
        @SerializedName("order_note")
        public String order_note;

        /**
         * Stores all five values as given, with no checks. items is kept by reference, so later
         * changes to the passed list show up in this request.
         */
        public OrderRequest(List<OrderItem> items, String payment_type, String transaction_id, String coupon_code, String order_note) {
            this.items = items;
            this.payment_type = payment_type;
            this.transaction_id = transaction_id;
            this.coupon_code = coupon_code;
            this.order_note = order_note;
        }
    }

    public static class OrderItem {
        public int id;
        public int quantity;
        public String color;
        public String size;

        public OrderItem(int id, int quantity, String color, String size) {
            this.id = id;
            this.quantity = quantity;
            // Trims surrounding spaces and turns empty or whitespace-only text into null. For
            // example, " Red " becomes "Red", "   " becomes null, and null stays null. size
            // follows the same rule.
            this.color = (color != null && !color.trim().isEmpty()) ? color.trim() : null;
            this.size = (size != null && !size.trim().isEmpty()) ? size.trim() : null;
        }
    }

    // Response
    public static class OrderResponse {
        public boolean success;
        public String message;
        public OrderSuccessData data;
    }

    public static class OrderSuccessData {
        public String order_id;
        /**
         * Unlike the double amounts in the coupon and shipping replies, these totals are strings.
         * They must be parsed before any arithmetic.
         */
        public String total_amount;
        public OrderSummary summary;
    }

    public static class OrderSummary {
        /**
         * Every summary figure is also a string, kept as the reply formats it.
         */
        public String subtotal;
        public String shipping;
        public String discount;
        public String coupon;
    }
}
