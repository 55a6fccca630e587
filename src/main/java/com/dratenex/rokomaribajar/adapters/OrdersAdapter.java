/*
 * Shows a customer's online orders as cards in a RecyclerView, each filled with one row per
 * ordered product and, where allowed, a star bar whose changes are sent to the server.
 * onCreateViewHolder inflates the card and OrderViewHolder looks up its views once.
 * onBindViewHolder then writes the order header and status styling and rebuilds the product rows
 * for the order at that position. A rating the user changes goes to submitProductRating, which
 * builds a GraphQL mutation, sends it through RetrofitClient without waiting and reports the
 * outcome with a Toast.
 */
package com.dratenex.rokomaribajar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dratenex.rokomaribajar.R;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.network.RetrofitClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderViewHolder> {

    /**
     * Used to inflate layouts, resolve colours, load images with Glide, build the Retrofit client
     * and show Toasts, including from network callbacks that run after the bind has returned.
     */
    private Context context;
    /**
     * The caller's list is kept as given, not copied, so getItemCount and every bind read its
     * current contents; after changing it the caller must notify the adapter so positions stay in
     * step.
     */
    private List<GraphQLModels.OnlineOrder> orderList;

    public OrdersAdapter(Context context, List<GraphQLModels.OnlineOrder> orderList) {
        this.context = context;
        this.orderList = orderList;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_online_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        // RecyclerView passes a position in 0..getItemCount()-1, so it indexes orderList directly.
        GraphQLModels.OnlineOrder order = orderList.get(position);

        holder.tvOrderId.setText("Order #" + order.orderId);
        holder.tvOrderDate.setText(order.date);
        holder.tvTotal.setText("৳ " + order.totalAmount);
        // The visible text comes from status, but the colour below is chosen from statusCode,
        // compared without regard to case: "canceled" gives red, "completed" or "delivered" gives
        // green, and anything else gives grey.
        holder.tvStatus.setText(order.status);

        // Status Color logic
        if (order.statusCode.equalsIgnoreCase("canceled")) {
            holder.tvStatus.setTextColor(context.getColor(android.R.color.holo_red_dark));
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_red);
        } else if (order.statusCode.equalsIgnoreCase("completed") || order.statusCode.equalsIgnoreCase("delivered")) {
            holder.tvStatus.setTextColor(context.getColor(android.R.color.holo_green_dark));
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_green);
        } else {
            holder.tvStatus.setTextColor(context.getColor(android.R.color.darker_gray));
            // A recycled card may still carry the red or green background.
            holder.tvStatus.setBackground(null);
        }

        // --- Add Items to Layout ---
        holder.layoutItems.removeAllViews();

        // Product rows are inflated anew for each item on every bind, after the container is
        // emptied just above, so no row or rating listener survives from an earlier order in a
        // recycled card; without the clearing, rows would pile up. An order with no items leaves
        // the area empty.
        for (GraphQLModels.OrderItem item : order.items) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_order_product_row, holder.layoutItems, false);

            // Find Views
            ImageView ivItemImage = itemView.findViewById(R.id.ivItemImage);
            TextView tvItemName = itemView.findViewById(R.id.tvItemName);
            TextView tvItemDetails = itemView.findViewById(R.id.tvItemDetails);
            TextView tvItemPrice = itemView.findViewById(R.id.tvItemPrice);
            TextView tvItemNote = itemView.findViewById(R.id.tvItemNote);
            RatingBar ratingBarItem = itemView.findViewById(R.id.ratingBarItem);

            // Set Data
            tvItemName.setText(item.productName);

            // Example: quantity 2, size "M" and an empty color give "Qty: 2 | Size: M"; a null or
            // empty size or color adds nothing.
            String details = "Qty: " + item.quantity;
            if (item.size != null && !item.size.isEmpty()) details += " | Size: " + item.size;
            if (item.color != null && !item.color.isEmpty()) details += " | Color: " + item.color;
            tvItemDetails.setText(details);

            tvItemPrice.setText("৳" + item.price);

            // Message
            if (item.message != null && !item.message.trim().isEmpty()) {
                // The note appears only when message has some non-space text, so a message made
                // only of spaces keeps it hidden.
                tvItemNote.setVisibility(View.VISIBLE);
                tvItemNote.setText("Note: " + item.message);
            } else {
                tvItemNote.setVisibility(View.GONE);
            }

            // The placeholder shows until imageUrl loads, and the request is bound to this row's
            // ImageView.
            Glide.with(context).load(item.imageUrl).placeholder(R.drawable.ic_launcher_background).into(ivItemImage);

            // Rating Logic
            if (item.canRate) {
                ratingBarItem.setVisibility(View.VISIBLE);
                ratingBarItem.setRating(item.rating);
                // The stored rating is set before the listener is attached, so the bind itself
                // sends nothing, and the fromUser check ignores any programmatic change; only a
                // user's touch submits, keyed by product name.
                ratingBarItem.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                    if (fromUser) {
                        submitProductRating(item.productName, rating);
                    }
                });
            } else {
                ratingBarItem.setVisibility(View.GONE);
            }

            // Rows are added in the order of order.items, so the card lists products in that
            // order.
            holder.layoutItems.addView(itemView);
        }
    }

    // --- Submit Rating per Product ---
    private void submitProductRating(String productName, float rating) {
        // API Request for product rating
        Map<String, Object> vars = new HashMap<>();
        vars.put("product_name", productName);
        // The bar's float is cast to int, truncating toward zero: 3.5 stars is sent as 3, matching
        // the Int! type declared in the mutation.
        vars.put("rating", (int) rating);

        // Values travel as GraphQL variables whose keys match the $product_name and $rating
        // declarations instead of being spliced into the query text; new_avg_rating and
        // total_ratings are requested, but only the presence of submitRating is checked.
        String query = "mutation SubmitRating($product_name: String!, $rating: Int!) { " +
                "submitRating(product_name: $product_name, rating: $rating) { new_avg_rating total_ratings } }";

        GraphQLModels.Request graphQLRequest = new GraphQLModels.Request(query, vars);

        // enqueue returns at once, and the result arrives later in exactly one of the two
        // callbacks below.
        RetrofitClient.getClient(context).getOrdersGraphQL(graphQLRequest)
                .enqueue(new Callback<GraphQLModels.Response>() {
                    @Override
                    public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                        // Success needs a successful HTTP status and a body whose
                        // data.submitRating is non-null; a successful status with any of these
                        // missing still counts as a failure.
                        if (response.isSuccessful() && response.body() != null &&
                                response.body().data != null && response.body().data.submitRating != null) {
                            Toast.makeText(context, "Rating Submitted!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Failed to submit", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                        // Reached when no HTTP response could be obtained or processed, for
                        // example with no connection.
                        Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public int getItemCount() { return orderList.size(); }

    /**
     * Holds the card's header views and the container that onBindViewHolder fills with product
     * rows, so lookups happen once per card rather than on every bind.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderId, tvOrderDate, tvStatus, tvTotal;
        LinearLayout layoutItems;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            tvOrderDate = itemView.findViewById(R.id.tvOrderDate);
            tvStatus = itemView.findViewById(R.id.tvOrderStatus);
            tvTotal = itemView.findViewById(R.id.tvOrderTotal);
            layoutItems = itemView.findViewById(R.id.layoutOrderItems);
        }
    }
}
