/*
 * Maps a single product's detail reply. Pricing, stock and media sit flat on ProductDetails
 * instead of in the nested objects ProductResponse uses. Related products reuse
 * ProductResponse.ProductData.
 */
package com.dratenex.rokomaribajar.models;

import java.util.List;

public class ProductDetailsResponse {
    public boolean success;
    public String message;
    public ProductDetails data;

    public static class ProductDetails {
        public int id;
        public String product_code;
        public String brand;
        public String category;
        public String product_name;
        public String short_description;
        public String description;
        
        
        public double original_price;
        public double current_price;
        public boolean has_discount;
        public double rating;
        public boolean free_delivery;
        public int stock_quantity;
        
        /**
         * Gallery entries are plain image strings here, while ProductResponse.Media.gallery holds
         * objects with url and is_main.
         */
        public List<String> gallery;
        public List<String> sizes;
        /**
         * Each color option carries its own quantity, separate from the overall stock_quantity.
         */
        public List<ColorOption> colors;
        
        public List<ProductResponse.ProductData> related_products;
    }

    public static class ColorOption {
        public String name;
        public int quantity;
    }
}
