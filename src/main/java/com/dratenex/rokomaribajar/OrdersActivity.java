/*
 * Loads the user's orders with one GraphQL query and shows them in a single RecyclerView whose
 * adapter is swapped by the selected tab. allOnlineOrders keeps the full server list.
 * shownOnlineOrders is the list instance owned by OrdersAdapter and is refilled by applyFilter,
 * and shopPurchases is owned by ShopPurchaseAdapter. All three are final and changed only in
 * place, then the matching adapter is notified. statusFilter remembers the chosen filter, so
 * loadOrders can reapply it, through currentFilterButton, after new data arrives.
 */
package com.dratenex.rokomaribajar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratenex.rokomaribajar.adapters.OrdersAdapter;
import com.dratenex.rokomaribajar.adapters.ShopPurchaseAdapter;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The caller's orders: online orders (with a status filter) on the first tab, shop purchases on
 * the second.
 */
public class OrdersActivity extends AppCompatActivity {

    /**
     * Fetches both order kinds in one round trip; any field left out of this selection arrives
     * unset in the parsed models.
     */
    private static final String ORDERS_QUERY =
            "query GetOrders { orders { " +
                    "shop_purchases { invoice_id datetime date subtotal product_discount invoice_discount " +
                    "point_discount points_redeemed_value tax total_payable " +
                    "items { name quantity unit_price line_total discount_amount } } " +
                    "online_orders { order_id date total_amount status status_code status_color " +
                    "items { product_id product_name quantity color size price image_url can_rate rating message } } " +
                    "} }";

    private TabLayout tabLayout;
    private View filterBar;
    private RecyclerView rvOrderList;
    private ProgressBar progressBar;
    private TextView btnFilterAll, btnFilterPending, btnFilterCompleted, btnFilterCanceled, btnFilterReturned;

    /**
     * Never shown directly; applyFilter copies the matching entries into shownOnlineOrders.
     */
    private final List<GraphQLModels.OnlineOrder> allOnlineOrders = new ArrayList<>();
    /**
     * The same instance that OrdersAdapter is built around, so refilling it and notifying updates
     * the list on screen.
     */
    private final List<GraphQLModels.OnlineOrder> shownOnlineOrders = new ArrayList<>();
    private final List<GraphQLModels.ShopPurchase> shopPurchases = new ArrayList<>();
    private OrdersAdapter ordersAdapter;
    private ShopPurchaseAdapter shopPurchaseAdapter;
    /** Selected status filter; null shows every online order. */
    private String statusFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        tabLayout = findViewById(R.id.tabLayout);
        filterBar = findViewById(R.id.filterBar);
        rvOrderList = findViewById(R.id.rvOrderList);
        progressBar = findViewById(R.id.progressBar);
        btnFilterAll = findViewById(R.id.btnFilterAll);
        btnFilterPending = findViewById(R.id.btnFilterPending);
        btnFilterCompleted = findViewById(R.id.btnFilterCompleted);
        btnFilterCanceled = findViewById(R.id.btnFilterCanceled);
        btnFilterReturned = findViewById(R.id.btnFilterReturned);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Both adapters are created once; switching tabs only swaps which one the RecyclerView
        // uses.
        ordersAdapter = new OrdersAdapter(this, shownOnlineOrders);
        shopPurchaseAdapter = new ShopPurchaseAdapter(this, shopPurchases);
        rvOrderList.setLayoutManager(new LinearLayoutManager(this));
        rvOrderList.setAdapter(ordersAdapter);

        // TabLayout selects the first tab as it is added, which happens before the listener is
        // registered. The initial state therefore comes from the setAdapter call above and the
        // filter bar's layout visibility, not from showTab.
        tabLayout.addTab(tabLayout.newTab().setText("Online Orders"));
        tabLayout.addTab(tabLayout.newTab().setText("Shop Purchases"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is online orders and 1 is shop purchases, in the order the tabs were
                // added.
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The lowercase statuses are compared with statusCode ignoring case, so an order coded
        // "Pending" matches the Pending button.
        btnFilterAll.setOnClickListener(v -> applyFilter(null, btnFilterAll));
        btnFilterPending.setOnClickListener(v -> applyFilter("pending", btnFilterPending));
        btnFilterCompleted.setOnClickListener(v -> applyFilter("completed", btnFilterCompleted));
        btnFilterCanceled.setOnClickListener(v -> applyFilter("canceled", btnFilterCanceled));
        btnFilterReturned.setOnClickListener(v -> applyFilter("returned", btnFilterReturned));
        // Only highlights All; there is nothing to filter until loadOrders returns.
        highlightFilter(btnFilterAll);

        loadOrders();
    }

    private void showTab(int position) {
        // The status filter applies only to online orders, so its bar is hidden on the shop tab.
        if (position == 1) {
            filterBar.setVisibility(View.GONE);
            rvOrderList.setAdapter(shopPurchaseAdapter);
        } else {
            filterBar.setVisibility(View.VISIBLE);
            rvOrderList.setAdapter(ordersAdapter);
        }
    }

    private void applyFilter(String status, TextView selected) {
        statusFilter = status;
        highlightFilter(selected);
        shownOnlineOrders.clear();
        for (GraphQLModels.OnlineOrder order : allOnlineOrders) {
            // A null status lets every order through. An order with a null statusCode shows only
            // under All, because equalsIgnoreCase(null) is false.
            if (status == null || status.equalsIgnoreCase(order.statusCode)) {
                shownOnlineOrders.add(order);
            }
        }
        ordersAdapter.notifyDataSetChanged();
    }

    private void highlightFilter(TextView selected) {
        // Buttons are compared by reference, so exactly the passed button is highlighted and the
        // other four are reset.
        TextView[] buttons = {btnFilterAll, btnFilterPending, btnFilterCompleted, btnFilterCanceled, btnFilterReturned};
        for (TextView b : buttons) {
            boolean on = b == selected;
            b.setBackgroundResource(on ? R.drawable.bg_nav_item_selected : R.drawable.bg_border_gray);
            b.setTextColor(on ? Color.WHITE : Color.DKGRAY);
        }
    }

    private void loadOrders() {
        progressBar.setVisibility(View.VISIBLE);
        // The query takes no variables, so null is sent for them.
        GraphQLModels.Request request = new GraphQLModels.Request(ORDERS_QUERY, null);
        RetrofitClient.getClient(this).getOrdersGraphQL(request).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                progressBar.setVisibility(View.GONE);
                GraphQLModels.Response body = response.body();
                if (response.isSuccessful() && body != null && body.data != null && body.data.orders != null) {
                    // Both lists are cleared only on a usable response, so a failed reload leaves
                    // the previous data on screen.
                    allOnlineOrders.clear();
                    shopPurchases.clear();
                    if (body.data.orders.onlineOrders != null) allOnlineOrders.addAll(body.data.orders.onlineOrders);
                    if (body.data.orders.shopPurchases != null) shopPurchases.addAll(body.data.orders.shopPurchases);
                    // Notified even when the shop tab is not showing, so its data is current
                    // whenever the tab is selected.
                    shopPurchaseAdapter.notifyDataSetChanged();
                    // Reapplies the current filter so shownOnlineOrders is rebuilt from the fresh
                    // list; with statusFilter null this passes btnFilterAll and shows everything.
                    applyFilter(statusFilter, currentFilterButton());
                } else {
                    String message = "Failed to load orders";
                    // Only the first GraphQL error is shown; any others are dropped from the
                    // toast.
                    if (body != null && body.errors != null && !body.errors.isEmpty() && body.errors.get(0).message != null) {
                        message = body.errors.get(0).message;
                    }
                    Toast.makeText(OrdersActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(OrdersActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private TextView currentFilterButton() {
        // Maps the stored status back to its button. Only the four strings set by the click
        // handlers ever reach the switch, so the default stands for "returned".
        if (statusFilter == null) return btnFilterAll;
        switch (statusFilter) {
            case "pending": return btnFilterPending;
            case "completed": return btnFilterCompleted;
            case "canceled": return btnFilterCanceled;
            default: return btnFilterReturned;
        }
    }
}
