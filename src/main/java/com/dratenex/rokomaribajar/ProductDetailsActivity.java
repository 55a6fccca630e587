/*
 * Shows one product and lets the user pick color, size and quantity before buying it or adding it
 * to the bag. The product arrives either serialized in the launching intent, which is drawn at
 * once, or as a bare id. Either way a GraphQL details request fetches it again, and updateUI
 * redraws images, prices and chips from the result. A second request loads up to 100 products;
 * these feed both the header's search suggestions and a random set of related products. The fields
 * selectedColor, selectedSize, quantity and currentMaxStock hold the picker state that
 * performBuyNow and addToBag check before leaving the screen or calling the cart endpoint.
 */
package com.dratenex.rokomaribajar;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.dratenex.rokomaribajar.adapters.BannerAdapter;
import com.dratenex.rokomaribajar.adapters.ImageThumbnailAdapter;
import com.dratenex.rokomaribajar.adapters.ProductAdapter;
import com.dratenex.rokomaribajar.adapters.SearchSuggestionAdapter;
import com.dratenex.rokomaribajar.models.AuthResponse;
import com.dratenex.rokomaribajar.models.BannerResponse;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.models.ProductResponse;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.dratenex.rokomaribajar.utils.BadgeUtils;
import com.dratenex.rokomaribajar.utils.SessionManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductDetailsActivity extends AppCompatActivity {

    private ViewPager2 vpImages;
    private RecyclerView rvThumbnails;
    private RecyclerView rvRelated;

    private ImageThumbnailAdapter thumbnailAdapter;
    private TextView tvName, tvPrice, tvOriginal, tvStock, tvDesc, tvQty;

    // Search & Header Elements
    private EditText searchBar;
    private TextView btnSearch;
    private FrameLayout btnCart;
    private CardView cardSuggestions;
    private RecyclerView rvSuggestions;
    private NestedScrollView mainScrollView;

    private ChipGroup chipGroupColors, chipGroupSizes;
    private Button btnMinus, btnPlus, btnBuy, btnAddBag;

    private TextView tvCartBadge;

    private SessionManager sessionManager;
    private int productId;
    /**
     * Null until the intent supplies a product or the details response arrives. Every response
     * replaces it wholesale.
     */
    private ProductResponse.ProductData productData;

    // --- Logic Variables ---
    private String selectedColor = "";
    /**
     * An empty string means no size is picked. performBuyNow and addToBag send it as is.
     */
    private String selectedSize = "";
    /**
     * The stepper never goes below 1 through the minus button. updateStockDisplay can set it to 0
     * when nothing is in stock.
     */
    private int quantity = 1;
    /**
     * Upper bound for the plus button. A value of 0 makes both purchase paths stop with an
     * out-of-stock toast.
     */
    private int currentMaxStock = 0; // Tracks stock based on selected color

    // Related Products
    private List<ProductResponse.ProductData> allProductList = new ArrayList<>();
    /**
     * Set once a related list has been shown, so a later callback does not reshuffle it.
     */
    private boolean isRelatedLoaded = false;

    /**
     * Asks for up to 100 products, with only the fields the search suggestions and the product
     * cards read.
     */
    private static final String SEARCH_QUERY =
            "query GetAllProducts { " +
                    "  products(limit: 100) { " +
                    "    id product_name brand " +
                    "    pricing { current_price has_discount original_price } " +
                    "    media { main_image } " +
                    "    stock { is_free_delivery } " +
                    "    flash_sale { is_active } " +
                    "  } " +
                    "}";

    /**
     * The $id variable is filled from productId in fetchDetailsGraphQL. The response fills
     * productData and is read back by updateUI and setupChips.
     */
    private static final String DETAILS_QUERY =
            "query GetProductDetails($id: Int!) { " +
                    "  product(id: $id) { " +
                    "    id product_name product_code description brand category " +
                    "    pricing { current_price original_price has_discount discount_amount } " +
                    "    stock { quantity_available is_in_stock is_free_delivery } " +
                    "    attributes { colors { name quantity } sizes } " +
                    "    media { main_image gallery { url } } " +
                    "    related_products { " +
                    "      id product_name brand " +
                    "      pricing { current_price has_discount original_price } " +
                    "      media { main_image } " +
                    "      stock { is_free_delivery } " +
                    "      flash_sale { is_active } " +
                    "      rating { average } " +
                    "    } " +
                    "  } " +
                    "}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        sessionManager = new SessionManager(this);

        // A serialized product takes precedence, and its id is used for the details request.
        // Otherwise only the int extra is read, defaulting to -1.
        if (getIntent().hasExtra("product_data")) {
            productData = (ProductResponse.ProductData) getIntent().getSerializableExtra("product_data");
            productId = productData.id;
        } else {
            productId = getIntent().getIntExtra("product_id", -1);
        }

        // No usable id means nothing can be fetched, so the screen closes before any view is
        // bound.
        if (productId == -1) {
            finish();
            return;
        }

        initViews();
        setupHeaderAndSearch();
        // Both requests run in parallel, and either response may arrive first. The related list is
        // filled by whichever callback runs after allProductList holds products.
        fetchAllProductsForSearch();
        fetchDetailsGraphQL();

        // Data passed in the intent is drawn immediately. The details response will redraw it,
        // resetting the color and size picks.
        if (productData != null) {
            updateUI();
        }
    }

    private void initViews() {
        vpImages = findViewById(R.id.vpImages);
        rvThumbnails = findViewById(R.id.rvThumbnails);

        tvName = findViewById(R.id.tvDetailName);
        tvPrice = findViewById(R.id.tvDetailPrice);
        tvOriginal = findViewById(R.id.tvDetailOriginalPrice);
        tvStock = findViewById(R.id.tvStockStatus);
        tvDesc = findViewById(R.id.tvDescription);
        chipGroupColors = findViewById(R.id.chipGroupColors);
        chipGroupSizes = findViewById(R.id.chipGroupSizes);
        tvQty = findViewById(R.id.tvQty);
        btnMinus = findViewById(R.id.btnQtyMinus);
        btnPlus = findViewById(R.id.btnQtyPlus);
        btnBuy = findViewById(R.id.btnBuyNow);
        btnAddBag = findViewById(R.id.btnAddBag);
        rvRelated = findViewById(R.id.rvRelatedProducts);
        mainScrollView = findViewById(R.id.mainScrollView);

        // Related products are shown two per row; thumbnails scroll sideways under the image
        // pager.
        rvRelated.setLayoutManager(new GridLayoutManager(this, 2));
        rvThumbnails.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        searchBar = findViewById(R.id.searchBar);
        btnSearch = findViewById(R.id.btnSearch);
        btnCart = findViewById(R.id.btnCart);
        tvCartBadge = findViewById(R.id.tvCartBadge);
        cardSuggestions = findViewById(R.id.cardSuggestions);
        rvSuggestions = findViewById(R.id.rvSuggestions);


        btnCart.setOnClickListener(v -> startActivity(new Intent(this, CartActivity.class)));

        // Gives the same result as the keyboard search action and a tapped suggestion:
        // ProductsActivity opens with the trimmed text as its query extra. Empty text only hides
        // the suggestions and the keyboard.
        btnSearch.setOnClickListener(v -> {
            String query = searchBar.getText().toString().trim();
            cardSuggestions.setVisibility(View.GONE);
            if (!query.isEmpty()) {
                Intent intent = new Intent(this, ProductsActivity.class);
                intent.putExtra("query", query);
                startActivity(intent);
            }
            hideKeyboard();
        });

        rvSuggestions.setLayoutManager(new LinearLayoutManager(this));

        btnBuy.setOnClickListener(v -> performBuyNow());
        btnAddBag.setOnClickListener(v -> addToBag());

        btnPlus.setOnClickListener(v -> {
            // 1. Check if out of stock
            if (currentMaxStock == 0) {
                // Covers products with no stock and the time before any data has loaded, since
                // currentMaxStock starts at 0.
                Toast.makeText(this, "Out of Stock!", Toast.LENGTH_SHORT).show();
                return;
            }

            // 2. Check Max Quantity
            if (quantity < currentMaxStock) {
                // For example, with 3 in stock the quantity goes 1, 2, 3, and a fourth tap shows
                // "Max quantity reached (3)".
                quantity++;
                tvQty.setText(String.valueOf(quantity));
            } else {
                Toast.makeText(this, "Max quantity reached (" + currentMaxStock + ")", Toast.LENGTH_SHORT).show();
            }
        });

        btnMinus.setOnClickListener(v -> {
            // One is the floor here. A quantity of 0, set when stock is empty, also stays
            // unchanged.
            if (quantity > 1) {
                quantity--;
                tvQty.setText(String.valueOf(quantity));
            }
        });
    }

    private void setupHeaderAndSearch() {
        // Raises the suggestion card above the scroll content so it can overlay the page.
        cardSuggestions.bringToFront();

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is lowercased because filterSuggestions compares it against lowercased
                // product names.
                String query = s.toString().trim().toLowerCase();
                if (query.isEmpty()) {
                    cardSuggestions.setVisibility(View.GONE);
                } else {
                    filterSuggestions(query);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Returning true for the search action consumes it even when the text is empty; other
        // actions fall through to the default handling.
        searchBar.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String query = searchBar.getText().toString().trim();
                if (!query.isEmpty()) openProductsActivity(query);
                return true;
            }
            return false;
        });

        // Any touch on the page dismisses an open suggestion card. Returning false lets the scroll
        // view still handle the touch.
        mainScrollView.setOnTouchListener((v, event) -> {
            if (cardSuggestions.getVisibility() == View.VISIBLE) {
                cardSuggestions.setVisibility(View.GONE);
                hideKeyboard();
            }
            return false;
        });
    }

    private void performBuyNow() {
        // Unlike addToBag, a toast explains the redirect to the login screen.
        if (!sessionManager.isLoggedIn()) {
            Toast.makeText(this, "Please Login First!", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, AuthActivity.class));
            return;
        }

        // Validation
        if (currentMaxStock == 0) {
            Toast.makeText(this, "This product is out of stock.", Toast.LENGTH_SHORT).show();
            return;
        }

        // currentMaxStock only rises above 0 in updateUI, setupChips or the color listener, all of
        // which need productData. Passing the stock check therefore means productData is loaded
        // before it is dereferenced here.
        if (productData.attributes != null) {
            if (productData.attributes.colors != null && !productData.attributes.colors.isEmpty() && selectedColor.isEmpty()) {
                Toast.makeText(this, "Please select a color", Toast.LENGTH_SHORT).show();
                return;
            }
            if (productData.attributes.sizes != null && !productData.attributes.sizes.isEmpty() && selectedSize.isEmpty()) {
                Toast.makeText(this, "Please select a size", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Checkout receives the single item through extras. The color and size are empty strings
        // for products that have none.
        Intent intent = new Intent(this, CheckoutActivity.class);
        intent.putExtra("p_id", productId);
        intent.putExtra("p_name", productData.product_name);
        intent.putExtra("p_price", productData.pricing.current_price);
        intent.putExtra("p_qty", quantity);
        intent.putExtra("p_color", selectedColor);
        intent.putExtra("p_size", selectedSize);
        // The image extra is left out when the product has no main image.
        if (productData.media != null && productData.media.main_image != null) {
            intent.putExtra("p_image", productData.media.main_image);
        }

        startActivity(intent);
    }

    private void addToBag() {
        // Logged-out users are sent to the login screen without a message, and nothing is sent to
        // the server.
        if (!sessionManager.isLoggedIn()) {
            startActivity(new Intent(this, AuthActivity.class));
            return;
        }

        // Same order of checks as performBuyNow: stock first, then a required color, then a
        // required size.
        if (currentMaxStock == 0) {
            Toast.makeText(this, "This product is out of stock.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (productData.attributes != null) {
            if (productData.attributes.colors != null && !productData.attributes.colors.isEmpty() && selectedColor.isEmpty()) {
                Toast.makeText(this, "Select a color", Toast.LENGTH_SHORT).show();
                return;
            }
            if (productData.attributes.sizes != null && !productData.attributes.sizes.isEmpty() && selectedSize.isEmpty()) {
                Toast.makeText(this, "Select a size", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Color and size are sent as empty strings for products without them. A parsed body
        // shows the server's message; a failed request or an error status says so.
        RetrofitClient.getClient(this).addToCart(productId, quantity, selectedColor, selectedSize).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // A parsed body shows the server's message. An error status or an empty body gets
                // the generic text.
                if (response.isSuccessful() && response.body() != null) {
                    // Show the server's message
                    Toast.makeText(ProductDetailsActivity.this, response.body().message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ProductDetailsActivity.this, "Failed to add to bag", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<AuthResponse> call, Throwable t) {
                Toast.makeText(ProductDetailsActivity.this, "Network Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchAllProductsForSearch() {
        // The search query takes no variables, so an empty map is sent.
        Map<String, Object> variables = new HashMap<>();
        GraphQLModels.Request requestBody = new GraphQLModels.Request(SEARCH_QUERY, variables);

        RetrofitClient.getClient(this).getProductsGraphQL(requestBody).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    // The list may be null when the response has no products.
                    // populateRandomRelatedProducts and filterSuggestions both return early in
                    // that case.
                    allProductList = response.body().data.products;

                    // Pick random related products
                    if (!isRelatedLoaded) {
                        // If the details response came first, it found this list empty, so the
                        // related grid is filled from here.
                        populateRandomRelatedProducts();
                    }
                }
            }
            // A failed search request is silent. allProductList keeps its previous value, so
            // suggestions stay empty and no related products appear.
            @Override public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {}
        });
    }

    private void populateRandomRelatedProducts() {
        // Runs from both response callbacks. Before the product list arrives it does nothing, and
        // the other callback retries later.
        if (allProductList == null || allProductList.isEmpty()) return;

        // Shuffles a copy so allProductList keeps server order for the suggestions.
        List<ProductResponse.ProductData> shuffledList = new ArrayList<>(allProductList);
        Collections.shuffle(shuffledList); // Shuffle to random order

        List<ProductResponse.ProductData> tempRelated = new ArrayList<>();
        int count = 0;

        for (ProductResponse.ProductData p : shuffledList) {
            // The product on screen is skipped, so it never appears among its own related items.
            if (p.id == productId) continue;

            tempRelated.add(p);
            count++;

            // Stops at six. For example, from 100 shuffled products the first six whose id differs
            // from productId are taken.
            if (count >= 6) break;
        }

        // If the list held only the current product, nothing is shown and the flag stays false, so
        // a later callback can try again.
        if (!tempRelated.isEmpty()) {
            ProductAdapter adapter = new ProductAdapter(this, tempRelated);
            rvRelated.setAdapter(adapter);
            isRelatedLoaded = true;
        }
    }

    // --- SEARCH HELPER METHODS ---
    private void filterSuggestions(String query) {
        // allProductList starts as an empty list, so typing before the search response arrives
        // finds nothing and hides the card.
        if (allProductList == null) return;

        List<String> suggestions = new ArrayList<>();
        for (ProductResponse.ProductData p : allProductList) {
            // Substring match on lowercased names. Typing "sh" would match both "Shirt" and
            // "Brush".
            if (p.product_name != null && p.product_name.toLowerCase().contains(query)) {
                suggestions.add(p.product_name);
                // At most six suggestions, taken in server order. Products with identical names
                // each add a row.
                if (suggestions.size() >= 6) break;
            }
        }

        if (!suggestions.isEmpty()) {
            cardSuggestions.setVisibility(View.VISIBLE);
            cardSuggestions.bringToFront();
            // A tapped suggestion fills the search bar, moves the cursor to the end and opens the
            // product list for that name.
            SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(this, suggestions, suggestion -> {
                searchBar.setText(suggestion);
                searchBar.setSelection(suggestion.length());
                cardSuggestions.setVisibility(View.GONE);
                openProductsActivity(suggestion);
            });
            rvSuggestions.setAdapter(adapter);
        } else {
            cardSuggestions.setVisibility(View.GONE);
        }
    }

    /**
     * Used by the keyboard action and by suggestion taps. Opening the list also closes the card
     * and the keyboard.
     */
    private void openProductsActivity(String query) {
        Intent intent = new Intent(this, ProductsActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
        cardSuggestions.setVisibility(View.GONE);
        hideKeyboard();
    }

    // --- MAIN DETAILS API CALL ---
    private void fetchDetailsGraphQL() {
        Map<String, Object> variables = new HashMap<>();
        // Bound to the $id variable that DETAILS_QUERY declares as a non-null Int.
        variables.put("id", productId);

        GraphQLModels.Request requestBody = new GraphQLModels.Request(DETAILS_QUERY, variables);

        RetrofitClient.getClient(this).getProductsGraphQL(requestBody).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                // A missing body, missing data or null product leaves the screen as it was, with
                // no message. Only transport failures reach onFailure.
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    ProductResponse.ProductData p = response.body().data.product;
                    if (p != null) {
                        // Replacing productData before updateUI matters, because updateUI and
                        // setupChips read only the field.
                        productData = p;
                        updateUI();

                        // Pick random related products
                        if (!isRelatedLoaded) {
                            // Runs only if the search list is already present; otherwise the
                            // search callback fills the grid later.
                            populateRandomRelatedProducts();
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                Toast.makeText(ProductDetailsActivity.this, "Network Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateUI() {
        // Guards against a call before any product data exists.
        if (productData == null) return;
        // The US locale gives comma grouping, so 1250 is shown as "1,250" whatever the device
        // locale.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);

        // 1. Image Logic
        List<BannerResponse.BannerData> bannerList = new ArrayList<>();
        // Kept in parallel with bannerList: position i of the pager and of the thumbnail strip
        // refer to the same URL.
        List<String> urlList = new ArrayList<>();

        if (productData.media != null) {
            // Gallery images take precedence. The main image is used only when the gallery is null
            // or empty. With no media both lists stay empty.
            if (productData.media.gallery != null && !productData.media.gallery.isEmpty()) {
                for (ProductResponse.Gallery item : productData.media.gallery) {
                    BannerResponse.BannerData bd = new BannerResponse.BannerData();
                    bd.image_url = item.url;
                    bannerList.add(bd);
                    urlList.add(item.url);
                }
            } else if (productData.media.main_image != null) {
                BannerResponse.BannerData bd = new BannerResponse.BannerData();
                bd.image_url = productData.media.main_image;
                bannerList.add(bd);
                urlList.add(productData.media.main_image);
            }
        }

        // Each URL is wrapped in a BannerData so the banner adapter can page product images.
        vpImages.setAdapter(new BannerAdapter(this, bannerList));
        // Tapping a thumbnail scrolls the pager to the same position with animation.
        thumbnailAdapter = new ImageThumbnailAdapter(this, urlList, position -> vpImages.setCurrentItem(position, true));
        rvThumbnails.setAdapter(thumbnailAdapter);
        // Each call to updateUI registers another callback. The callback reads the
        // thumbnailAdapter field, so it always highlights in the newest adapter.
        vpImages.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (thumbnailAdapter != null) {
                    thumbnailAdapter.setSelectedPosition(position);
                    rvThumbnails.smoothScrollToPosition(position);
                }
            }
        });

        // 2. Text Info
        tvName.setText(productData.product_name);
        // A missing pricing block shows a price of 0.
        tvPrice.setText("৳ " + formatter.format(productData.pricing != null ? productData.pricing.current_price : 0));

        // The struck-through original price appears only when the server flags a discount.
        if (productData.pricing != null && productData.pricing.has_discount) {
            tvOriginal.setVisibility(View.VISIBLE);
            double oldPrice = productData.pricing.original_price;
            double newPrice = productData.pricing.current_price;
            // Example: original 1000 and current 750 give (250 / 1000) * 100 = 25, shown as
            // "(-25%)". An original price of 0 or less gives 0% instead of dividing by zero.
            int discountPercent = (int) Math.round(oldPrice > 0 ? ((oldPrice - newPrice) / oldPrice) * 100 : 0);
            tvOriginal.setText("৳ " + formatter.format(oldPrice) + "  (-" + discountPercent + "%)");
            // The strike-through flag is OR'ed into the existing paint flags, so other flags on
            // the view are kept.
            tvOriginal.setPaintFlags(tvOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            tvOriginal.setVisibility(View.GONE);
        }

        if (productData.description != null) {
            // The description is rendered as HTML. A null description leaves whatever text was
            // shown before.
            tvDesc.setText(Html.fromHtml(productData.description, Html.FROM_HTML_MODE_COMPACT));
        }

        // 3. Setup API-Driven Attributes
        // Reset initial stock to general stock, will be overridden by color selection if colors exist
        currentMaxStock = (productData.stock != null) ? productData.stock.quantity_available : 0;

        // setupChips may replace the general stock just set with the stock of the first in-stock
        // color. Only then is the result shown.
        setupChips();
        updateStockDisplay();
    }

    // --- CHECK & UPDATE STOCK ---
    private void updateStockDisplay() {
        // The buttons follow the stock, so a product with no stock cannot be bought or bagged from
        // here.
        if (currentMaxStock > 0) {
            tvStock.setText("In Stock (Available: " + currentMaxStock + ")");
            tvStock.setTextColor(Color.parseColor("#388E3C"));
            tvStock.setBackgroundColor(Color.parseColor("#E8F5E9"));
            btnBuy.setEnabled(true);
            btnAddBag.setEnabled(true);
        } else {
            tvStock.setText("Out of Stock");
            tvStock.setTextColor(Color.parseColor("#D32F2F"));
            tvStock.setBackgroundColor(Color.parseColor("#FFEBEE"));
            btnBuy.setEnabled(false);
            btnAddBag.setEnabled(false);
        }

        // Sanity check for quantity
        if (quantity > currentMaxStock) {
            // Overflow resets to 1, not to the new maximum. Example: quantity 5, then a color with
            // 3 in stock is picked, and the quantity becomes 1. With no stock it becomes 0.
            quantity = (currentMaxStock > 0) ? 1 : 0;
            tvQty.setText(String.valueOf(quantity));
        } else if (quantity == 0 && currentMaxStock > 0) {
            // Restores a usable quantity after switching from an out-of-stock color to one that
            // has stock.
            quantity = 1;
            tvQty.setText(String.valueOf(quantity));
        }
    }

    // --- DYNAMICALLY SETUP COLORS & SIZES ---
    private void setupChips() {
        // --- 1. COLORS ---
        selectedColor = "";
        // Chips are rebuilt on every updateUI, so the old ones are removed and the earlier pick is
        // cleared first.
        chipGroupColors.removeAllViews();
        if (productData.attributes != null && productData.attributes.colors != null && !productData.attributes.colors.isEmpty()) {
            findViewById(R.id.lblColors).setVisibility(View.VISIBLE);

            boolean isAnyColorSelected = false;

            // Colors with no stock are still added and can be checked. Picking one sets
            // currentMaxStock to its quantity, which can be 0.
            for (final ProductResponse.Color itemColor : productData.attributes.colors) {
                Chip chip = new Chip(this);
                chip.setText(itemColor.name);
                chip.setCheckable(true);

                // Initial Style
                int defaultTxtColor = Color.parseColor("#111827");
                int defaultBgColor = Color.parseColor("#FFFFFF");

                chip.setChipBackgroundColor(ColorStateList.valueOf(defaultBgColor));
                chip.setTextColor(ColorStateList.valueOf(defaultTxtColor));

                // Dim if out of stock
                if (itemColor.quantity <= 0) {
                    // Only dims the chip; it stays selectable.
                    chip.setAlpha(0.6f);
                }

                chipGroupColors.addView(chip);

                // Automatically select the first available color
                if (!isAnyColorSelected && itemColor.quantity > 0) {
                    // Only the first color with quantity above 0 is auto-picked. If all colors are
                    // empty, none is checked and the general stock from updateUI stays in force.
                    chip.setChecked(true);
                    selectedColor = itemColor.name;
                    // The state and the selected style are applied here directly, not left to the
                    // group's listener, which is attached only after this loop.
                    currentMaxStock = itemColor.quantity; // Important: Update stock immediately

                    // Selected Style immediately
                    int selTxtColor = Color.WHITE;
                    int selBgColor = Color.parseColor("#EF4444");
                    chip.setChipBackgroundColor(ColorStateList.valueOf(selBgColor));
                    chip.setTextColor(ColorStateList.valueOf(selTxtColor));

                    isAnyColorSelected = true;
                }
            }

            // Force update stock display if we auto-selected a color
            if (isAnyColorSelected) {
                // Shows the picked color's stock right away and clamps quantity to it.
                updateStockDisplay();
            }

            // Handle Clicks
            chipGroupColors.setOnCheckedChangeListener((group, checkedId) -> {
                // Reset visual style for all chips in this group
                for (int i = 0; i < group.getChildCount(); i++) {
                    // Every child is restyled to the default first, so only the chip checked now
                    // ends up highlighted.
                    Chip c = (Chip) group.getChildAt(i);
                    c.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
                    c.setTextColor(ColorStateList.valueOf(Color.parseColor("#111827")));
                }

                // A checkedId with no matching child, as when the chip is unchecked, gives null
                // and takes the deselect branch.
                Chip checkedChip = group.findViewById(checkedId);
                if (checkedChip != null) {
                    // The chip text is the color name as the server sent it, so it matches the
                    // names in attributes.colors.
                    selectedColor = checkedChip.getText().toString();

                    // Apply visual style to selected
                    checkedChip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#EF4444")));
                    checkedChip.setTextColor(ColorStateList.valueOf(Color.WHITE));

                    // --- IMPORTANT: Check stock specific to this color ---
                    for (ProductResponse.Color c : productData.attributes.colors) {
                        // The first case-insensitive name match supplies the stock. If no name
                        // matches, currentMaxStock keeps its previous value.
                        if (c.name.equalsIgnoreCase(selectedColor)) {
                            currentMaxStock = c.quantity;
                            break;
                        }
                    }
                } else {
                    // Deselected
                    selectedColor = "";
                    // Reset to general stock
                    currentMaxStock = (productData.stock != null) ? productData.stock.quantity_available : 0;
                }
                // Refreshes the label and buttons, and clamps quantity to the stock just chosen.
                updateStockDisplay();
            });

        } else {
            // Hiding the label along with the empty group removes the whole color section.
            findViewById(R.id.lblColors).setVisibility(View.GONE);
        }

        // --- 2. SIZES ---
        // The rebuilt chips start unchecked, so an earlier pick is dropped with them.
        selectedSize = "";
        // Sizes carry no stock of their own, so picking one changes only selectedSize, never
        // currentMaxStock.
        chipGroupSizes.removeAllViews();
        if (productData.attributes != null && productData.attributes.sizes != null && !productData.attributes.sizes.isEmpty()) {
            findViewById(R.id.lblSizes).setVisibility(View.VISIBLE);
            for (String sizeName : productData.attributes.sizes) {
                Chip chip = new Chip(this);
                chip.setText(sizeName);
                chip.setCheckable(true);
                chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
                chip.setTextColor(ColorStateList.valueOf(Color.parseColor("#111827")));
                chipGroupSizes.addView(chip);
            }
            // Works like the color listener: default styling for all, highlight for the checked
            // chip, and an empty selection when none is checked.
            chipGroupSizes.setOnCheckedChangeListener((group, checkedId) -> {
                for (int i = 0; i < group.getChildCount(); i++) {
                    Chip c = (Chip) group.getChildAt(i);
                    c.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
                    c.setTextColor(ColorStateList.valueOf(Color.parseColor("#111827")));
                }
                Chip checkedChip = group.findViewById(checkedId);
                if (checkedChip != null) {
                    selectedSize = checkedChip.getText().toString();
                    checkedChip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#EF4444")));
                    checkedChip.setTextColor(ColorStateList.valueOf(Color.WHITE));
                } else {
                    selectedSize = "";
                }
            });
        } else {
            // Hiding the label along with the empty group removes the whole size section.
            findViewById(R.id.lblSizes).setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        // The keyboard is hidden through whichever view has focus. With none focused the search
        // bar's focus is left unchanged.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Clearing focus keeps the search bar from taking input again until the user taps it.
            searchBar.clearFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the badge reflects cart changes made in other
        // screens.
        if (tvCartBadge != null) BadgeUtils.refreshCartBadge(this, tvCartBadge);
    }
}
