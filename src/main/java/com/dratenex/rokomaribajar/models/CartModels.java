/*
 * Groups the cart reply and its lines, with Gson annotations mapping snake_case keys onto
 * camelCase fields. CartResponse carries the item list and the total as sent. Each CartItem can
 * turn its chosen color and size into one display label through variantText.
 */
package com.dratenex.rokomaribajar.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CartModels {

    public static class CartResponse {
        @SerializedName("success")
        public boolean success;

        @SerializedName("items")
        public List<CartItem> items;

        /**
         * The total is taken as sent and is not summed from items here, so it can differ from the
         * lines if the reply disagrees.
         */
        @SerializedName("cart_total")
        public double cartTotal;

        @SerializedName("message")
        public String message;
    }

    /**
     * One cart line with a unit price and a quantity. No line total is derived in this class.
     */
    public static class CartItem implements Serializable {
        @SerializedName("product_id")
        public int productId;

        @SerializedName("product_name")
        public String productName;

        @SerializedName("price")
        public double price;

        @SerializedName("quantity")
        public int quantity;

        @SerializedName("color")
        public String color;

        @SerializedName("size")
        public String size;

        @SerializedName("image_url")
        public String imageUrl;

        /**
         * Color and size are joined with " | " only when both are present, as in "Color: Red |
         * Size: M". With neither, the variant text is blank.
         */
        public String variantText() {
            String variantText = "";
            if (color != null && !color.isEmpty()) {
                variantText = "Color: " + color;
            }
            if (size != null && !size.isEmpty()) {
                // A separator is added only when color text came first. So a size alone gives
                // "Size: M" with no leading bar.
                if (!variantText.isEmpty()) variantText += " | ";
                variantText += "Size: " + size;
            }
            return variantText;
        }
    }
}
