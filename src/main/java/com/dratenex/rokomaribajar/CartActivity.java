/*
 * Shows the server-side cart in a list with a running total, and lets the user remove rows or go
 * on to checkout. onCreate wires the adapter to the shared cartItems list and starts
 * fetchCartItems. That fetch and each removeItem call run asynchronously and change cartItems in
 * their callbacks, after which updateUI recomputes the visible views, the checkout button state
 * and the total. The checkout button sends the whole list to CheckoutActivity with order_source
 * set to cart.
 */
package com.dratenex.rokomaribajar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratenex.rokomaribajar.adapters.CartAdapter;
import com.dratenex.rokomaribajar.models.AuthResponse;
import com.dratenex.rokomaribajar.models.CartModels;
import com.dratenex.rokomaribajar.network.ApiService;
import com.dratenex.rokomaribajar.network.RetrofitClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CartActivity extends AppCompatActivity {

    private RecyclerView rvCart;
    private TextView tvTotal, tvEmpty;
    private Button btnCheckout;
    private CartAdapter adapter;
    /**
     * Shared with the adapter and only cleared, refilled or trimmed in place, never reassigned, so
     * adapter notifications stay valid and the Serializable cast at checkout holds because it is
     * always an ArrayList.
     */
    private List<CartModels.CartItem> cartItems = new ArrayList<>();
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        apiService = RetrofitClient.getClient(this);

        rvCart = findViewById(R.id.rvCartItems);
        tvTotal = findViewById(R.id.tvCartTotal);
        tvEmpty = findViewById(R.id.tvEmptyCart);
        btnCheckout = findViewById(R.id.btnCheckout);

        rvCart.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reports the tapped row's position; removeItem captures the item at that
        // position before its network call.
        adapter = new CartAdapter(this, cartItems, position -> removeItem(position));
        rvCart.setAdapter(adapter);

        fetchCartItems();

        btnCheckout.setOnClickListener(v -> {
            // Checks the list directly, because the button is disabled only by updateUI, which a
            // failed fetch does not call.
            if (cartItems.isEmpty()) {
                Toast.makeText(this, "Cart is empty", Toast.LENGTH_SHORT).show();
                return;
            }
            // Navigate to CheckoutActivity with ALL cart items
            Intent intent = new Intent(CartActivity.this, CheckoutActivity.class);
            intent.putExtra("order_source", "cart"); // To indicate it's from cart
            intent.putExtra("cart_items", (Serializable) cartItems); // Pass all items
            startActivity(intent);
        });
    }

    private void fetchCartItems() {
        apiService.getCartItems().enqueue(new Callback<CartModels.CartResponse>() {
            @Override
            public void onResponse(Call<CartModels.CartResponse> call, Response<CartModels.CartResponse> response) {
                // A reply counts only when HTTP succeeds, a body exists and its success flag is
                // true; anything else shows the empty view without touching the list. A null items
                // field is treated as an empty cart.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    cartItems.clear();
                    if (response.body().items != null) cartItems.addAll(response.body().items);
                    adapter.notifyDataSetChanged();
                    updateUI();
                } else {
                    tvEmpty.setVisibility(View.VISIBLE);
                    rvCart.setVisibility(View.GONE);
                }
            }
            @Override
            public void onFailure(Call<CartModels.CartResponse> call, Throwable t) {
                // On transport failure the list and views keep their previous state and only a
                // toast is shown.
                Toast.makeText(CartActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void removeItem(int position) {
        // Ignores positions past the end, which a tap on a row that has since been removed could
        // produce.
        if (position >= cartItems.size()) return;
        CartModels.CartItem item = cartItems.get(position);
        int productId = item.productId;

        apiService.removeFromCart(productId).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // The row is looked up again, because an earlier removal may have moved it.
                    int index = cartItems.indexOf(item);
                    if (index >= 0) {
                        cartItems.remove(index);
                        adapter.notifyItemRemoved(index);
                        // Rebinds the rows from the removed index onward so their bound positions
                        // move down by one.
                        adapter.notifyItemRangeChanged(index, cartItems.size());
                    }
                    // Runs even when the item was already gone, so the total and empty state
                    // always follow the current list.
                    updateUI();
                    Toast.makeText(CartActivity.this, "Item Removed", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CartActivity.this, "Failed to remove", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                Toast.makeText(CartActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateUI() {
        if (cartItems.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rvCart.setVisibility(View.GONE);
            btnCheckout.setEnabled(false);
            tvTotal.setText("Total: ৳0");
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvCart.setVisibility(View.VISIBLE);
            btnCheckout.setEnabled(true);

            double total = 0;
            for (CartModels.CartItem item : cartItems) {
                // Sums price times quantity for each row. For example, 120 × 2 plus 50 × 1 gives
                // 290.0, shown as Total: ৳290.0 because the double is concatenated as is.
                total += item.price * item.quantity;
            }
            tvTotal.setText("Total: ৳" + total);
        }
    }
}
