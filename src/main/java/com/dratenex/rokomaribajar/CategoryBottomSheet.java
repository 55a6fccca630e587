/*
 * Shows a list of MainActivity.CategoryWithImages as a three-column grid inside a bottom sheet
 * dialog. onCreateView builds the RecyclerView with an inner adapter that reads the sheet's
 * categories and listener fields directly. Each cell loads the category's logo, or else the URL
 * from the static fallbackImages map for the category's trimmed name. A tap reports the category,
 * then closes the sheet.
 */
package com.dratenex.rokomaribajar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of categories with their logo (or, without one, the home screen's category image for the
 * same name). A tap hands the category to the listener and closes the sheet.
 */
public class CategoryBottomSheet extends BottomSheetDialogFragment {

    /**
     * Receives the category that was tapped, before the sheet is dismissed.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(MainActivity.CategoryWithImages category);
    }

    // Category name -> image URL; shared by every sheet and set by the caller before show().
    private static Map<String, String> fallbackImages = new HashMap<>();

    /**
     * Kept by reference and read at bind time, so the list must not change while the sheet is
     * showing unless the adapter is notified.
     */
    private final List<MainActivity.CategoryWithImages> categories;
    private final OnCategorySelectedListener listener;

    public CategoryBottomSheet(List<MainActivity.CategoryWithImages> categories, OnCategorySelectedListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    /**
     * A null map is replaced with an empty one so the lookup in onBindViewHolder never needs a
     * null check; a non-null map is stored by reference, not copied.
     */
    public static void setFallbackImages(Map<String, String> images) {
        fallbackImages = images != null ? images : new HashMap<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_category, container, false);
        RecyclerView rvCategories = view.findViewById(R.id.rvCategories);
        // A span count of 3 gives three cells per row; nine categories fill three rows.
        rvCategories.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvCategories.setAdapter(new GridAdapter());
        return view;
    }

    private class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_grid, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            MainActivity.CategoryWithImages category = categories.get(position);
            holder.tvName.setText(category.getName());

            String imageUrl = category.getLogo();
            // The name is trimmed only for the lookup, so map keys must be trimmed names: a
            // category named "Fish " finds the entry for "Fish". When the name is null, or no
            // entry exists, the URL stays null or empty and Glide shows ic_placeholder, which
            // serves as both placeholder and error image.
            if ((imageUrl == null || imageUrl.isEmpty()) && category.getName() != null) {
                imageUrl = fallbackImages.get(category.getName().trim());
            }
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_placeholder)
                    .into(holder.ivImage);

            // The listener runs before dismiss, while the sheet is still attached; a null listener
            // just closes the sheet.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) listener.onCategorySelected(category);
                dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            TextView tvName;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivCategoryImage);
                tvName = itemView.findViewById(R.id.tvCategoryName);
            }
        }
    }
}
