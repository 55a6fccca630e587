/*
 * Shows product cards in a RecyclerView from a list of ProductResponse.ProductData and opens
 * ProductDetailsActivity for the tapped card. ProductViewHolder finds the card's views once.
 * onBindViewHolder then fills name, brand, price, discount badge, rating, free-delivery and
 * flash-sale tags and image, checking each optional block for null so that missing data hides a
 * view. Each tag and badge is shown in one branch and hidden in the other, because cards are
 * recycled and a view left visible for one product would otherwise carry over to the next.
 */
package com.dratenex.rokomaribajar.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    private Context context;
    /**
     * Kept by reference, not copied; changes need a notify call before RecyclerView sees them.
     */
    private List<ProductResponse.ProductData> productList;

    public ProductAdapter(Context context, List<ProductResponse.ProductData> productList) {
        this.context = context;
        this.productList = productList;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        ProductResponse.ProductData product = productList.get(position);
        // The US locale fixes grouping and decimal marks whatever the device settings, so 1250.5
        // is shown as "1,250.5".
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);

        // A null name shows "Unknown" rather than an empty line.
        holder.tvName.setText(product.product_name != null ? product.product_name : "Unknown");

        // The brand line is hidden for a null or empty brand and for "No Brand" in any letter
        // case.
        if (product.brand != null && !product.brand.isEmpty() && !product.brand.equalsIgnoreCase("No Brand")) {
            holder.tvBrand.setText(product.brand);
            holder.tvBrand.setVisibility(View.VISIBLE);
        } else {
            holder.tvBrand.setVisibility(View.GONE);
        }

        // --- PRICING LOGIC ---
        if (product.pricing != null) {
            holder.tvCurrentPrice.setText(format.format(product.pricing.current_price));
            
            if (product.pricing.has_discount) {
                holder.tvDiscount.setVisibility(View.VISIBLE);
                holder.layoutDiscountBadge.setVisibility(View.VISIBLE);
                
                // The percent is derived from the two prices, not from discount_amount: original
                // 500 and current 400 give (100 / 500) * 100 = 20, shown as "-20%" after rounding.
                // An original price of 0 or less yields 0 instead of dividing by zero.
                double discountPercent = product.pricing.original_price > 0 ? 
                    ((product.pricing.original_price - product.pricing.current_price) / product.pricing.original_price) * 100 : 0;
                
                // discount_amount only chooses the wording: a positive amount shows the percent
                // and the taka amount, otherwise both badge texts fall back to sale labels.
                if (product.pricing.discount_amount > 0) {
                    holder.tvDiscount.setText("-" + (int)Math.round(discountPercent) + "%");
                    holder.tvDiscountAmount.setText("৳" + format.format(product.pricing.discount_amount));
                } else {
                    holder.tvDiscount.setText("Sale");
                    holder.tvDiscountAmount.setText("SALE");
                }
            } else {
                holder.tvDiscount.setVisibility(View.GONE);
                holder.layoutDiscountBadge.setVisibility(View.GONE);
            }
        } else {
            // With no pricing block the price reads "0" and both discount views are hidden.
            holder.tvCurrentPrice.setText("0");
            holder.tvDiscount.setVisibility(View.GONE);
            holder.layoutDiscountBadge.setVisibility(View.GONE);
        }

        // Rating Bar
        if (product.rating != null && product.rating.average > 0) {
            // Only a positive average shows the bar; a null rating or an average of 0 hides it.
            holder.ratingBar.setRating((float) product.rating.average);
            holder.ratingBar.setVisibility(View.VISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.GONE);
        }

        // Tags
        if (product.stock != null && product.stock.is_free_delivery) {
            holder.tvFreeDelivery.setVisibility(View.VISIBLE);
        } else {
            holder.tvFreeDelivery.setVisibility(View.GONE);
        }

        if (product.flash_sale != null && product.flash_sale.is_active) {
            holder.tvFlashSale.setVisibility(View.VISIBLE);
        } else {
            holder.tvFlashSale.setVisibility(View.GONE);
        }

        // --- IMAGE LOADING LOGIC ---
        if (product.media != null && product.media.main_image != null) {
            // DiskCacheStrategy.ALL keeps both the fetched and the resized image on disk, and the
            // same rounded background serves as placeholder and as error image.
            Glide.with(context)
                    .load(product.media.main_image)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_white_rounded)
                    .error(R.drawable.bg_white_rounded)
                    .into(holder.ivImage);
        } else {
            // A recycled card must not keep, or still receive, the previous product's picture.
            Glide.with(context).clear(holder.ivImage);
            holder.ivImage.setImageResource(R.drawable.bg_white_rounded);
        }

        // --- CLICK LISTENER ---
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures this bind's product, and every bind replaces the listener, so a
            // tap on a recycled card opens the product it currently shows.
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            // The whole product goes in the Intent as "product_data", which compiles only because
            // ProductData is Serializable or Parcelable, and its id goes separately as
            // "product_id".
            intent.putExtra("product_data", product);
            intent.putExtra("product_id", product.id);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() { return productList.size(); }

    /**
     * Finds the card's views once per card; some field names differ from their layout ids, for
     * example tvDiscount reads tvDiscountPercent.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName, tvBrand, tvCurrentPrice, tvFreeDelivery, tvFlashSale;
        TextView tvDiscount, tvDiscountAmount;
        LinearLayout layoutDiscountBadge;
        RatingBar ratingBar;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivProductImage);
            tvName = itemView.findViewById(R.id.tvProductName);
            tvBrand = itemView.findViewById(R.id.tvBrandName);
            tvCurrentPrice = itemView.findViewById(R.id.tvCurrentPrice);
            tvFreeDelivery = itemView.findViewById(R.id.tvFreeDelivery);
            tvFlashSale = itemView.findViewById(R.id.tvFlashSale);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            
            tvDiscount = itemView.findViewById(R.id.tvDiscountPercent);
            layoutDiscountBadge = itemView.findViewById(R.id.layoutDiscountBadge);
            tvDiscountAmount = itemView.findViewById(R.id.tvDiscountAmount);
        }
    }
}
