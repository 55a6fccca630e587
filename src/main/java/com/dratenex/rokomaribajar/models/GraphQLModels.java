/*
 * Carries GraphQL traffic. Request pairs a query string with its variables map, and Response
 * returns a data object plus any errors. Data has one field per root query or mutation these
 * models can read. Per GraphQL, only the root fields named in the sent query appear, so the others
 * stay null. The entity classes below map each result: product lists and single products reuse
 * ProductResponse.ProductData, and OrderSummary serves both the order preview and the placed-order
 * summary.
 */
package com.dratenex.rokomaribajar.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class GraphQLModels {

    // --- Request Wrapper ---
    public static class Request {
        public String query;
        /**
         * Variable names must match those declared in the query text. Each value is serialized as
         * whatever object type the map holds.
         */
        public Map<String, Object> variables;

        /**
         * The no-argument form lets query and variables be set one at a time before sending.
         */
        public Request() {}
        public Request(String query, Map<String, Object> variables) {
            this.query = query;
            this.variables = variables;
        }
    }

    // --- Response Wrapper ---
    public static class Response {
        public Data data;
        /**
         * Under GraphQL rules, errors can come alongside partial data, so callers should check
         * both fields rather than relying on a null data.
         */
        public List<Error> errors;
    }

    public static class Error {
        public String message;
    }

    public static class Data {
        // --- Products & Categories ---
        @SerializedName("categories")
        public List<Category> categories;

        @SerializedName("products")
        public List<ProductResponse.ProductData> products;

        @SerializedName("product")
        public ProductResponse.ProductData product;

        @SerializedName("weekendDeals")
        public List<WeekendDealProduct> weekendDeals;

        // --- 1. Order Tracking ---
        @SerializedName("orders")
        public OrdersData orders; // shop_purchases & online_orders

        // --- 2. Stock Validation ---
        @SerializedName("validateStock")
        public ValidationResult validateStock;

        // --- 3. Order Preview ---
        @SerializedName("calculateOrder")
        public OrderSummary calculateOrder;

        // --- 4. Place Online Order ---
        @SerializedName("placeOrder")
        public PlaceOrderResult placeOrder;

        // --- 5. Set Rating ---
        @SerializedName("submitRating")
        public RatingResponse submitRating;
    }

    // --- Entity Models ---

    // 1. Orders Query
    public static class OrdersData {
        @SerializedName("shop_purchases")
        public List<ShopPurchase> shopPurchases;

        @SerializedName("online_orders")
        public List<OnlineOrder> onlineOrders;
    }

    public static class ShopPurchase {
        /**
         * invoiceId is a String here, whereas OrderResponse.ShopPurchase reads invoice_id as an
         * int. Code moving between the two must convert it.
         */
        @SerializedName("invoice_id") public String invoiceId;
        @SerializedName("datetime") public String datetime;
        @SerializedName("date") public String date;
        @SerializedName("subtotal") public double subtotal;
        @SerializedName("product_discount") public double productDiscount;
        @SerializedName("invoice_discount") public double invoiceDiscount;
        @SerializedName("point_discount") public double pointDiscount;
        @SerializedName("points_redeemed_value") public double pointsRedeemedValue;
        @SerializedName("tax") public double tax;
        /**
         * All amounts arrive already computed. totalPayable is read as sent, not derived from
         * subtotal, the discounts and tax.
         */
        @SerializedName("total_payable") public double totalPayable;
        @SerializedName("items") public List<ShopPurchaseItem> items;
    }

    public static class ShopPurchaseItem {
        @SerializedName("name") public String name;
        @SerializedName("quantity") public int quantity;
        @SerializedName("unit_price") public double unitPrice;
        @SerializedName("line_total") public double lineTotal;
        @SerializedName("discount_amount") public double discountAmount;
    }

    public static class OnlineOrder {
        @SerializedName("order_id") public String orderId;
        @SerializedName("date") public String date;
        @SerializedName("total_amount") public double totalAmount;
        @SerializedName("status") public String status;
        @SerializedName("status_code") public String statusCode;
        @SerializedName("status_color") public String statusColor;
        /**
         * These lines use GraphQLModels.OrderItem, not the checkout OrderItem that has the same
         * simple name.
         */
        @SerializedName("items") public List<OrderItem> items;
    }

    public static class OrderItem {
        /**
         * productId is a String here, while OrderResponse.OrderItem reads product_id as an int.
         */
        @SerializedName("product_id") public String productId;
        @SerializedName("product_name") public String productName;
        @SerializedName("quantity") public int quantity;
        @SerializedName("color") public String color;
        @SerializedName("size") public String size;
        @SerializedName("price") public double price;
        @SerializedName("image_url") public String imageUrl;

        // Rating Info
        @SerializedName("can_rate") public boolean canRate;
        /**
         * The score is a float and is zero when the key is missing, since Gson leaves primitives
         * at their default.
         */
        @SerializedName("rating") public float rating;
        @SerializedName("message") public String message;
    }

    // 2. Stock Validation
    public static class ValidationResult {
        /**
         * When valid is false, errors names each failing product by id and name, with its reason
         * in message.
         */
        @SerializedName("valid") public boolean valid;
        @SerializedName("errors") public List<ValidationError> errors;
    }

    public static class ValidationError {
        @SerializedName("product_id") public int productId;
        @SerializedName("product_name") public String productName;
        @SerializedName("message") public String message;
    }

    // 3. Order Preview (calculateOrder)
    public static class OrderSummary {
        /**
         * These are the server's calculated figures. total is not recomputed from subtotal, the
         * discounts and shipping here.
         */
        @SerializedName("item_count") public int itemCount;
        @SerializedName("subtotal") public double subtotal;
        @SerializedName("discount") public double discount;
        @SerializedName("coupon_discount") public double couponDiscount;
        @SerializedName("shipping") public double shipping;
        @SerializedName("total") public double total;
    }

    // 4. Place Order
    public static class PlaceOrderResult {
        @SerializedName("success") public boolean success;
        @SerializedName("message") public String message;
        @SerializedName("order_id") public String orderId;
        @SerializedName("summary") public OrderSummary summary; // Reusing OrderSummary structure
    }

    // 5. Set Rating
    public static class RatingResponse {
        /**
         * Reply to submitRating: the product's new average and its updated number of ratings.
         */
        @SerializedName("new_avg_rating") public double newAvgRating;
        @SerializedName("total_ratings") public int totalRatings;
    }
}
