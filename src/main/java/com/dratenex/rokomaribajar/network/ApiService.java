/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Each method maps to a path relative
 * to the client's base URL and returns a Call, which the caller enqueues for an asynchronous
 * callback or executes directly. REST methods send either a @Body object, serialized by the
 * configured converter, or @FormUrlEncoded fields. The GraphQL methods all POST a
 * GraphQLModels.Request to a per-feature path.
 */
package com.dratenex.rokomaribajar.network;

import com.dratenex.rokomaribajar.models.AuthRequest;
import com.dratenex.rokomaribajar.models.AuthResponse;
import com.dratenex.rokomaribajar.models.BannerResponse;
import com.dratenex.rokomaribajar.models.CartModels;
import com.dratenex.rokomaribajar.models.CheckoutModels;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.models.OrderResponse;
import com.dratenex.rokomaribajar.models.ProductDetailsResponse;
import com.dratenex.rokomaribajar.models.ProductResponse;
import com.dratenex.rokomaribajar.models.ProfileResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    // ==========================================
    // 1. REST API Endpoints
    // ==========================================

    // --- Authentication (REST) ---
    @POST("api/v1/register/")
    Call<AuthResponse> registerUser(@Body AuthRequest request);

    /**
     * Shares AuthRequest and AuthResponse with registration and login, so the path alone tells the
     * server which operation is meant.
     */
    @POST("api/v1/user/forget/")
    Call<AuthResponse> forgotPassword(@Body AuthRequest request);

    // --- User Profile & Orders (REST) ---
    @GET("api/v1/user/")
    Call<ProfileResponse> getProfile();

    @FormUrlEncoded
    @POST("api/v1/user/")
    Call<ProfileResponse> updateProfile(
            @Field("name") String name,
            @Field("email") String email,
            @Field("phone") String phone,
            @Field("dob") String dob,
            @Field("address") String address,
            @Field("location_type") String locationType
    );

    @GET("api/v1/user/orders/")
    Call<OrderResponse> getOrders();

    /**
     * The float rating is sent as its text form, so 4.5f becomes rating=4.5 in the form body.
     */
    @FormUrlEncoded
    @POST("api/v1/user/orders/rating.php")
    Call<OrderResponse> submitRating(@Field("product_name") String productName, @Field("rating") float rating);

    // --- Checkout & Delivery (REST) ---
    @GET("api/v1/checkout/delivery.php")
    Call<CheckoutModels.DeliveryOptionsResponse> getDeliveryOptions();

    @GET("api/v1/checkout/shipping.php")
    Call<CheckoutModels.ShippingResponse> getShippingInfo();

    @POST("api/v1/checkout/coupon.php")
    Call<CheckoutModels.CouponResponse> applyCoupon(@Body CheckoutModels.CouponRequest request);

    @POST("api/v1/checkout/index.php")
    Call<CheckoutModels.OrderResponse> placeOrder(@Body CheckoutModels.OrderRequest request);

    // --- Cart (REST) ---
    @FormUrlEncoded
    @POST("api/v1/user/cart/add.php")
    Call<AuthResponse> addToCart(
            @Field("product_id") int productId,
            @Field("quantity") int quantity,
            @Field("color") String color,
            @Field("size") String size
    );

    /**
     * BadgeUtils sums quantity over the returned items to fill the cart badge.
     */
    @GET("api/v1/user/cart/get.php")
    Call<CartModels.CartResponse> getCartItems();

    /**
     * Names the cart entry only by product_id, while addToCart also sends color and size.
     */
    @FormUrlEncoded
    @POST("api/v1/user/cart/remove.php")
    Call<AuthResponse> removeFromCart(@Field("product_id") int productId);


    // ==========================================
    // 2. GraphQL Endpoints
    // ==========================================

    @POST("api/graphql/login/")
    Call<AuthResponse> loginUser(@Body AuthRequest request);

    /**
     * Unlike the other GraphQL calls, this one is read into BannerResponse instead of the shared
     * GraphQLModels.Response.
     */
    @POST("api/graphql/banner/")
    Call<BannerResponse> getBannersGraphQL(@Body GraphQLModels.Request request);

    /**
     * This call and the four GraphQL calls after it take and return the same GraphQLModels types
     * and differ only by path.
     */
    @POST("api/graphql/product/")
    Call<GraphQLModels.Response> getProductsGraphQL(@Body GraphQLModels.Request request);

    @POST("api/graphql/orders/")
    Call<GraphQLModels.Response> getOrdersGraphQL(@Body GraphQLModels.Request request);

    @POST("api/graphql/category/")
    Call<GraphQLModels.Response> getCategoriesGraphQL(@Body GraphQLModels.Request request);

    @POST("api/graphql/weekend_deals/")
    Call<GraphQLModels.Response> getWeekendDealsGraphQL(@Body GraphQLModels.Request request);

    @POST("api/graphql/checkout/")
    Call<GraphQLModels.Response> checkoutGraphQL(@Body GraphQLModels.Request request);

    // --- Products (REST) ---
    @GET("api/v1/product/")
    Call<ProductResponse> getProducts();

    @GET("api/v1/product/details.php")
    Call<ProductDetailsResponse> getProductDetails(@Query("id") int productId);
}
