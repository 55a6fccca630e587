/*
 * Shows one category's products in a two-column grid, paged from a GraphQL products query, under a
 * header image for that category. onCreate reads the category name, logo and banner from the
 * Intent, binds the views, starts the shimmer placeholder and requests the first page through
 * loadMoreProducts if the network is up. Later pages are requested by the scroll listener when the
 * NestedScrollView reaches its bottom. The fields offset, isLoading and isLastPage are the shared
 * paging state that keeps these requests one at a time and ends them after a short page. The
 * header image tries the banner, then the logo, and otherwise falls back to matching the category
 * title in a separate categories query.
 */
package com.dratenex.rokomaribajar;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.dratenex.rokomaribajar.adapters.ProductAdapter;
import com.dratenex.rokomaribajar.models.Category;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.models.ProductResponse;
import com.dratenex.rokomaribajar.network.ApiService;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.dratenex.rokomaribajar.utils.NetworkUtils;
import com.dratenex.rokomaribajar.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryActivity extends AppCompatActivity {

    /**
     * Fetches one page of products filtered by category; loadMoreProducts fills its three
     * variables.
     */
    private static final String CATEGORY_PRODUCTS_QUERY = "query GetProductsByCategory($limit: Int, $offset: Int, $category: String) { " +
            "  products(limit: $limit, offset: $offset, category: $category) { " +
            "    id " +
            "    product_name " +
            "    brand " +
            "    pricing { current_price original_price has_discount discount_amount } " +
            "    stock { is_free_delivery } " +
            "    flash_sale { is_active ends_at } " +
            "    rating { average } " +
            "    media { main_image } " +
            "    category_details { name logo banner } " +
            "  } " +
            "}";

    private ApiService apiService;
    private SessionManager sessionManager;

    // Views
    private ImageView ivBack, ivCategoryBanner;
    private TextView tvCategoryTitle;
    private RecyclerView rvProducts;
    private ShimmerFrameLayout shimmerContainer;
    private ProgressBar progressBottom;
    private NestedScrollView scrollView;
    private LinearLayout layoutNoInternet;

    // Data
    private List<ProductResponse.ProductData> productList = new ArrayList<>();
    private ProductAdapter productAdapter;

    /**
     * Page size, and also the last-page threshold: a page with fewer rows than this ends paging.
     */
    private int LIMIT = 20;
    /**
     * Count of products already requested. It advances by LIMIT only after a non-empty page
     * arrives, so a failed request is retried at the same offset.
     */
    private int offset = 0;
    /**
     * Stays set for the life of one request so repeated bottom-scroll events do not start
     * overlapping page loads.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;

    // Category info from Intent
    private String categoryName;
    private String categoryLogo;
    private String categoryBanner;
    /**
     * Held so onDestroy can cancel the fallback lookup.
     */
    private Call<GraphQLModels.Response> categoryImageCall;
    /**
     * Fallback source for the header image: it lists all categories with their title and image and
     * is sent without variables.
     */
    private static final String OLD_CATEGORY_QUERY = "query GetCategories { " +
            "  categories { " +
            "    id " +
            "    title " +
            "    image " +
            "  } " +
            "}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // Get data from Intent
        categoryName = getIntent().getStringExtra("category_name");
        categoryLogo = getIntent().getStringExtra("category_logo");
        categoryBanner = getIntent().getStringExtra("category_banner");

        Log.d("CategoryActivity", "Received from Intent:");
        Log.d("CategoryActivity", "  Name: " + (categoryName != null ? categoryName : "null"));
        Log.d("CategoryActivity", "  Logo: " + (categoryLogo != null ? categoryLogo : "null"));
        Log.d("CategoryActivity", "  Banner: " + (categoryBanner != null ? categoryBanner : "null"));

        // Initialize
        apiService = RetrofitClient.getClient(this);
        sessionManager = new SessionManager(this);

        initViews();
        setupClickListeners();
        setupScrollListener();
        // Order matters: the views, the adapter and the scroll listener must exist before the
        // first page request can fill the grid.
        checkInternetAndLoad();
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        ivCategoryBanner = findViewById(R.id.ivCategoryBanner);
        tvCategoryTitle = findViewById(R.id.tvCategoryTitle);
        rvProducts = findViewById(R.id.rvProducts);
        shimmerContainer = findViewById(R.id.shimmerViewContainer);
        progressBottom = findViewById(R.id.progressBarBottom);
        scrollView = findViewById(R.id.scrollView);
        layoutNoInternet = findViewById(R.id.layoutNoInternet); // Find Layout

        // Set category name
        if (categoryName != null) {
            tvCategoryTitle.setText(categoryName);
        }

        // Load category image using banner or logo
        loadCategoryImage(categoryBanner, categoryLogo);

        // RecyclerView Setup
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        rvProducts.setLayoutManager(layoutManager);
        productAdapter = new ProductAdapter(this, productList);
        rvProducts.setAdapter(productAdapter);

        // Start shimmer effect
        shimmerContainer.startShimmer();
    }

    private void setupClickListeners() {
        ivBack.setOnClickListener(v -> finish());
    }

    private void setupScrollListener() {
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True only when the view is scrolled exactly to the bottom, since the child's height
            // minus the viewport height is the largest scrollY. For example, 3000 px of content in
            // a 1200 px view fires at scrollY 1800.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                // Checks the network here as well, so scrolling while offline sends no request.
                if (!isLoading && !isLastPage && NetworkUtils.isNetworkAvailable(this)) {
                    loadMoreProducts();
                }
            }
        });
    }

    private void checkInternetAndLoad() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            layoutNoInternet.setVisibility(View.GONE);
            // Loads only while nothing is shown, so the first page is not appended twice.
            if (productList.isEmpty()) {
                loadMoreProducts();
            }
        } else {
            // Offline at start: the shimmer is stopped but the grid stays hidden behind the
            // no-internet layout.
            layoutNoInternet.setVisibility(View.VISIBLE);
            shimmerContainer.stopShimmer();
            Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadMoreProducts() {
        isLoading = true;
        // The bottom spinner is shown only for later pages; the first page uses the shimmer
        // instead.
        if (offset > 0) progressBottom.setVisibility(View.VISIBLE);

        Map<String, Object> vars = new HashMap<>();
        vars.put("limit", LIMIT);
        vars.put("offset", offset);
        vars.put("category", categoryName);

        GraphQLModels.Request request = new GraphQLModels.Request(CATEGORY_PRODUCTS_QUERY, vars);

        apiService.getProductsGraphQL(request).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                isLoading = false;
                progressBottom.setVisibility(View.GONE);
                // offset stays 0 until a page succeeds, so this swaps the shimmer for the grid on
                // the first reply. Repeating it after a failed first page does no harm because
                // stopShimmerEffect handles an already stopped shimmer.
                if (offset == 0) stopShimmerEffect();

                // An HTTP error or a missing body leaves offset and isLastPage unchanged, so the
                // next bottom scroll requests the same page again.
                if (response.isSuccessful() && response.body() != null) {
                    GraphQLModels.Data data = response.body().data;
                    if (data != null && data.products != null && !data.products.isEmpty()) {
                        List<ProductResponse.ProductData> newProducts = data.products;

                        int start = productList.size();
                        productList.addAll(newProducts);
                        // Inserts only the new range so existing cards are not rebound. For
                        // example, with 20 shown and a page of 7, rows 20 to 26 are inserted,
                        // offset moves from 20 to 40, and isLastPage becomes true because 7 is
                        // below 20.
                        productAdapter.notifyItemRangeInserted(start, newProducts.size());

                        offset += LIMIT;
                        if (newProducts.size() < LIMIT) isLastPage = true;
                    } else {
                        // A null or empty product list means nothing exists past this offset.
                        isLastPage = true;
                    }
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                // Clears the flag so a later bottom scroll can retry; offset is not advanced.
                isLoading = false;
                progressBottom.setVisibility(View.GONE);
                if (offset == 0) stopShimmerEffect();
                Log.e("CategoryActivity", "Failed to load products: " + t.getMessage());
            }
        });
    }

    private void stopShimmerEffect() {
        // The grid is shown even when the shimmer was already stopped, as it is after an offline
        // start.
        if (shimmerContainer.isShimmerStarted()) {
            shimmerContainer.stopShimmer();
        }
        shimmerContainer.setVisibility(View.GONE);
        rvProducts.setVisibility(View.VISIBLE);
    }

    private void loadCategoryImage(String bannerUrl, String logoUrl) {
        // The banner is used when it is non-empty. Otherwise the logo is taken even if it is null
        // or empty, and the next check sends that case to the fallback.
        String imageUrl = (bannerUrl != null && !bannerUrl.isEmpty()) ? bannerUrl : logoUrl;

        if (imageUrl != null && !imageUrl.isEmpty()) {
            Log.d("CategoryActivity", "Loading category image: " + imageUrl);
            Glide.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            Log.e("CategoryActivity", "Failed to load category image: " + imageUrl);
                            // Try fetching from old API as fallback
                            fetchCategoryImageFromOldApi();
                            // Returning false lets Glide apply the error drawable itself instead
                            // of treating the failure as handled.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            Log.d("CategoryActivity", "Successfully loaded category image: " + imageUrl);
                            // Returning false lets Glide put the loaded image into the ImageView.
                            return false;
                        }
                    })
                    .into(ivCategoryBanner);
        } else {
            Log.w("CategoryActivity", "Both banner and logo URLs are null or empty, trying old API");
            fetchCategoryImageFromOldApi();
        }
    }

    private void fetchCategoryImageFromOldApi() {
        // With no name there is nothing to match against category titles, so the placeholder is
        // set directly.
        if (categoryName == null || categoryName.isEmpty()) {
            ivCategoryBanner.setImageResource(R.drawable.ic_placeholder);
            return;
        }

        Log.d("CategoryActivity", "Fetching category image from old API for: " + categoryName);

        GraphQLModels.Request request = new GraphQLModels.Request(OLD_CATEGORY_QUERY, null);

        categoryImageCall = apiService.getCategoriesGraphQL(request);
        categoryImageCall.enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    List<Category> categories = response.body().data.categories;
                    if (categories != null) {
                        for (Category category : categories) {
                            // Titles are compared ignoring case, and the first match with a
                            // non-empty image is used. A match without an image lets the loop keep
                            // searching.
                            if (category.getTitle() != null && category.getTitle().equalsIgnoreCase(categoryName)) {
                                String oldImageUrl = category.getImage();
                                if (oldImageUrl != null && !oldImageUrl.isEmpty()) {
                                    Log.d("CategoryActivity", "Found fallback image from old API: " + oldImageUrl);
                                    Glide.with(CategoryActivity.this)
                                            .load(oldImageUrl)
                                            .placeholder(R.drawable.ic_placeholder)
                                            .error(R.drawable.ic_placeholder)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(ivCategoryBanner);
                                    // Returning here skips the placeholder below, which covers
                                    // every no-match and failed-reply path.
                                    return;
                                }
                            }
                        }
                    }
                }
                Log.w("CategoryActivity", "No fallback image found in old API");
                ivCategoryBanner.setImageResource(R.drawable.ic_placeholder);
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                Log.e("CategoryActivity", "Failed to fetch from old API: " + t.getMessage());
                ivCategoryBanner.setImageResource(R.drawable.ic_placeholder);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A lookup still pending would otherwise start a Glide load for this destroyed screen.
        if (categoryImageCall != null) categoryImageCall.cancel();
        super.onDestroy();
    }
}
