/*
 * Maps a product list reply whose data holds one ProductData per product. Each product groups its
 * price, stock, media, variants, flash sale and rating into nested objects. Every class here is
 * Serializable, so a whole product graph can be written with Java serialization.
 * ProductDetailsResponse and GraphQLModels reuse ProductData.
 */
package com.dratenex.rokomaribajar.models;

import java.io.Serializable;
import java.util.List;

public class ProductResponse implements Serializable {
    public boolean success;
    public String message;
    public int status;
    public int count;
    /**
     * Gson leaves the list null when the key is missing. count is read as a separate field and is
     * not derived from this list.
     */
    public List<ProductData> data;

    public static class ProductData implements Serializable {
        public int id;
        public String product_code;
        public String product_name;
        public String brand;
        public String company_name;

        public String category;
        public CategoryDetails category_details;
        /**
         * Any nested group left out of a reply stays null, so callers must null-check before
         * reading its fields.
         */
        public Pricing pricing;
        public Stock stock;
        public Media media;
        public Attributes attributes;
        public FlashSale flash_sale;
        public Rating rating;
        public String short_description;
        public String description;
    }

    public static class CategoryDetails implements Serializable {
        public String banner;
        public String logo;
        public String name;
    }

    public static class Pricing implements Serializable {
        public double original_price;
        public double current_price;
        public boolean has_discount;
        public String currency;
        public double discount_amount;
        /**
         * The discount amount and its type are read as sent. No discounted price is computed from
         * them here; current_price already carries the price to show.
         */
        public String discount_type;
    }

    public static class Stock implements Serializable {
        public boolean is_free_delivery;
        /**
         * The in-stock flag and quantity_available are separate fields, and neither is derived
         * from the other.
         */
        public boolean is_in_stock;
        public int quantity_available;
    }

    public static class Media implements Serializable {
        public String main_image;
        public List<Gallery> gallery;
    }

    public static class Gallery implements Serializable {
        public String url;
        /**
         * Marks which gallery entry is the main one. main_image on Media is a separate field.
         */
        public boolean is_main;
    }

    public static class Attributes implements Serializable {
        public List<String> sizes;
        public List<Color> colors;
    }

    public static class Color implements Serializable {
        public String name;
        public int quantity;
    }

    public static class FlashSale implements Serializable {
        public boolean is_active;
        /**
         * The end time is raw text and is not parsed here.
         */
        public String ends_at;
    }

    public static class Rating implements Serializable {
        /**
         * A mean score paired with how many ratings produced it.
         */
        public double average;
        public int count;
    }
}
