/*
 * Shows in-shop purchases as invoice cards in a RecyclerView, each with totals, an optional
 * discount line and one row per purchased item. ViewHolder looks up the card's views once.
 * onBindViewHolder writes the invoice header and amounts, adds the two discount fields to decide
 * whether the discount line appears, then rebuilds the item rows inside layoutItems. The adapter
 * reads the caller's list directly and never changes it.
 */
package com.dratenex.rokomaribajar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dratenex.rokomaribajar.R;
import com.dratenex.rokomaribajar.models.GraphQLModels;

import java.util.List;

public class ShopPurchaseAdapter extends RecyclerView.Adapter<ShopPurchaseAdapter.ViewHolder> {

    private Context context;
    private List<GraphQLModels.ShopPurchase> list;

    public ShopPurchaseAdapter(Context context, List<GraphQLModels.ShopPurchase> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_shop_purchase, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GraphQLModels.ShopPurchase p = list.get(position);

        // Invoice ID
        holder.tvInvoiceId.setText("Shop Purchase #" + p.invoiceId);
        holder.tvDate.setText(p.date);

        // Summary
        holder.tvSubtotal.setText("৳ " + p.subtotal);
        holder.tvTotal.setText("৳ " + p.totalPayable);

        // Discount Logic
        double totalDiscount = p.productDiscount + p.invoiceDiscount;
        // Product and invoice discounts are added before the test: 50 and 20 give 70, shown as "-৳
        // 70.0" because the sum is a double. A total of zero or less hides the whole discount row.
        if (totalDiscount > 0) {
            holder.layoutDiscount.setVisibility(View.VISIBLE);
            holder.tvDiscount.setText("-৳ " + totalDiscount);
        } else {
            holder.layoutDiscount.setVisibility(View.GONE);
        }

        // --- DYNAMIC ITEM LIST POPULATION ---
        holder.layoutItems.removeAllViews();

        // The rows were cleared just above and are inflated fresh on every bind, so a recycled
        // card never keeps the previous invoice's items; an empty items list leaves the area
        // blank.
        for (GraphQLModels.ShopPurchaseItem item : p.items) {
            // Inflate a simple row for the item
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_shop_product_row, holder.layoutItems, false);

            TextView tvName = itemView.findViewById(R.id.tvItemName);
            TextView tvQty = itemView.findViewById(R.id.tvItemQty);
            TextView tvPrice = itemView.findViewById(R.id.tvItemPrice);

            tvName.setText(item.name);
            // Quantity shows as "x" followed by the number, for example "x3", and the price column
            // shows lineTotal.
            tvQty.setText("x" + item.quantity);
            tvPrice.setText("৳ " + item.lineTotal);

            holder.layoutItems.addView(itemView);
        }
    }

    @Override
    public int getItemCount() { return list.size(); }

    /**
     * Caches the card's views, including the discount row container that onBindViewHolder shows or
     * hides as one unit.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvInvoiceId, tvDate, tvSubtotal, tvDiscount, tvTotal;
        LinearLayout layoutItems, layoutDiscount;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvInvoiceId = itemView.findViewById(R.id.tvInvoiceId);
            tvDate = itemView.findViewById(R.id.tvPurchaseDate);
            tvSubtotal = itemView.findViewById(R.id.tvSubtotal);
            tvDiscount = itemView.findViewById(R.id.tvDiscount);
            tvTotal = itemView.findViewById(R.id.tvTotalPayable);
            layoutItems = itemView.findViewById(R.id.layoutShopItems);
            layoutDiscount = itemView.findViewById(R.id.layoutDiscount);
        }
    }
}
