/*
 * Binds each CartModels.CartItem to a row showing its name, taka-prefixed price, quantity, an
 * optional variant line and an image. A tap on the remove icon forwards the holder's current
 * adapter position to OnCartItemRemoveListener.
 */
package com.dratenex.rokomaribajar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dratenex.rokomaribajar.R;
import com.dratenex.rokomaribajar.models.CartModels;

import java.util.List;

/**
 * One row per server-side cart line. The list is the caller's own instance, so the caller changes
 * it and then notifies this adapter; removal is only requested here, by position.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

    private Context context;
    private List<CartModels.CartItem> cartList;
    /**
     * May be null, in which case remove taps are ignored.
     */
    private OnCartItemRemoveListener listener;

    public interface OnCartItemRemoveListener {
        void onRemove(int position);
    }

    public CartAdapter(Context context, List<CartModels.CartItem> cartList, OnCartItemRemoveListener listener) {
        this.context = context;
        this.cartList = cartList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cart, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CartModels.CartItem item = cartList.get(position);

        holder.tvName.setText(item.productName);
        // The price is concatenated as Java's string conversion renders it, with no grouping or
        // rounding, unlike the formatted prices in FlashSaleAdapter.
        holder.tvPrice.setText("৳" + item.price);
        holder.tvQty.setText("Qty: " + item.quantity);

        String variantText = item.variantText();
        holder.tvVariant.setText(variantText);
        // An empty variant text hides the line so it takes no space. Visibility is set in both
        // cases because recycled rows keep the previous item's state.
        holder.tvVariant.setVisibility(variantText.isEmpty() ? View.GONE : View.VISIBLE);

        Glide.with(context)
                .load(item.imageUrl)
                .placeholder(R.drawable.ic_launcher_background)
                .into(holder.ivImage);

        holder.btnRemove.setOnClickListener(v -> {
            // The bound position can be stale after a removal, so the current one is asked for.
            int pos = holder.getAdapterPosition();
            // NO_POSITION means the row is being removed or not yet laid out, so the tap is
            // dropped instead of removing the wrong line.
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onRemove(pos);
            }
        });
    }

    @Override
    public int getItemCount() { return cartList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage, btnRemove;
        TextView tvName, tvVariant, tvPrice, tvQty;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivCartImg);
            tvName = itemView.findViewById(R.id.tvCartName);
            tvVariant = itemView.findViewById(R.id.tvCartVariant);
            tvPrice = itemView.findViewById(R.id.tvCartPrice);
            tvQty = itemView.findViewById(R.id.tvCartQty);
            btnRemove = itemView.findViewById(R.id.btnCartRemove);
        }
    }
}
