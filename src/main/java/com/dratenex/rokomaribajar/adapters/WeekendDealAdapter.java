/*
 * Shows weekend deal products as cards in a RecyclerView and opens ProductDetailsActivity with the
 * id of the tapped product. ViewHolder finds the card's views once. onBindViewHolder writes the
 * name, display price and image, and when hasDiscount is true it adds a struck-through original
 * price, a percent label and a badge with the saved amount. Prices, percentage and the discount
 * flag all come from WeekendDealProduct getters, so they are worked out in that model rather than
 * here.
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
import com.dratenex.rokomaribajar.models.WeekendDealProduct;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class WeekendDealAdapter extends RecyclerView.Adapter<WeekendDealAdapter.ViewHolder> {

    private Context context;
    private List<WeekendDealProduct> list;

    public WeekendDealAdapter(Context context, List<WeekendDealProduct> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_weekend_deal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WeekendDealProduct product = list.get(position);
        // US grouping applies to every price on the card, so 1999 is shown as "৳1,999".
        NumberFormat format = NumberFormat.getInstance(Locale.US);

        holder.tvProductName.setText(product.getProductName());
        holder.tvPrice.setText("৳" + format.format(product.getDisplayPrice()));

        // Discount Logic
        if (product.hasDiscount()) {
            holder.tvOriginalPrice.setText("৳" + format.format(product.getOriginalPrice()));
            // The strike flag is OR-ed into the existing paint flags, which keeps any others, and
            // setting it again on a later bind changes nothing; without a discount the original
            // price is hidden rather than un-struck.
            holder.tvOriginalPrice.setPaintFlags(holder.tvOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            
            // The label is whatever getDiscountPercentage returns, followed by "% off".
            holder.tvDiscount.setText(product.getDiscountPercentage() + "% off");
            holder.layoutDiscountBadge.setVisibility(View.VISIBLE);
            
            holder.tvDiscountAmount.setText("৳" + format.format(product.getDiscountAmount()));
            
            // Visibility is set in both branches because cards are recycled, and a view shown for
            // one deal would otherwise stay visible for the next.
            holder.tvOriginalPrice.setVisibility(View.VISIBLE);
            holder.tvDiscount.setVisibility(View.VISIBLE);
        } else {
            holder.tvOriginalPrice.setVisibility(View.GONE);
            holder.tvDiscount.setVisibility(View.GONE);
            holder.layoutDiscountBadge.setVisibility(View.GONE);
        }

        // Glide replaces any earlier request on this ImageView, so once this load starts a
        // recycled card no longer receives the previous deal's image.
        Glide.with(context)
                .load(product.getImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_white_rounded)
                .error(R.drawable.bg_white_rounded)
                .into(holder.ivImage);

        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            // Only the id is passed here, unlike ProductAdapter, which also sends the whole
            // product object.
            intent.putExtra("product_id", product.getId());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Finds the card's views once per card; the discount badge container is toggled separately
     * from the percent and original-price views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvProductName, tvPrice, tvOriginalPrice, tvDiscount;
        TextView tvDiscountAmount;
        LinearLayout layoutDiscountBadge;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivWdImage);
            tvProductName = itemView.findViewById(R.id.tvWdProductName);
            tvPrice = itemView.findViewById(R.id.tvWdPrice);
            tvOriginalPrice = itemView.findViewById(R.id.tvWdOriginalPrice);
            tvDiscount = itemView.findViewById(R.id.tvWdDiscount);
            layoutDiscountBadge = itemView.findViewById(R.id.layoutWdDiscountBadge);
            tvDiscountAmount = itemView.findViewById(R.id.tvWdDiscountAmount);
        }
    }
}
