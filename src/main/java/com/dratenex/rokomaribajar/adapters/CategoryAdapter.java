/*
 * Binds Category titles and images into cells, loading each image through Glide. It starts
 * ProductsActivity with the tapped category's title as a one-element "categories" list.
 */
package com.dratenex.rokomaribajar.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratenex.rokomaribajar.ProductsActivity;
import com.dratenex.rokomaribajar.R;
import com.dratenex.rokomaribajar.models.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal category row on the home screen. A tap opens the product list filtered to the
 * category's title.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private Context context;
    /**
     * Kept by reference; changes made by the caller need an adapter notification.
     */
    private List<Category> categoryList;

    public CategoryAdapter(Context context, List<Category> categoryList) {
        this.context = context;
        this.categoryList = categoryList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category category = categoryList.get(position);
        holder.tvName.setText(category.getTitle());

        // The cache keeps both the original and the resized image, and ic_placeholder covers
        // loading, failure and a null image.
        Glide.with(context)
                .load(category.getImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .into(holder.ivImage);

        holder.itemView.setOnClickListener(v -> {
            // ProductsActivity filters by these names (it trims and lowercases them).
            ArrayList<String> names = new ArrayList<>();
            // With a null title the list stays empty but is still sent, so ProductsActivity
            // receives an empty "categories" list rather than a missing extra.
            if (category.getTitle() != null) names.add(category.getTitle());
            Intent intent = new Intent(context, ProductsActivity.class);
            intent.putStringArrayListExtra("categories", names);
            // Started from the adapter's stored context, the same one used for inflating and
            // Glide.
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivCategoryImage);
            tvName = itemView.findViewById(R.id.tvCategoryName);
        }
    }
}
