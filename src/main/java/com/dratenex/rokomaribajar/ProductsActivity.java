/*
 * Shows a two-column grid of products fetched page by page from a GraphQL endpoint, with a search
 * bar, name suggestions and a filter drawer. onCreate reads a search query and category list from
 * the Intent, then loadMoreProducts sends limit, offset, search, category and brand, and appends
 * each page to allProducts. applyLocalFilters copies the products passing the price, delivery and
 * flash-sale checks into filteredList for the adapter, and populateFilterOptions builds category
 * and brand checkboxes from what was loaded. Search, Apply and Reset reset offset and isLastPage
 * and clear both lists before reloading. The paging fields and pageCall are shared by every
 * request path.
 */
package com.dratenex.rokomaribajar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratenex.rokomaribajar.adapters.ProductAdapter;
import com.dratenex.rokomaribajar.adapters.SearchSuggestionAdapter;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.models.ProductResponse;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.dratenex.rokomaribajar.utils.BadgeUtils;
import com.dratenex.rokomaribajar.utils.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductsActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private RecyclerView rvProductList;
    private ProgressBar progressBar;
    private EditText searchBar;
    private TextView btnSearch;
    private FrameLayout btnCart;
    private TextView tvCartBadge;

    private CardView cardSuggestions;
    private RecyclerView rvSuggestions;
    private TextView btnSort, btnFilterOpen;

    private CheckBox cbFreeDelivery, cbFlashSale;
    private EditText etMin, etMax;
    private LinearLayout layoutCategoryChecks, layoutBrandChecks;
    private Button btnApply, btnReset;

    private ProductAdapter adapter;
    /**
     * Every product loaded for the current query and server-side filters, before local filtering;
     * suggestions and filter options are built from it.
     */
    private List<ProductResponse.ProductData> allProducts = new ArrayList<>();
    /**
     * Passed to ProductAdapter at setup; the code only changes it in place and then calls
     * notifyDataSetChanged, so it must not be reassigned.
     */
    private List<ProductResponse.ProductData> filteredList = new ArrayList<>();

    private String searchQuery = "";

    // Sets to hold selected filters locally
    private Set<String> selectedCategories = new HashSet<>();
    private Set<String> selectedBrands = new HashSet<>();

    private SessionManager sessionManager;

    // Pagination
    private int LIMIT = 20;
    /**
     * Number of products already requested; each non-empty page adds LIMIT, and every fresh reload
     * sets it back to 0.
     */
    private int offset = 0;
    /**
     * Set when a request starts and cleared when it finishes, so the scroll listener cannot start
     * a second page while one is pending.
     */
    private boolean isLoading = false;
    /**
     * Set when a page comes back short or empty; stops further scroll loads until a reload clears
     * it.
     */
    private boolean isLastPage = false;
    // Whether the last page request was narrowed to a category or brand by the server.
    private boolean isServerFiltered = false;
    /**
     * The latest page request, kept so the next request can cancel it before its response is
     * applied.
     */
    private Call<GraphQLModels.Response> pageCall;

    // Define the GraphQL Query String
    private static final String PRODUCT_QUERY =
            "query GetProducts($limit: Int, $offset: Int, $search: String, $category: String, $brand: String) { " +
                    "  products(limit: $limit, offset: $offset, search: $search, category: $category, brand: $brand) { " +
                    "    id " +
                    "    product_name " +
                    "    brand " +
                    "    category " +
                    "    pricing { current_price original_price has_discount discount_amount } " +
                    "    stock { is_free_delivery is_in_stock quantity_available } " +
                    "    flash_sale { is_active ends_at } " +
                    "    rating { average } " +
                    "    media { main_image } " +
                    "  } " +
                    "}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        sessionManager = new SessionManager(this);
        // 1. Get Search Query from Intent
        searchQuery = getIntent().getStringExtra("query");
        // Keeps searchQuery non-null, because later code calls isEmpty on it without a null check.
        if (searchQuery == null) searchQuery = "";

        // initViews must run before anything touches the views, and setupBackPressLogic reads
        // drawerLayout and cardSuggestions, which initViews assigns.
        initViews();
        setupBackPressLogic();

        // 2. Capture Category List from Intent
        ArrayList<String> passedCategories = getIntent().getStringArrayListExtra("categories");
        if (passedCategories != null && !passedCategories.isEmpty()) {
            // Add all passed categories to our filter set, lowercased
            for (String cat : passedCategories) {
                // Trimmed and lowercased to match the category checkboxes, which compare against
                // lowercase names; for example " Books " is stored as "books". The first load then
                // sends one of these to the server.
                selectedCategories.add(cat.trim().toLowerCase());
            }
            Log.d("ProductsActivity", "Initial selectedCategories: " + selectedCategories);
        }
        // Load data
        loadMoreProducts();
    }

    private void setupBackPressLogic() {
        // Back first closes the filter drawer, then hides the suggestion card, and only when
        // neither is showing finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                } else if (cardSuggestions.getVisibility() == View.VISIBLE) {
                    cardSuggestions.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });
    }

    private void initViews() {

        drawerLayout = findViewById(R.id.drawerLayout);
        rvProductList = findViewById(R.id.rvProductList);
        progressBar = findViewById(R.id.progressBar);
        searchBar = findViewById(R.id.searchBar);
        btnSearch = findViewById(R.id.btnSearch);
        btnCart = findViewById(R.id.btnCart);
        tvCartBadge = findViewById(R.id.tvCartBadge);

        btnCart.setOnClickListener(v -> startActivity(new Intent(this, CartActivity.class)));

        // The lambda reads cardSuggestions when clicked, so it is assigned by then even though the
        // lookup comes later in this method.
        btnSearch.setOnClickListener(v -> {
            searchQuery = searchBar.getText().toString().trim();
            cardSuggestions.setVisibility(View.GONE);
            performServerSearch(searchQuery);
            hideKeyboard();
        });

        cardSuggestions = findViewById(R.id.cardSuggestions);
        rvSuggestions = findViewById(R.id.rvSuggestions);
        rvSuggestions.setLayoutManager(new LinearLayoutManager(this));

        btnSort = findViewById(R.id.btnSort);
        btnFilterOpen = findViewById(R.id.btnFilterOpen);

        cbFreeDelivery = findViewById(R.id.cbFreeDelivery);
        cbFlashSale = findViewById(R.id.cbFlashSale);
        etMin = findViewById(R.id.etMinPrice);
        etMax = findViewById(R.id.etMaxPrice);

        layoutCategoryChecks = findViewById(R.id.layoutCategoryChecks);
        layoutBrandChecks = findViewById(R.id.layoutBrandChecks);

        btnApply = findViewById(R.id.btnApplyFilter);
        btnReset = findViewById(R.id.btnReset);

        // Two products per row; the scroll listener below uses this same layout manager for its
        // counts.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        rvProductList.setLayoutManager(layoutManager);
        adapter = new ProductAdapter(this, filteredList);
        rvProductList.setAdapter(adapter);

        // Puts the Intent query in the box; this fires the TextWatcher, but nothing is loaded yet,
        // so filterSuggestions returns without showing anything.
        searchBar.setText(searchQuery);

        rvProductList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger a page load.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    if (!isLoading && !isLastPage) {
                        // Loads when the last adapter item is visible. For example, with 20 items,
                        // first visible 14 and 6 visible, 14 + 6 = 20 meets the total of 20.
                        // Loading also requires the adapter to hold at least LIMIT items.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                                && firstVisibleItemPosition >= 0 && totalItemCount >= LIMIT) {
                            loadMoreProducts();
                        }
                    }
                }
            }
        });

        btnFilterOpen.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.END));

        btnApply.setOnClickListener(v -> {
            applyFilters();
            drawerLayout.closeDrawer(GravityCompat.END);
        });

        btnReset.setOnClickListener(v -> {
            resetFilters();
            drawerLayout.closeDrawer(GravityCompat.END);
        });

        // Reverses the displayed list in place, so a second press restores the earlier order;
        // allProducts is not reordered, and the next local filter pass rebuilds filteredList in
        // loading order.
        btnSort.setOnClickListener(v -> {
            if (!filteredList.isEmpty()) {
                Collections.reverse(filteredList);
                if (adapter != null) adapter.notifyDataSetChanged();
                Toast.makeText(this, "List Sorted", Toast.LENGTH_SHORT).show();
            }
        });

        searchBar.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action triggers a server search; other editor actions
            // return false so default handling continues.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchQuery = searchBar.getText().toString().trim();
                cardSuggestions.setVisibility(View.GONE);
                performServerSearch(searchQuery);
                hideKeyboard();
                return true;
            }
            return false;
        });

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Suggestions match case-insensitively. An empty box hides the card and clears
                // searchQuery but does not reload; the next page request then sends no search
                // term.
                String query = s.toString().trim().toLowerCase();
                if (query.isEmpty()) {
                    cardSuggestions.setVisibility(View.GONE);
                    searchQuery = "";
                } else {
                    filterSuggestions(query);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Returns false so the grid still receives the touch and scrolls after the suggestion card
        // is hidden.
        rvProductList.setOnTouchListener((v, event) -> {
            if (cardSuggestions.getVisibility() == View.VISIBLE) {
                cardSuggestions.setVisibility(View.GONE);
                hideKeyboard();
            }
            return false;
        });

        updateFilterButtonUI();
    }

    private void filterSuggestions(String query) {
        // Suggestions come only from products already loaded, not from the server.
        if (allProducts == null || allProducts.isEmpty()) return;

        List<String> suggestionList = new ArrayList<>();

        for (ProductResponse.ProductData product : allProducts) {
            if (product.product_name != null && product.product_name.toLowerCase().contains(query)) {
                suggestionList.add(product.product_name);
            }
            // Stops at six suggestions. Names are not de-duplicated, so two products with the same
            // name give two entries.
            if (suggestionList.size() >= 6) break;
        }

        if (!suggestionList.isEmpty()) {
            cardSuggestions.setVisibility(View.VISIBLE);
            cardSuggestions.bringToFront();

            // A new adapter is built on each keystroke; choosing a suggestion fills the box, moves
            // the cursor to the end and runs a server search for that exact name.
            SearchSuggestionAdapter suggestionAdapter = new SearchSuggestionAdapter(
                    this,
                    suggestionList,
                    (selectedName) -> {
                        searchBar.setText(selectedName);
                        searchBar.setSelection(selectedName.length());
                        cardSuggestions.setVisibility(View.GONE);
                        searchQuery = selectedName;
                        performServerSearch(selectedName);
                        hideKeyboard();
                    }
            );
            rvSuggestions.setAdapter(suggestionAdapter);
        } else {
            cardSuggestions.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a fresh result set for the query. Selected categories and brands are kept, so the
     * search is still narrowed by them on the server. Because isFilterMode is false, the filter
     * options are rebuilt from the new results.
     */
    private void performServerSearch(String query) {
        this.searchQuery = query;
        this.offset = 0;
        this.isLastPage = false;
        allProducts.clear();
        filteredList.clear();
        adapter.notifyDataSetChanged();
        loadMoreProducts();
    }

    private void loadMoreProducts() {
        loadMoreProducts(false);
    }

    /**
     * With isFilterMode true the first page replaces allProducts and the filter checkboxes are
     * left as they are. Otherwise the page is appended and the options are refreshed.
     */
    private void loadMoreProducts(boolean isFilterMode) {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);

        Map<String, Object> variables = new HashMap<>();
        variables.put("limit", LIMIT);
        variables.put("offset", offset);

        // Search is left out of the variables when empty, so the query sends no search value.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            variables.put("search", searchQuery);
        }

        // Only the first selected category and brand are sent, as plain strings
        if (!selectedCategories.isEmpty()) {
            // Which entry comes first follows HashSet iteration order, not the order the boxes
            // were ticked.
            variables.put("category", selectedCategories.iterator().next());
        }

        if (!selectedBrands.isEmpty()) {
            variables.put("brand", selectedBrands.iterator().next());
        }
        // Recorded so applyFilters and resetFilters know whether the loaded list was narrowed on
        // the server and needs a reload when those filters are dropped.
        isServerFiltered = variables.containsKey("category") || variables.containsKey("brand");

        // Build Request
        GraphQLModels.Request request = new GraphQLModels.Request(PRODUCT_QUERY, variables);

        // API Call. A page still pending belongs to the list that is being replaced, so it is
        // cancelled.
        if (pageCall != null) pageCall.cancel();
        // Each page, including later scroll pages, resends the current search, category and brand,
        // so paging stays within the same filtered results.
        Call<GraphQLModels.Response> call = RetrofitClient.getClient(this).getProductsGraphQL(request);
        pageCall = call;

        call.enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                // Cleared on any response, successful or not, so scrolling can try again.
                isLoading = false;
                progressBar.setVisibility(View.GONE);

                if (response.isSuccessful() && response.body() != null) {
                    GraphQLModels.Data responseData = response.body().data;

                    if (responseData != null && responseData.products != null && !responseData.products.isEmpty()) {
                        List<ProductResponse.ProductData> newProducts = responseData.products;

                        // In filter mode the lists were already cleared by applyFilters, so
                        // clearing again only matters if products arrived in between.
                        if (isFilterMode) {
                            allProducts.clear();
                            allProducts.addAll(newProducts);
                        } else {
                            allProducts.addAll(newProducts);
                        }

                        // Advances by LIMIT, not by the count returned. For example, after two
                        // full pages the offset is 40, and the next request asks for items 40
                        // onward.
                        offset += LIMIT;
                        // Local filters run over all of allProducts each time, so a page can add
                        // fewer visible items than it loaded, or none.
                        applyLocalFilters(); // Apply other filters (Price, etc.) locally

                        if (!isFilterMode) {
                            // The checkbox lists are rebuilt only when this load is not in filter
                            // mode.
                            populateFilterOptions();
                        }

                        // A short page marks the end. For example, 13 products against a LIMIT of
                        // 20 means nothing follows.
                        if (newProducts.size() < LIMIT) {
                            isLastPage = true;
                        }
                    } else {
                        // An empty page also ends paging. In filter mode the grid is emptied so
                        // results from an earlier filter do not remain.
                        isLastPage = true;
                        if (isFilterMode) {
                            allProducts.clear();
                            filteredList.clear();
                            adapter.notifyDataSetChanged();
                        }
                        if(filteredList.isEmpty()) {
                            Toast.makeText(ProductsActivity.this, "No products found", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // An HTTP error or empty body leaves isLastPage unchanged, so a later scroll
                    // can retry the same offset.
                    Toast.makeText(ProductsActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                // A cancelled call was replaced by a newer one that has already set isLoading and
                // shown the progress bar, so its state is left alone.
                if (call.isCanceled()) return;
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ProductsActivity.this, "Network Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the category and brand sets the drawer checkboxes changed; ticking alone only edits
     * the sets, and nothing is reloaded until Apply.
     */
    private void applyFilters() {
        boolean hasCategoryFilter = !selectedCategories.isEmpty();
        boolean hasBrandFilter = !selectedBrands.isEmpty();

        // Category and brand are filtered by the server, so changing them, or dropping the last
        // of them, needs a fresh first page. Price, delivery and flash sale only need the loaded
        // list filtered again.
        if (hasCategoryFilter || hasBrandFilter || isServerFiltered) {
            offset = 0;
            isLastPage = false;
            String msg = "Loading products";
            // The message names one category and one brand, the same ones the request will send.
            if(hasCategoryFilter) msg += " for category: " + selectedCategories.iterator().next();
            if(hasBrandFilter) msg += (hasCategoryFilter ? " and" : " for") + " brand: " + selectedBrands.iterator().next();

            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            allProducts.clear();
            filteredList.clear();
            adapter.notifyDataSetChanged();
            // Without category or brand the reload is unfiltered, which also rebuilds the options.
            loadMoreProducts(hasCategoryFilter || hasBrandFilter);
        } else {
            applyLocalFilters();
            Toast.makeText(this, "Filters applied", Toast.LENGTH_SHORT).show();
        }

        updateFilterButtonUI();
    }

    /**
     * Rebuilds filteredList from scratch over every loaded product, so the same filters give the
     * same result no matter how often it runs.
     */
    private void applyLocalFilters() {
        filteredList.clear();
        for (ProductResponse.ProductData p : allProducts) {
            if (isLocalMatch(p)) {
                filteredList.add(p);
            }
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Reads the price fields again for each product, so the current text in the drawer always
     * applies, even before Apply is pressed again.
     */
    private boolean isLocalMatch(ProductResponse.ProductData p) {
        // An empty min means 0 and an empty max means Double.MAX_VALUE. Both bounds are inclusive:
        // with min 100 and max 500, prices of 100 and 500 both pass.
        // Text that is not a number, such as a lone "." or "-", counts as empty.
        double minP = 0;
        double maxP = Double.MAX_VALUE;
        try { minP = Double.parseDouble(etMin.getText().toString()); } catch (NumberFormatException ignored) {}
        try { maxP = Double.parseDouble(etMax.getText().toString()); } catch (NumberFormatException ignored) {}
        // A product without pricing never passes, even when both price fields are empty.
        boolean priceMatch = (p.pricing != null) && (p.pricing.current_price >= minP && p.pricing.current_price <= maxP);

        boolean deliveryMatch = true;
        if (cbFreeDelivery.isChecked()) {
            // With Free Delivery ticked, a product without stock data fails.
            deliveryMatch = (p.stock != null && p.stock.is_free_delivery);
        }

        boolean flashMatch = true;
        if (cbFlashSale.isChecked()) {
            // With Flash Sale ticked, only products whose flash_sale is present and active pass;
            // ends_at is not checked.
            flashMatch = (p.flash_sale != null && p.flash_sale.is_active);
        }

        // Category and brand are filtered by the server; only price, delivery and flash sale are checked here
        return priceMatch && deliveryMatch && flashMatch;
    }

    /**
     * Collects the distinct non-empty categories and brands from the loaded products. Category
     * names keep their original case for display, while the selection set holds lowercase.
     */
    private void populateFilterOptions() {
        Set<String> categories = new HashSet<>();
        Set<String> brands = new HashSet<>();

        for (ProductResponse.ProductData p : allProducts) {
            if (p.category != null && !p.category.isEmpty()) categories.add(p.category);
            if (p.brand != null && !p.brand.isEmpty()) brands.add(p.brand);
        }

        // Rebuilds only when there are more distinct values than checkboxes. For example, 3 boxes
        // and 5 categories trigger a rebuild, but 5 boxes and 4 categories keep the old boxes.
        // Rebuilt boxes take their checked state from the selection set.
        if (layoutCategoryChecks.getChildCount() < categories.size()) {
            layoutCategoryChecks.removeAllViews();
            for (final String cat : categories) {
                CheckBox cb = new CheckBox(this);
                cb.setText(cat);
                // Selected categories are stored lowercase
                cb.setChecked(selectedCategories.contains(cat.toLowerCase()));
                // The listener only edits the set; the change reaches the server when Apply runs
                // applyFilters.
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Store lowercase
                    String c = cat.toLowerCase();
                    if(isChecked) selectedCategories.add(c);
                    else selectedCategories.remove(c);
                });
                layoutCategoryChecks.addView(cb);
            }
        }

        if (layoutBrandChecks.getChildCount() < brands.size()) {
            layoutBrandChecks.removeAllViews();
            for (final String brand : brands) {
                CheckBox cb = new CheckBox(this);
                cb.setText(brand);
                // Brands are compared and stored with their exact case, unlike categories.
                cb.setChecked(selectedBrands.contains(brand));
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(isChecked) selectedBrands.add(brand);
                    else selectedBrands.remove(brand);
                });
                layoutBrandChecks.addView(cb);
            }
        }
    }

    /**
     * Clears every local and server filter, and the search text too.
     */
    private void resetFilters() {
        cbFreeDelivery.setChecked(false);
        cbFlashSale.setChecked(false);
        etMin.setText("");
        etMax.setText("");

        // Must be read before the sets and the query are cleared below. A text search also
        // narrowed the loaded list on the server.
        boolean hadServerFilters = isServerFiltered || !selectedCategories.isEmpty() || !selectedBrands.isEmpty()
                || !searchQuery.isEmpty();

        selectedCategories.clear();
        selectedBrands.clear();

        // Unchecking fires each box's listener, which removes from sets already cleared above, so
        // nothing else changes.
        for(int i=0; i<layoutCategoryChecks.getChildCount(); i++)
            ((CheckBox)layoutCategoryChecks.getChildAt(i)).setChecked(false);
        for(int i=0; i<layoutBrandChecks.getChildCount(); i++)
            ((CheckBox)layoutBrandChecks.getChildAt(i)).setChecked(false);

        // Setting empty text fires the TextWatcher, which hides suggestions and also clears
        // searchQuery.
        searchBar.setText("");
        searchQuery = "";

        updateFilterButtonUI();

        // The reload runs with filters cleared, so it also rebuilds the filter options. If nothing
        // narrowed the list on the server, the loaded products are just shown again without local
        // filters.
        if (hadServerFilters) {
            offset = 0;
            isLastPage = false;
            allProducts.clear();
            filteredList.clear();
            adapter.notifyDataSetChanged();
            loadMoreProducts();
        } else {
            applyLocalFilters();
        }
    }

    /**
     * Marks the drawer button when any filter is set. It runs at setup, Apply and Reset only, so
     * ticking a box or typing a price changes the label only after Apply.
     */
    private void updateFilterButtonUI() {
        boolean hasActiveFilters =
                !selectedCategories.isEmpty() ||
                        !selectedBrands.isEmpty() ||
                        cbFreeDelivery.isChecked() ||
                        cbFlashSale.isChecked() ||
                        !etMin.getText().toString().isEmpty() ||
                        !etMax.getText().toString().isEmpty();

        if (hasActiveFilters) {
            btnFilterOpen.setText("Filter (Active)");
            btnFilterOpen.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        } else {
            btnFilterOpen.setText("Filter");
            btnFilterOpen.setTextColor(getResources().getColor(android.R.color.black));
        }
    }

    /**
     * Only acts when some view has focus; clearing the search bar's focus also removes its cursor.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            searchBar.clearFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tvCartBadge != null) {
            BadgeUtils.refreshCartBadge(this, tvCartBadge);
        }
    }
}
