/*
 * Builds the shop's home screen and sends the user from it to search, cart, category, order, chat
 * and profile screens. onCreate sets up window insets, the API client and session, finds the views
 * and wires their listeners, then starts five independent GraphQL requests: banners, categories,
 * flash sale items, weekend deals and the first page of products. Each response fills a list that
 * its adapter already holds, or hides that section when the data is missing or the call fails.
 * Later pages of products load as the outer scroll view nears its bottom. Search suggestions and
 * the flash sale countdown work only from data already fetched. onPause and onResume stop and
 * restart the shimmer, the banner auto-advance and the timer.
 */
package com.dratenex.rokomaribajar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dratenex.rokomaribajar.adapters.BannerAdapter;
import com.dratenex.rokomaribajar.adapters.CategoryAdapter;
import com.dratenex.rokomaribajar.adapters.FlashSaleAdapter;
import com.dratenex.rokomaribajar.adapters.ProductAdapter;
import com.dratenex.rokomaribajar.adapters.SearchSuggestionAdapter;
import com.dratenex.rokomaribajar.adapters.WeekendDealAdapter;
import com.dratenex.rokomaribajar.models.BannerResponse;
import com.dratenex.rokomaribajar.models.Category;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.models.ProductResponse;
import com.dratenex.rokomaribajar.models.WeekendDealProduct;
import com.dratenex.rokomaribajar.network.ApiService;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.dratenex.rokomaribajar.services.NotificationService;
import com.dratenex.rokomaribajar.utils.BadgeUtils;
import com.dratenex.rokomaribajar.utils.NetworkUtils;
import com.dratenex.rokomaribajar.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every network callback here runs on the main thread through Retrofit's enqueue, so the fields
 * below are read and written from one thread and need no locking.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Outer scroller that holds every section; its scroll position drives pagination and the Home
     * tab scrolls it back to the top.
     */
    private NestedScrollView mainScrollView;
    private ConstraintLayout headerLayout;
    private EditText searchBar;
    private TextView btnSearch;
    private FrameLayout btnCart;
    private TextView tvCartBadge;
    /**
     * Dropdown that holds search suggestions; it is hidden on an empty query, on submit, on a pick
     * and on any touch of the scroll view.
     */
    private CardView cardSuggestions;
    private RecyclerView rvSuggestions;

    // Bottom Navigation Views
    private LinearLayout bottomNavigation;
    /**
     * The five tabs map to indexes 0 to 4 in updateNavSelection in this order: orders, category,
     * home, chat, profile.
     */
    private LinearLayout navOrders, navCategory, navHome, navChat, navProfile;
    private ImageView ivNavOrders, ivNavCategory, ivNavHome, ivNavChat, ivNavProfile;
    private TextView tvNavOrders, tvNavCategory, tvNavHome, tvNavChat, tvNavProfile;

    // Banner
    private ViewPager2 viewPagerBanner;

    // Flash Sale
    private CardView cardFlashSale;
    private RecyclerView rvFlashSale;
    private TextView tvDay, tvHour, tvMinute, tvSecond;
    /**
     * At most one countdown runs at a time: startTimer cancels the previous one before it creates
     * a new one, and onDestroy cancels the last.
     */
    private CountDownTimer countDownTimer;
    /**
     * Raw ends_at string of the first flash sale item, kept so that onResume can restart the
     * countdown from the current clock.
     */
    private String flashSaleEndTime;

    // Category
    private LinearLayout categorySection;
    private RecyclerView rvCategories;
    private CategoryAdapter categoryAdapter;
    /**
     * The same list instance is handed to CategoryAdapter, so fetchCategories changes it in place
     * and then notifies the adapter instead of replacing it.
     */
    private List<Category> categoryList = new ArrayList<>();

    // Weekend Deals
    private LinearLayout weekendDealsSection;
    private RecyclerView rvWeekendDeals;
    private WeekendDealAdapter weekendDealAdapter;
    /**
     * Shared with WeekendDealAdapter in the same way as categoryList; it is only cleared and
     * refilled, never reassigned.
     */
    private List<WeekendDealProduct> weekendDealList = new ArrayList<>();

    private ShimmerFrameLayout shimmerContainer;
    private RecyclerView rvProducts;
    private ProductAdapter productAdapter;
    private ProgressBar progressBottom;

    private LinearLayout layoutNoInternet;
    private Button btnRetry;

    private ApiService apiService;
    private SessionManager sessionManager;
    /**
     * Shared with ProductAdapter and only appended to. Its emptiness marks that no page has loaded
     * yet, which decides whether checkInternetAndLoad fetches and whether onResume restarts the
     * shimmer. It is also searched for suggestions.
     */
    private List<ProductResponse.ProductData> allProductList = new ArrayList<>();
    /**
     * Active flash sale items, searched before allProductList when suggestions are built, so their
     * names come first.
     */
    private List<ProductResponse.ProductData> flashSaleListForSearch = new ArrayList<>();

    // Category title -> image URL, used as fallback in the category sheet
    private Map<String, String> categoryImageFallbacks = new HashMap<>();

    /**
     * Bound to the main looper because sliderRunnable changes the ViewPager2 page and must run on
     * the UI thread.
     */
    private Handler sliderHandler = new Handler(Looper.getMainLooper());

    /**
     * Page size for the product query. offset moves forward by this amount after each non-empty
     * page: 0, then 20, then 40.
     */
    private int LIMIT = 20;
    private int offset = 0;
    /**
     * True while a product page request is in flight, so the scroll listener cannot start a second
     * request for the same offset.
     */
    private boolean isLoading = false;
    /**
     * Set once a page comes back empty or shorter than LIMIT. After that, scrolling near the
     * bottom no longer requests more pages.
     */
    private boolean isLastPage = false;

    // GraphQL Queries
    private static final String PRODUCT_QUERY = "query GetProducts($limit: Int, $offset: Int) { " +
            "  products(limit: $limit, offset: $offset) { " +
            "    id " +
            "    product_name " +
            "    brand " +
            "    pricing { current_price original_price has_discount discount_amount } " +
            "    stock { is_free_delivery } " +
            "    flash_sale { is_active ends_at } " +
            "    rating { average } " +  // average rating
            "    media { main_image } " +
            "  } " +
            "}";

    // Flash sale query (no variables)
    private static final String FLASH_SALE_QUERY = "query GetFlashSaleProducts { " +
            "  products(limit: 20, offset: 0) { " +
            "    id " +
            "    product_name " +
            "    pricing { current_price original_price has_discount discount_amount } " +
            "    media { main_image } " +
            "    flash_sale { is_active ends_at } " +
            "  } " +
            "}";

    // Weekend Deals Query
    private static final String WEEKEND_DEALS_QUERY = "query GetWeekendDeals { " +
            "  weekendDeals { " +
            "    id " +
            "    product_name " +
            "    brand " +
            "    original_price " +
            "    display_price " +
            "    discount_amount " +
            "    discount_percentage " +
            "    has_discount " +
            "    rating " +
            "    image " +
            "    free_delivery " +
            "  } " +
            "}";

    // Banner Query
    private static final String BANNER_QUERY = "query GetBanners { " +
            "  banners { " +
            "    id " +
            "    filename " +
            "    image_url " +
            "    platform " +
            "  } " +
            "}";

    // Category Query
    private static final String CATEGORY_QUERY = "query GetCategories { " +
            "  categories { " +
            "    id " +
            "    title " +
            "    image " +
            "    link_url " +
            "    Categories { " +
            "      id " +
            "      name " +
            "    } " +
            "  } " +
            "}";

    // Categories derived from products that have category images (for the category sheet)
    private static final String CATEGORIES_WITH_IMAGES_QUERY = "query GetCategoriesWithImages { " +
            "  products(limit: 100, only_with_category_images: true) { " +
            "    id " +
            "    product_name " +
            "    category " +
            "    category_details { " +
            "      name " +
            "      logo " +
            "      banner " +
            "    } " +
            "  } " +
            "}";

    /**
     * Plain holder for one category in the bottom sheet; any of the three values may be null,
     * because they come straight from a product's category_details.
     */
    public static class CategoryWithImages {
        private String name;
        private String logo;
        private String banner;

        public CategoryWithImages(String name, String logo, String banner) {
            this.name = name;
            this.logo = logo;
            this.banner = banner;
        }

        public String getName() { return name; }
        public String getLogo() { return logo; }
        public String getBanner() { return banner; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: sessionManager and apiService must exist before the listeners that
        // use them can fire and before checkInternetAndLoad sends requests, and initViews must run
        // before the setup methods that dereference the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Setup Edge-to-Edge
        setupEdgeToEdge();

        sessionManager = new SessionManager(this);
        apiService = RetrofitClient.getClient(this);

        initViews();
        setupClickListeners();
        setupScrollListener();
        setupBottomNavigation();

        checkInternetAndLoad();

        // FCM Notification permission and topic subscription
        checkNotificationPermission();
        // Topic subscription runs asynchronously and its result is only logged, so a failure
        // leaves the home screen unaffected.
        subscribeToNotificationTopic();
        // Starts NotificationService with a plain startService call on every creation of this
        // activity.
        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Lets content draw behind the status and navigation bars and gives the bottom navigation
     * extra padding equal to the bottom inset.
     */
    private void setupEdgeToEdge() {
        // Make status bar transparent
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // For Android 11+ (API 30+)
        getWindow().setDecorFitsSystemWindows(false);

        // Dark status bar icons
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        // OR-ing keeps any visibility flags already set on the decor view and only adds the light
        // status bar flag.
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // For dark icons on light background
        getWindow().getDecorView().setSystemUiVisibility(flags);

        setupBottomNavigationInsets();
    }

    private void setupBottomNavigationInsets() {
        // The listener is installed before initViews runs, so bottomNavigation may still be null
        // on an early call. The null check skips that call, and later inset passes apply the
        // padding.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            Insets systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
            // Add bottom padding equal to navigation bar height
            if (bottomNavigation != null) {
                bottomNavigation.setPadding(
                        bottomNavigation.getPaddingLeft(),
                        bottomNavigation.getPaddingTop(),
                        bottomNavigation.getPaddingRight(),
                        systemBarInsets.bottom + 12  // fixed padding + system bottom inset
                );
            }
            // The insets are returned unconsumed, so child views can still receive them.
            return insets;
        });
    }

    private void checkNotificationPermission() {
        // Android 13+ এর জন্য
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Asked again on every onCreate while the permission is not granted; 101 is the
                // request code attached to this request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    private void subscribeToNotificationTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic("all_users")
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.d("FCM", "Subscribe failed");
                    } else {
                        Log.d("FCM", "Subscribed to notifications");
                    }
                });
    }

    private void initViews() {
        layoutNoInternet = findViewById(R.id.layoutNoInternet);
        btnRetry = findViewById(R.id.btnRetry);
        mainScrollView = findViewById(R.id.mainScrollView);
        headerLayout = findViewById(R.id.headerLayout);
        searchBar = findViewById(R.id.searchBar);
        btnSearch = findViewById(R.id.btnSearch);
        btnCart = findViewById(R.id.btnCart);
        tvCartBadge = findViewById(R.id.tvCartBadge);

        // cardSuggestions is assigned further down in initViews, but the lambda reads the field
        // only at click time, by which point it is set.
        btnSearch.setOnClickListener(v -> {
            String query = searchBar.getText().toString().trim();
            cardSuggestions.setVisibility(View.GONE);
            if (!query.isEmpty()) {
                openProductsActivity(query);
            }
            hideKeyboard();
        });

        btnCart.setOnClickListener(v -> {
            Log.d("MainActivity", "Cart button clicked");
            Intent intent = new Intent(this, CartActivity.class);
            // With CLEAR_TOP, an existing CartActivity in the task is brought back and any
            // activities above it are closed, instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        btnCart.setClickable(true);
        btnCart.setFocusable(true);
        // Raising the cart button to the top of its parent's child order lets it draw over, and
        // receive touches ahead of, overlapping siblings in the header.
        btnCart.bringToFront();

        cardSuggestions = findViewById(R.id.cardSuggestions);
        rvSuggestions = findViewById(R.id.rvSuggestions);
        rvSuggestions.setLayoutManager(new LinearLayoutManager(this));
        viewPagerBanner = findViewById(R.id.viewPagerBanner);

        // Flash Sale Init
        cardFlashSale = findViewById(R.id.cardFlashSale);
        rvFlashSale = findViewById(R.id.rvFlashSale);
        // Horizontal strip of flash sale cards; its adapter is attached only when data arrives in
        // setupFlashSaleUI.
        rvFlashSale.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        tvDay = findViewById(R.id.tvTimerDay);
        tvHour = findViewById(R.id.tvTimerHour);
        tvMinute = findViewById(R.id.tvTimerMinute);
        tvSecond = findViewById(R.id.tvTimerSecond);

        // Category Init
        categorySection = findViewById(R.id.categorySection);
        rvCategories = findViewById(R.id.rvCategories);
        rvCategories.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The adapter receives the field list itself, which is why fetchCategories must clear and
        // addAll instead of assigning a new list.
        categoryAdapter = new CategoryAdapter(this, categoryList);
        rvCategories.setAdapter(categoryAdapter);

        // Weekend Deals Init
        weekendDealsSection = findViewById(R.id.weekendDealsSection);
        rvWeekendDeals = findViewById(R.id.rvWeekendDeals);
        rvWeekendDeals.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        weekendDealAdapter = new WeekendDealAdapter(this, weekendDealList);
        rvWeekendDeals.setAdapter(weekendDealAdapter);

        shimmerContainer = findViewById(R.id.shimmerViewContainer);
        rvProducts = findViewById(R.id.rvProducts);
        progressBottom = findViewById(R.id.progressBarBottom);

        // The shimmer placeholder stays up and the product grid stays hidden until the first page
        // request ends, in success or failure, which calls stopShimmerEffect.
        shimmerContainer.startShimmer();
        shimmerContainer.setVisibility(View.VISIBLE);
        rvProducts.setVisibility(View.GONE);

        // Two product columns; the grid appears only once stopShimmerEffect makes it visible.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        rvProducts.setLayoutManager(layoutManager);
        productAdapter = new ProductAdapter(this, allProductList);
        rvProducts.setAdapter(productAdapter);
        // With nested scrolling off, the grid scrolls as part of the NestedScrollView instead of
        // on its own, which is why pagination listens to the outer view's scroll.
        rvProducts.setNestedScrollingEnabled(false);

        // Bottom Navigation Views
        bottomNavigation = findViewById(R.id.bottomNavigation);
        navOrders = findViewById(R.id.navOrders);
        navCategory = findViewById(R.id.navCategory);
        navHome = findViewById(R.id.navHome);
        navChat = findViewById(R.id.navChat);
        navProfile = findViewById(R.id.navProfile);

        ivNavOrders = findViewById(R.id.ivNavOrders);
        ivNavCategory = findViewById(R.id.ivNavCategory);
        ivNavHome = findViewById(R.id.ivNavHome);
        ivNavChat = findViewById(R.id.ivNavChat);
        ivNavProfile = findViewById(R.id.ivNavProfile);

        tvNavOrders = findViewById(R.id.tvNavOrders);
        tvNavCategory = findViewById(R.id.tvNavCategory);
        tvNavHome = findViewById(R.id.tvNavHome);
        tvNavChat = findViewById(R.id.tvNavChat);
        tvNavProfile = findViewById(R.id.tvNavProfile);
    }

    private void setupBottomNavigation() {
        // Set initial selection
        updateNavSelection(2);

        navOrders.setOnClickListener(v -> {
            // Orders needs a logged-in session; otherwise a toast explains and the login screen
            // opens instead.
            if (sessionManager.isLoggedIn()) {
                Intent intent = new Intent(this, OrdersActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(this, "Please Login to view orders", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, AuthActivity.class);
                startActivity(intent);
            }
        });

        navCategory.setOnClickListener(v -> {
            // Each tap sends a fresh request; the sheet opens only when that request returns at
            // least one named category.
            showCategoryBottomSheet();
        });

        navHome.setOnClickListener(v -> {
            // Return to top of scroll
            mainScrollView.smoothScrollTo(0, 0);
        });

        navChat.setOnClickListener(v -> {
            if (sessionManager.isLoggedIn()) {
                Intent intent = new Intent(this, MessageActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(this, "Please Login to access chat", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, AuthActivity.class);
                startActivity(intent);
            }
        });

        navProfile.setOnClickListener(v -> {
            Intent intent;
            if (sessionManager.isLoggedIn()) {
                intent = new Intent(this, ProfileActivity.class);
            } else {
                intent = new Intent(this, AuthActivity.class);
            }
            startActivity(intent);
        });
    }

    /**
     * Builds the category list from up to 100 products whose categories have images, because those
     * products carry logo and banner URLs. Names are deduplicated, and choosing a category opens
     * CategoryActivity with its name and image URLs as extras.
     */
    private void showCategoryBottomSheet() {
        // Categories come from products so their logo and banner are available
        GraphQLModels.Request request = new GraphQLModels.Request(
                CATEGORIES_WITH_IMAGES_QUERY,
                null
        );

        apiService.getProductsGraphQL(request).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    List<ProductResponse.ProductData> products = response.body().data.products;
                    if (products != null && !products.isEmpty()) {
                        // Collect unique categories from category_details
                        Map<String, CategoryWithImages> uniqueCategories = new HashMap<>();

                        for (ProductResponse.ProductData product : products) {
                            if (product.category_details != null && product.category_details.name != null) {
                                String categoryName = product.category_details.name.trim();

                                // The first product seen for a name decides its logo and banner.
                                // Because names are trimmed first, "Books " and "Books" become one
                                // entry that uses the earlier product's images.
                                if (!uniqueCategories.containsKey(categoryName)) {
                                    CategoryWithImages categoryWithImages = new CategoryWithImages(
                                            categoryName,
                                            product.category_details.logo,
                                            product.category_details.banner
                                    );
                                    uniqueCategories.put(categoryName, categoryWithImages);
                                }
                            }
                        }

                        // HashMap does not keep insertion order, so the sheet's category order is
                        // not the order of the server's products.
                        List<CategoryWithImages> sheetCategories = new ArrayList<>(uniqueCategories.values());

                        if (!sheetCategories.isEmpty()) {
                            // Passes the title-to-image map filled by fetchCategories. If that
                            // request has not finished yet, the map may still be empty.
                            CategoryBottomSheet.setFallbackImages(categoryImageFallbacks);
                            CategoryBottomSheet bottomSheet = new CategoryBottomSheet(sheetCategories, category -> {
                                Intent intent = new Intent(MainActivity.this, CategoryActivity.class);

                                // Nulls become empty strings, so CategoryActivity always receives
                                // all three extras as strings.
                                String categoryName = category.getName() != null ? category.getName() : "";
                                String logoUrl = category.getLogo() != null ? category.getLogo() : "";
                                String bannerUrl = category.getBanner() != null ? category.getBanner() : "";

                                Log.d("MainActivity", "Opening CategoryActivity with:");
                                Log.d("MainActivity", "  Name: " + categoryName);
                                Log.d("MainActivity", "  Logo: " + logoUrl);
                                Log.d("MainActivity", "  Banner: " + bannerUrl);

                                intent.putExtra("category_name", categoryName);
                                intent.putExtra("category_logo", logoUrl);
                                intent.putExtra("category_banner", bannerUrl);
                                startActivity(intent);
                            });
                            // After onSaveInstanceState a fragment can no longer be shown.
                            if (!getSupportFragmentManager().isStateSaved()) {
                                // The response can arrive after the activity has saved its state;
                                // showing a fragment then would throw, so the sheet is silently
                                // not shown.
                                bottomSheet.show(getSupportFragmentManager(), "CategoryBottomSheet");
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "No categories found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "No categories found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Failed to load categories", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                Toast.makeText(MainActivity.this, "Failed to load categories: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resets all five tabs to a transparent background and white tint, then highlights one. An
     * index outside 0 to 4 matches no case and leaves every tab unselected.
     */
    private void updateNavSelection(int selectedIndex) {
        // Reset all
        navOrders.setBackgroundResource(android.R.color.transparent);
        navCategory.setBackgroundResource(android.R.color.transparent);
        navHome.setBackgroundResource(android.R.color.transparent);
        navChat.setBackgroundResource(android.R.color.transparent);
        navProfile.setBackgroundResource(android.R.color.transparent);

        ivNavOrders.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        ivNavCategory.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        ivNavHome.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        ivNavChat.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        ivNavProfile.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        tvNavOrders.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        tvNavCategory.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        tvNavHome.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        tvNavChat.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        tvNavProfile.setTextColor(ContextCompat.getColor(this, android.R.color.white));

        // Red used for both the icon tint and the label of the selected tab.
        int selectedColor = Color.parseColor("#F44336");
        switch (selectedIndex) {
            case 0:
                navOrders.setBackgroundResource(R.drawable.bg_nav_item_selected);
                ivNavOrders.setColorFilter(selectedColor);
                tvNavOrders.setTextColor(selectedColor);
                break;
            case 1:
                navCategory.setBackgroundResource(R.drawable.bg_nav_item_selected);
                ivNavCategory.setColorFilter(selectedColor);
                tvNavCategory.setTextColor(selectedColor);
                break;
            case 2:
                navHome.setBackgroundResource(R.drawable.bg_nav_item_selected);
                ivNavHome.setColorFilter(selectedColor);
                tvNavHome.setTextColor(selectedColor);
                break;
            case 3:
                navChat.setBackgroundResource(R.drawable.bg_nav_item_selected);
                ivNavChat.setColorFilter(selectedColor);
                tvNavChat.setTextColor(selectedColor);
                break;
            case 4:
                navProfile.setBackgroundResource(R.drawable.bg_nav_item_selected);
                ivNavProfile.setColorFilter(selectedColor);
                tvNavProfile.setTextColor(selectedColor);
                break;
        }
    }

    /**
     * Runs at start and again from the retry button. With a connection it hides the offline layout
     * and, only if no products have loaded yet, starts all five section requests. Without one it
     * shows the offline layout and stops the shimmer.
     */
    private void checkInternetAndLoad() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            layoutNoInternet.setVisibility(View.GONE);
            // Once a product page has loaded, a later retry fetches nothing again, so sections
            // already on screen are not duplicated.
            if (allProductList.isEmpty()) {
                fetchBanners();
                fetchCategories();
                fetchFlashSaleProducts();
                fetchWeekendDeals();
                loadMoreProducts();
            }
        } else {
            layoutNoInternet.setVisibility(View.VISIBLE);
            if (shimmerContainer.isShimmerStarted()) shimmerContainer.stopShimmer();
            Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }

        // Installed on every call; each call replaces the previous listener, so only one is ever
        // attached.
        btnRetry.setOnClickListener(v -> checkInternetAndLoad());
    }

    private void setupScrollListener() {
        if (mainScrollView != null) {
            // Requests the next page when the visible bottom is within 500 px of the content's
            // end. Example: content 5000 px tall, viewport 2000 px, scrollY 2600 gives diff 400,
            // which is under 500, so a page loads.
            mainScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                View view = v.getChildAt(0);
                int diff = (view.getMeasuredHeight() - v.getMeasuredHeight()) - scrollY;
                // isLoading blocks repeat requests while the view keeps scrolling, and isLastPage
                // stops requests once the server has run out of products.
                if (diff < 500 && !isLoading && !isLastPage) {
                    if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
                        loadMoreProducts();
                    }
                }
            });
        }
    }

    /**
     * Fetches the first 20 products and keeps only those whose flash_sale is active. ends_at is
     * not compared with the clock here; startTimer handles an end time already in the past.
     */
    private void fetchFlashSaleProducts() {
        GraphQLModels.Request request = new GraphQLModels.Request(FLASH_SALE_QUERY, null);

        apiService.getProductsGraphQL(request).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                Log.d("FlashSale", "API Response: isSuccessful=" + response.isSuccessful() + ", code=" + response.code());

                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    List<ProductResponse.ProductData> allProducts = response.body().data.products;
                    Log.d("FlashSale", "Total products fetched from API (before filtering): " + (allProducts != null ? allProducts.size() : 0));

                    List<ProductResponse.ProductData> flashSaleItems = new ArrayList<>();

                    if (allProducts != null) {
                        for (ProductResponse.ProductData product : allProducts) {
                            Log.d("FlashSale", "Product: " + product.product_name +
                                    ", flash_sale: " + (product.flash_sale != null ? "exists" : "null") +
                                    ", is_active: " + (product.flash_sale != null ? product.flash_sale.is_active : "N/A") +
                                    ", ends_at: " + (product.flash_sale != null ? product.flash_sale.ends_at : "N/A"));

                            if (product.flash_sale != null && product.flash_sale.is_active) {
                                flashSaleItems.add(product);
                                Log.d("FlashSale", "Added to flash sale: " + product.product_name);
                            }
                        }
                    }

                    Log.d("FlashSale", "Flash sale items count (after filtering): " + flashSaleItems.size());

                    if (!flashSaleItems.isEmpty()) {
                        // Replaced only when there are active items, so the suggestion source is
                        // never emptied by a later empty result.
                        flashSaleListForSearch.clear();
                        flashSaleListForSearch.addAll(flashSaleItems);
                        setupFlashSaleUI(flashSaleItems);
                    } else {
                        // Empty result, failed response and network failure all end in the same
                        // state: the flash sale card is hidden.
                        cardFlashSale.setVisibility(View.GONE);
                        Log.d("FlashSale", "No flash sale items, hiding section");
                    }
                } else {
                    cardFlashSale.setVisibility(View.GONE);
                    Log.d("FlashSale", "API Response not successful or data is null. Hiding section. Response body null: " + (response.body() == null));
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                cardFlashSale.setVisibility(View.GONE);
                Log.e("FlashSale", "API call failed: " + t.getMessage());
            }
        });
    }

    /**
     * Shows the card with a new adapter on each call and starts the countdown from the first
     * item's ends_at only; items with other end times do not affect the timer.
     */
    private void setupFlashSaleUI(List<ProductResponse.ProductData> items) {
        cardFlashSale.setVisibility(View.VISIBLE);
        FlashSaleAdapter flashSaleAdapter = new FlashSaleAdapter(this, items);
        rvFlashSale.setAdapter(flashSaleAdapter);

        if (!items.isEmpty() && items.get(0).flash_sale != null) {
            String endsAt = items.get(0).flash_sale.ends_at;
            if (endsAt != null) {
                // Stored before the timer starts, so onResume can restart it even if this first
                // start finds the sale already over.
                flashSaleEndTime = endsAt;
                startTimer(endsAt);
            }
        }
    }

    // ================= CATEGORY FETCHING =================
    private void fetchCategories() {
        // Fills the horizontal category strip and also the title-to-image map that the category
        // bottom sheet uses as a fallback.
        GraphQLModels.Request request = new GraphQLModels.Request(CATEGORY_QUERY, null);

        apiService.getCategoriesGraphQL(request).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    List<Category> categories = response.body().data.categories;
                    if (categories != null && !categories.isEmpty()) {
                        categorySection.setVisibility(View.VISIBLE);
                        categoryList.clear();
                        categoryList.addAll(categories);
                        categoryAdapter.notifyDataSetChanged();

                        // Store fallback images for category name -> imageUrl
                        categoryImageFallbacks.clear();
                        for (Category category : categories) {
                            if (category.getTitle() != null && category.getImage() != null && !category.getImage().isEmpty()) {
                                // The key is the trimmed title, matching the trimmed names used as
                                // keys in showCategoryBottomSheet; entries without an image URL
                                // are skipped.
                                categoryImageFallbacks.put(category.getTitle().trim(), category.getImage());
                                Log.d("MainActivity", "Stored fallback image for: " + category.getTitle() + " -> " + category.getImage());
                            }
                        }
                    } else {
                        categorySection.setVisibility(View.GONE);
                    }
                } else {
                    categorySection.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                categorySection.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the weekend deals strip, or hides it when the list is missing or empty or the call
     * fails.
     */
    private void fetchWeekendDeals() {
        GraphQLModels.Request request = new GraphQLModels.Request(WEEKEND_DEALS_QUERY, null);

        apiService.getWeekendDealsGraphQL(request).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    List<WeekendDealProduct> deals = response.body().data.weekendDeals;
                    if (deals != null && !deals.isEmpty()) {
                        weekendDealsSection.setVisibility(View.VISIBLE);
                        weekendDealList.clear();
                        weekendDealList.addAll(deals);
                        weekendDealAdapter.notifyDataSetChanged();
                    } else {
                        weekendDealsSection.setVisibility(View.GONE);
                    }
                } else {
                    weekendDealsSection.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                weekendDealsSection.setVisibility(View.GONE);
            }
        });
    }

    // ================= PRODUCT PAGINATION =================
    private void loadMoreProducts() {
        // Marked before the request is sent, so a scroll event during the call cannot start a
        // second request for the same offset.
        isLoading = true;
        // The bottom spinner appears only for later pages; the first page is covered by the
        // shimmer instead.
        if (offset > 0 && progressBottom != null) {
            progressBottom.setVisibility(View.VISIBLE);
        }

        // Only this query takes variables; the current offset is captured at send time.
        Map<String, Object> variables = new HashMap<>();
        variables.put("limit", LIMIT);
        variables.put("offset", offset);

        GraphQLModels.Request request = new GraphQLModels.Request(PRODUCT_QUERY, variables);

        apiService.getProductsGraphQL(request).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                // Cleared in both callbacks so pagination can resume after a failure.
                isLoading = false;
                if (progressBottom != null) progressBottom.setVisibility(View.GONE);
                // offset is still 0 until the first page succeeds, so the shimmer is removed after
                // the first attempt whatever its result. This keeps the placeholder from staying
                // up forever.
                if (offset == 0) stopShimmerEffect();

                // A non-successful HTTP response changes neither offset nor isLastPage, so the
                // next scroll near the bottom retries the same page.
                if (response.isSuccessful() && response.body() != null) {
                    GraphQLModels.Data data = response.body().data;
                    if (data != null && data.products != null && !data.products.isEmpty()) {
                        List<ProductResponse.ProductData> products = data.products;
                        int previousSize = allProductList.size();
                        allProductList.addAll(products);
                        // Only the new range is announced, so the existing cards are not rebound.
                        productAdapter.notifyItemRangeInserted(previousSize, products.size());
                        // Advanced by LIMIT rather than by the number of items returned; the
                        // short-page check below ends paging before that difference could skip
                        // anything.
                        offset += LIMIT;
                        // Example: a page of 13 with LIMIT 20 adds 13 cards, moves offset to its
                        // next value and marks the last page.
                        if (products.size() < LIMIT) {
                            isLastPage = true;
                        }
                    } else {
                        // An empty or missing product list also ends pagination.
                        isLastPage = true;
                    }
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                isLoading = false;
                if (progressBottom != null) progressBottom.setVisibility(View.GONE);
                if (offset == 0) stopShimmerEffect();
            }
        });
    }

    /**
     * Swaps the placeholder for the real grid; stopShimmer is called only when the shimmer is
     * running.
     */
    private void stopShimmerEffect() {
        if (shimmerContainer.isShimmerStarted()) {
            shimmerContainer.stopShimmer();
        }
        shimmerContainer.setVisibility(View.GONE);
        rvProducts.setVisibility(View.VISIBLE);
    }

    private void setupClickListeners() {
        // Every keystroke rebuilds the suggestion list from the trimmed, lower-cased text; an
        // empty query just hides the dropdown.
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().trim().toLowerCase();
                if (query.isEmpty()) {
                    cardSuggestions.setVisibility(View.GONE);
                } else {
                    filterSuggestions(query);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Only the keyboard's Search action is handled and consumed; other editor actions return
        // false and keep their default behaviour.
        searchBar.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String query = searchBar.getText().toString().trim();
                cardSuggestions.setVisibility(View.GONE);
                if (!query.isEmpty()) {
                    openProductsActivity(query);
                }
                return true;
            }
            return false;
        });

        // Any touch on the scroll view dismisses the suggestions. It returns false, so the scroll
        // view still scrolls on the same gesture.
        mainScrollView.setOnTouchListener((v, event) -> {
            if (cardSuggestions.getVisibility() == View.VISIBLE) {
                cardSuggestions.setVisibility(View.GONE);
                hideKeyboard();
            }
            return false;
        });
    }

    /**
     * Collects up to six distinct product names that contain the lower-cased query, with flash
     * sale names first and then loaded products. Example: query "tea" with flash item "Green Tea"
     * and loaded "Tea Pot" and "Green Tea" yields two suggestions.
     */
    private void filterSuggestions(String query) {
        List<String> suggestions = new ArrayList<>();
        if (flashSaleListForSearch != null && !flashSaleListForSearch.isEmpty()) {
            for (ProductResponse.ProductData product : flashSaleListForSearch) {
                if (product.product_name != null && product.product_name.toLowerCase().contains(query)) {
                    // Duplicates are compared on the original names, so "Green Tea" and "green
                    // tea" both appear even though both match the same query.
                    if (!suggestions.contains(product.product_name)) {
                        suggestions.add(product.product_name);
                    }
                    // The check sits inside the match branch, so the loop stops as soon as the
                    // sixth name is added.
                    if (suggestions.size() >= 6) break;
                }
            }
        }
        // The second source is scanned only when the first left room below six.
        if (suggestions.size() < 6 && allProductList != null && !allProductList.isEmpty()) {
            for (ProductResponse.ProductData product : allProductList) {
                if (product.product_name != null && product.product_name.toLowerCase().contains(query)) {
                    if (!suggestions.contains(product.product_name)) {
                        suggestions.add(product.product_name);
                    }
                    if (suggestions.size() >= 6) break;
                }
            }
        }
        if (!suggestions.isEmpty()) {
            cardSuggestions.setVisibility(View.VISIBLE);
            cardSuggestions.bringToFront();
            // A new adapter is built on every keystroke, with a click handler that fills the
            // search bar with the picked name and opens the product search for it.
            SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(this, suggestions, suggestion -> {
                // setText fires the TextWatcher, which runs filterSuggestions again and can show
                // the card. Hiding it on the line after setText keeps the card closed.
                searchBar.setText(suggestion);
                searchBar.setSelection(suggestion.length());
                cardSuggestions.setVisibility(View.GONE);
                openProductsActivity(suggestion);
                hideKeyboard();
            });
            rvSuggestions.setAdapter(adapter);
        } else {
            cardSuggestions.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when no view holds focus, since there is then no window token to pass to the
     * input manager.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            searchBar.clearFocus();
        }
    }

    /**
     * Opens the product list with the raw query as the "query" extra; the dropdown is hidden again
     * so it is not showing when the user comes back.
     */
    private void openProductsActivity(String query) {
        Intent intent = new Intent(this, ProductsActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
        cardSuggestions.setVisibility(View.GONE);
    }

    /**
     * Checks connectivity again on its own and keeps only banners whose platform is "android", in
     * any letter case.
     */
    private void fetchBanners() {
        if (!NetworkUtils.isNetworkAvailable(this)) return;

        GraphQLModels.Request request = new GraphQLModels.Request(BANNER_QUERY, null);

        apiService.getBannersGraphQL(request).enqueue(new Callback<BannerResponse>() {
            @Override
            public void onResponse(Call<BannerResponse> call, Response<BannerResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    List<BannerResponse.BannerData> allBanners = response.body().data.banners;
                    List<BannerResponse.BannerData> androidBanners = new ArrayList<>();
                    if (allBanners != null) {
                        for (BannerResponse.BannerData banner : allBanners) {
                            // Calling equalsIgnoreCase on the literal means a banner with a null
                            // platform is just skipped instead of throwing.
                            if ("android".equalsIgnoreCase(banner.platform)) {
                                androidBanners.add(banner);
                            }
                        }
                    }
                    // With no Android banners, no adapter is set on the pager, so onResume never
                    // starts the auto-advance.
                    if (!androidBanners.isEmpty()) {
                        setupBannerSlider(androidBanners);
                    }
                }
            }

            @Override
            public void onFailure(Call<BannerResponse> call, Throwable t) {
                Log.e("Banner", "Failed to fetch banners: " + t.getMessage());
            }
        });
    }

    /**
     * Sets up a peeking pager that shrinks the off-center pages a little, and restarts the 3
     * second auto-advance each time a page is selected.
     */
    private void setupBannerSlider(List<BannerResponse.BannerData> bannerList) {
        BannerAdapter adapter = new BannerAdapter(this, bannerList);
        viewPagerBanner.setAdapter(adapter);
        viewPagerBanner.setClipToPadding(false);
        viewPagerBanner.setClipChildren(false);
        // Keeps three pages on each side built, so neighbouring banners can be drawn inside the
        // padding that clipping no longer hides.
        viewPagerBanner.setOffscreenPageLimit(3);
        // ViewPager2's first child is its internal RecyclerView; turning off its overscroll
        // removes the edge glow at the first and last banner.
        viewPagerBanner.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(0));
        compositePageTransformer.addTransformer((page, position) -> {
            // r is 1 for the centered page and 0 one page away. Vertical scale therefore runs from
            // 1.0 at the center to 0.95 for neighbours; a page halfway off scales to 0.975.
            float r = 1 - Math.abs(position);
            page.setScaleY(0.95f + r * 0.05f);
        });
        viewPagerBanner.setPageTransformer(compositePageTransformer);
        viewPagerBanner.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Removing the pending post first means a manual swipe restarts the full 3 seconds
                // instead of advancing early.
                sliderHandler.removeCallbacks(sliderRunnable);
                sliderHandler.postDelayed(sliderRunnable, 3000);
            }
        });
    }

    /**
     * Moves to the next banner and wraps at the end, then schedules itself again in 3 seconds.
     * Example: with 5 banners, position 4 goes to (4 + 1) % 5 = 0.
     */
    private Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            if (viewPagerBanner.getAdapter() != null) {
                int currentPosition = viewPagerBanner.getCurrentItem();
                int totalItems = viewPagerBanner.getAdapter().getItemCount();
                if (totalItems > 0) {
                    int nextPosition = (currentPosition + 1) % totalItems;
                    viewPagerBanner.setCurrentItem(nextPosition);
                }
            }
            // Reposts even when the pager has no adapter, so the loop keeps running until onPause
            // removes it.
            sliderHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Parses the end time with the first pattern that matches, turns it into milliseconds left
     * from now, and counts down once per second into four two-digit fields. An empty, unreadable
     * or past end time just shows zeros.
     */
    private void startTimer(String endDateStr) {
        Log.d("FlashSaleTimer", "Starting timer with endDateStr: " + endDateStr);
        if (endDateStr == null || endDateStr.isEmpty()) {
            Log.e("FlashSaleTimer", "End date is null or empty");
            showTimerEnded();
            return;
        }
        // The order of these patterns matters. DateFormat.parse(String) accepts a match on a
        // leading part of the text and ignores whatever follows, so the date-only pattern must
        // stay last or it would match every full timestamp and drop its time of day, and the
        // zoned pattern must come before the plain 'T' one. X reads a trailing Z as UTC.
        SimpleDateFormat[] formats = {
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.getDefault()),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()),
                new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        };
        Date endDate = null;
        boolean isDateOnlyFormat = false;
        for (SimpleDateFormat formatter : formats) {
            try {
                endDate = formatter.parse(endDateStr);
                if (endDate != null) {
                    Log.d("FlashSaleTimer", "Successfully parsed date with format: " + formatter.toPattern());
                    // Only a match of the date-only pattern is marked, so that time can be pushed
                    // to the end of that day below.
                    isDateOnlyFormat = formatter.toPattern().equals("yyyy-MM-dd");
                    break;
                }
            } catch (ParseException e) {
                // Continue to next format
            }
        }
        if (endDate == null) {
            Log.e("FlashSaleTimer", "Failed to parse date: " + endDateStr);
            showTimerEnded();
            return;
        }
        long endTime = endDate.getTime();
        if (isDateOnlyFormat) {
            // 86399000 ms is 23 h 59 m 59 s, so a bare date such as 2-digit day D counts down to
            // 23:59:59 of day D in the parsing time zone instead of its midnight.
            endTime += 86399000L;
            Log.d("FlashSaleTimer", "Date-only format detected, adjusted to end of day");
        }
        long currentTime = System.currentTimeMillis();
        // Uses the wall clock, so each restart from onResume counts the time spent paused.
        long timeLeft = endTime - currentTime;
        Log.d("FlashSaleTimer", "endTime: " + endTime + ", currentTime: " + currentTime + ", timeLeft: " + timeLeft + " ms");
        if (timeLeft <= 0) {
            Log.d("FlashSaleTimer", "Time left is not positive (" + timeLeft + " ms). Flash sale expired.");
            showTimerEnded();
            return;
        }
        // Cancelling first stops an older timer from writing its stale ticks into the same text
        // views.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 93784000 ms left is 93784 s, which splits into 1 day, 2 hours, 3
                // minutes and 4 seconds, shown as 01 02 03 04.
                long totalSeconds = millisUntilFinished / 1000;
                long days = totalSeconds / (24 * 3600);
                long hours = (totalSeconds % (24 * 3600)) / 3600;
                long minutes = (totalSeconds % 3600) / 60;
                long seconds = totalSeconds % 60;
                // Locale.US keeps the digits ASCII whatever the device language; %02d pads to two
                // digits but shows a count of 100 days or more in full.
                tvDay.setText(String.format(Locale.US, "%02d", days));
                tvHour.setText(String.format(Locale.US, "%02d", hours));
                tvMinute.setText(String.format(Locale.US, "%02d", minutes));
                tvSecond.setText(String.format(Locale.US, "%02d", seconds));
            }
            @Override
            public void onFinish() {
                Log.d("FlashSaleTimer", "Timer finished. Hiding flash sale card.");
                showTimerEnded();
            }
        }.start();
    }

    /**
     * Sets all four fields to "00"; it is used for a missing, unreadable or past end time and when
     * the countdown finishes.
     */
    private void showTimerEnded() {
        tvDay.setText("00");
        tvHour.setText("00");
        tvMinute.setText("00");
        tvSecond.setText("00");
    }

    @Override
    protected void onPause() {
        if (shimmerContainer != null) {
            shimmerContainer.stopShimmer();
        }
        super.onPause();
        // Removes any pending auto-advance, so no page change runs while the activity is in the
        // background.
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    @Override
    protected void onResume() {
        // Restarts what onPause stopped, and refreshes the state that other screens may have
        // changed.
        super.onResume();
        // The shimmer comes back only while no product page has loaded.
        if (shimmerContainer != null && allProductList.isEmpty()) {
            shimmerContainer.startShimmer();
        }
        if (viewPagerBanner != null && viewPagerBanner.getAdapter() != null) {
            sliderHandler.postDelayed(sliderRunnable, 3000);
        }
        // Restarted only while the card is visible, and recomputed from the stored end time so the
        // display matches the clock.
        if (flashSaleEndTime != null && cardFlashSale.getVisibility() == View.VISIBLE) {
            startTimer(flashSaleEndTime);
        }
        if (tvCartBadge != null) {
            // The cart may have changed on another screen, so the badge count is read again on
            // each return.
            BadgeUtils.refreshCartBadge(this, tvCartBadge);
        }
        // Other tabs open separate screens, so on return the Home tab is highlighted again.
        updateNavSelection(2);
        sessionManager.refreshSession();
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so its ticks stop updating views of a destroyed activity.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
