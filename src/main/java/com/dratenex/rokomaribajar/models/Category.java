package com.dratenex.rokomaribajar.models;

import java.util.List;

/**
 * One entry of the categories GraphQL query: a category with its image and sub-categories.
 */
public class Category {
    public int id;
    public String title;
    public String image;
    public String link_url;
    public List<SubCategory> Categories;

    public static class SubCategory {
        public int id;
        public String name;
    }

    public String getTitle() { return title; }
    public String getImage() { return image; }
}
