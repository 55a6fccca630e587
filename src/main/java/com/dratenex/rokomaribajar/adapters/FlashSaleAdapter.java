/*
 * Binds ProductResponse.ProductData to flash sale cards showing the name, an optional brand and
 * the current price. When a real discount exists, the card also shows the struck-through original
 * price, a rounded percent badge and the amount saved. Every optional view is set to VISIBLE or
 * GONE on each bind, because recycled holders keep the previous product's state. A tap sends both
 * the product object and its id to ProductDetailsActivity.
 */
package com.dratenex.rokomaribajar.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratenex.rokomaribajar.ProductDetailsActivity;
import com.dratenex.rokomaribajar.R;
import com.dratenex.rokomaribajar.models.ProductResponse;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Horizontal flash sale card; tapping it opens the details screen like ProductAdapter does.
 */
public class FlashSaleAdapter extends RecyclerView.Adapter<FlashSaleAdapter.ViewHolder> {

    private Context context;
    private List<ProductResponse.ProductData> list;

    public FlashSaleAdapter(Context context, List<ProductResponse.ProductData> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_flash_sale, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ProductResponse.ProductData product = list.get(position);
        // US formatting groups thousands with commas and uses a dot for decimals, so 1234.5
        // becomes "1,234.5" whatever the device locale.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);

        holder.tvName.setText(product.product_name != null ? product.product_name : "Unknown");

        // Hidden when the brand is null, empty or "No Brand" in any case, so such cards show no
        // brand line.
        if (product.brand != null && !product.brand.isEmpty() && !product.brand.equalsIgnoreCase("No Brand")) {
            holder.tvBrand.setText(product.brand);
            holder.tvBrand.setVisibility(View.VISIBLE);
        } else {
            holder.tvBrand.setVisibility(View.GONE);
        }

        if (product.pricing != null) {
            holder.tvPrice.setText("৳" + format.format(product.pricing.current_price));
            // Both the flag and original > current are required, which keeps the percent positive.
            // A flagged product whose prices are equal shows no badge.
            if (product.pricing.has_discount && product.pricing.original_price > product.pricing.current_price) {
                holder.tvOriginalPrice.setText("৳" + format.format(product.pricing.original_price));
                // ORs in the strike-through flag so the view keeps its other paint flags.
                holder.tvOriginalPrice.setPaintFlags(holder.tvOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tvOriginalPrice.setVisibility(View.VISIBLE);

                // Example: original 500, current 400 gives (100 / 500) * 100 = 20, shown as
                // "-20%"; 1000 and 667 give 33.3, rounded to "-33%".
                double percent = ((product.pricing.original_price - product.pricing.current_price) / product.pricing.original_price) * 100;
                holder.tvDiscount.setText("-" + (int) Math.round(percent) + "%");
                holder.tvDiscount.setVisibility(View.VISIBLE);

                // The server's discount_amount is used when positive; otherwise the difference is
                // shown, so 500 and 400 give "৳100".
                double amount = product.pricing.discount_amount > 0 ? product.pricing.discount_amount
                        : product.pricing.original_price - product.pricing.current_price;
                holder.tvDiscountAmount.setText("৳" + format.format(amount));
                holder.layoutDiscountBadge.setVisibility(View.VISIBLE);
            } else {
                holder.tvOriginalPrice.setVisibility(View.GONE);
                holder.tvDiscount.setVisibility(View.GONE);
                holder.layoutDiscountBadge.setVisibility(View.GONE);
            }
        } else {
            // Without pricing the card shows "৳0" and hides all discount views.
            holder.tvPrice.setText("৳0");
            holder.tvOriginalPrice.setVisibility(View.GONE);
            holder.tvDiscount.setVisibility(View.GONE);
            holder.layoutDiscountBadge.setVisibility(View.GONE);
        }

        // With no media, Glide gets null and the rounded background stays in place of the image.
        Glide.with(context)
                .load(product.media != null ? product.media.main_image : null)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_white_rounded)
                .error(R.drawable.bg_white_rounded)
                .into(holder.ivImage);

        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            // This compiles only because ProductData is Serializable or Parcelable; the id is sent
            // alongside so the details screen has it as its own extra.
            intent.putExtra("product_data", product);
            intent.putExtra("product_id", product.id);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName, tvBrand, tvPrice, tvOriginalPrice, tvDiscount, tvDiscountAmount;
        LinearLayout layoutDiscountBadge;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivFsImage);
            tvName = itemView.findViewById(R.id.tvFsProductName);
            tvBrand = itemView.findViewById(R.id.tvFsBrandName);
            tvPrice = itemView.findViewById(R.id.tvFsPrice);
            tvOriginalPrice = itemView.findViewById(R.id.tvFsOriginalPrice);
            tvDiscount = itemView.findViewById(R.id.tvFsDiscount);
            tvDiscountAmount = itemView.findViewById(R.id.tvFsDiscountAmount);
            layoutDiscountBadge = itemView.findViewById(R.id.layoutFsDiscountBadge);
        }
    }
}
