/*
 * Maps the REST order history reply, where data holds online orders and in-shop purchases as two
 * lists, each with its own item type. It mirrors GraphQLModels.OrdersData with snake_case field
 * names. Some id types differ, and ShopPurchase here has no point, tax or redeemed-value fields.
 */
package com.dratenex.rokomaribajar.models;

import java.util.List;

public class OrderResponse {
    public boolean success;
    public String message;
    public OrderData data;

    public static class OrderData {
        public List<OnlineOrder> online_orders;
        public List<ShopPurchase> shop_purchases;
    }

    public static class OnlineOrder {
        public String order_id;
        public String date;
        public String status;
        public String status_code;
        public String status_color;
        public double total_amount;
        public List<OrderItem> items;
    }

    public static class ShopPurchase {
        /**
         * Read as an int here but as a String in GraphQLModels.ShopPurchase, so the two shapes
         * cannot share invoice ids without conversion.
         */
        public int invoice_id;
        public String date;
        public String datetime;
        public double subtotal;
        public double product_discount;
        public double invoice_discount;
        public double total_payable;
        public List<ShopItem> items;
    }

    public static class OrderItem {
        /**
         * product_id is an int here but a String in GraphQLModels.OrderItem.
         */
        public int product_id;
        public String product_name;
        public int quantity;
        public double price;
        public String color;
        public String size;
        public String image_url;

        // Rating Fields
        public boolean can_rate;
        /**
         * Per-line rating state beside can_rate and message. The float defaults to zero when the
         * key is missing.
         */
        public float rating;
        public String message;
    }

    public static class ShopItem {
        public String name;
        public int quantity;
        public double unit_price;
        public double line_total;
        public double discount_amount;
    }
}
