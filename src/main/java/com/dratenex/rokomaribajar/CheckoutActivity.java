/*
 * Runs checkout for either a cart passed in the Intent or a single "buy now" product built from
 * Intent extras, and shows those items with a running bill. On start it loads the shipping details
 * and the list of online payment gateways from the server; both callbacks feed the shared fields
 * that calculateBill reads and submitOrder validates. Delivery selection, the chosen gateway, the
 * coupon discount and the shipping cost are shared activity state that the click handlers and
 * network callbacks update in place. submitOrder turns that state into a GraphQL placeOrder
 * mutation and, on success, posts a notification and opens the order-success screen with a cleared
 * back stack.
 */
package com.dratenex.rokomaribajar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.dratenex.rokomaribajar.models.CartModels;
import com.dratenex.rokomaribajar.models.CheckoutModels;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.models.ProfileResponse;
import com.dratenex.rokomaribajar.network.ApiService;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.dratenex.rokomaribajar.utils.SessionManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG = "CheckoutActivity";
    /**
     * The notification channel ID is used both when the channel is created and when the success
     * notification is built, so the two must match.
     */
    private static final String CHANNEL_ID = "order_success_channel";
    /**
     * A fixed ID means each new success notification replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1001;

    // UI Variables
    private TextView tvName, tvPhone, tvAddress, tvSubtotal, tvShipping, tvDiscount, tvTotal;
    private LinearLayout rowDiscount, layoutOnlineMethods;
    private EditText etCoupon, etTrxId, etNote;
    private Button btnApply, btnPlaceOrder;
    private LinearLayout productListContainer;

    // Delivery Selection
    private MaterialCardView containerHomeDelivery, containerCOD;
    private RadioButton rbHomeDelivery, rbCOD;
    private RadioGroup rgOnlineGateways;
    /**
     * Holds every gateway radio built by populatePaymentMethods, so single selection can be kept
     * by hand and selectDeliveryMethod can uncheck them all.
     */
    private final List<RadioButton> allRadios = new ArrayList<>();

    // Data & Logic
    private String orderSource = "buy_now";
    /**
     * Items to order, filled by handleIntentData; calculateBill, displayProducts and submitOrder
     * all read this list.
     */
    private List<CartModels.CartItem> cartItemsFromIntent;
    /**
     * Shipping charge shown and added to the total until fetchShippingInfo replaces it with the
     * server's delivery charge; if that call fails it keeps this starting value.
     */
    private double shippingCost = 130.0;
    /**
     * Discount returned by the coupon endpoint; stays 0 until a coupon is accepted and is reset to
     * 0 when one is rejected.
     */
    private double couponDiscount = 0.0;
    /**
     * Recomputed from scratch on every calculateBill call rather than updated incrementally.
     */
    private double subtotal = 0.0;
    /**
     * True when the online-payment option is selected (see selectDeliveryMethod); decides the
     * payment type and whether a gateway and transaction ID are required.
     */
    private boolean isHomeDelivery = false;
    /**
     * Name of the tapped gateway; submitOrder only checks that it is non-empty before an online
     * order is sent.
     */
    private String selectedOnlineGateway = "";

    private ApiService apiService;
    private SessionManager sessionManager;
    /**
     * Shared by the coupon and order requests; created before the login check so onDestroy can
     * always dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        // Services and the dialog are set up before the login check so that an early finish still
        // leaves onDestroy with a non-null dialog.
        apiService = RetrofitClient.getClient(this);
        sessionManager = new SessionManager(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing...");

        // Check if user is logged in
        if (!sessionManager.isLoggedIn()) {
            // Without a session the server calls below would fail, so the user is sent to login
            // and nothing else is set up.
            Toast.makeText(this, "Please Login First", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }

        // Create notification channel
        createNotificationChannel();

        // Items must be read before initViews, displayProducts and calculateBill, all of which use
        // them; views must exist before displayProducts and calculateBill write into them.
        handleIntentData();
        initViews();
        displayProducts();

        // Both fetches are asynchronous, so calculateBill first runs with the default shipping
        // charge and runs again when the shipping response arrives.
        fetchShippingInfo();
        fetchPaymentMethods();
        calculateBill();

        btnApply.setOnClickListener(v -> applyCouponCode());
        btnPlaceOrder.setOnClickListener(v -> submitOrder());

        // The card and its radio button share one listener, so tapping either the whole row or the
        // radio picks the same option.
        View.OnClickListener homeDeliveryListener = v -> selectDeliveryMethod(true);
        View.OnClickListener codListener = v -> selectDeliveryMethod(false);

        containerHomeDelivery.setOnClickListener(homeDeliveryListener);
        rbHomeDelivery.setOnClickListener(homeDeliveryListener);
        containerCOD.setOnClickListener(codListener);
        rbCOD.setOnClickListener(codListener);
    }

    /**
     * An Intent carrying "cart_items" is treated as a cart checkout; otherwise one item is built
     * from the "p_" extras. If "p_id" is missing or 0 the list stays empty and submitOrder refuses
     * to send an order.
     */
    private void handleIntentData() {
        cartItemsFromIntent = new ArrayList<>();
        if (getIntent() != null) {
            if (getIntent().hasExtra("cart_items")) {
                orderSource = "cart";
                // The cast is unchecked; the list object comes from the caller as it was placed in
                // the Intent.
                cartItemsFromIntent = (List<CartModels.CartItem>) getIntent().getSerializableExtra("cart_items");
            } else {
                orderSource = "buy_now";
                int pId = getIntent().getIntExtra("p_id", 0);
                if (pId > 0) {
                    CartModels.CartItem item = new CartModels.CartItem();
                    item.productId = pId;
                    // Quantity defaults to 1 and price to 0 when the caller leaves them out, so a
                    // missing price shows as a zero line total.
                    item.quantity = getIntent().getIntExtra("p_qty", 1);
                    item.price = getIntent().getDoubleExtra("p_price", 0);
                    item.productName = getIntent().getStringExtra("p_name");
                    item.color = getIntent().getStringExtra("p_color");
                    item.size = getIntent().getStringExtra("p_size");
                    item.imageUrl = getIntent().getStringExtra("p_image");
                    cartItemsFromIntent.add(item);
                }
            }
        }
    }

    /**
     * Must run before showOrderSuccessNotification posts to CHANNEL_ID. Android keeps one channel
     * per ID, so repeating this on every launch does not add channels.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Order Success",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Order Success Notifications");
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Posts a notification that opens OrdersActivity when tapped and is removed after that tap,
     * because of auto-cancel.
     */
    private void showOrderSuccessNotification(String orderId) {
        Intent intent = new Intent(this, OrdersActivity.class);
        // CLEAR_TOP reuses an OrdersActivity already in the task and closes anything above it
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Newer Android versions require a mutability flag on PendingIntents; FLAG_IMMUTABLE means
        // the system cannot alter this intent before launching it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentTitle("Order Successful")
                .setContentText("Your order #" + orderId + " has been placed successfully!")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Congratulations! Your order #" + orderId + " has been placed successfully. You will receive updates about your order soon."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void initViews() {
        tvName = findViewById(R.id.tvShipName);
        tvPhone = findViewById(R.id.tvShipPhone);
        tvAddress = findViewById(R.id.tvShipAddress);
        productListContainer = findViewById(R.id.productListContainer);

        tvSubtotal = findViewById(R.id.tvSubtotal);
        tvShipping = findViewById(R.id.tvShipping);
        tvDiscount = findViewById(R.id.tvDiscount);
        tvTotal = findViewById(R.id.tvTotal);

        rowDiscount = findViewById(R.id.rowDiscount);

        etCoupon = findViewById(R.id.etCoupon);
        etTrxId = findViewById(R.id.etTrxId);
        etNote = findViewById(R.id.etNote);

        btnApply = findViewById(R.id.btnApplyCoupon);
        btnPlaceOrder = findViewById(R.id.btnPlaceOrder);

        containerHomeDelivery = findViewById(R.id.containerHomeDelivery);
        containerCOD = findViewById(R.id.containerCOD);
        rbHomeDelivery = findViewById(R.id.rbHomeDelivery);
        rbCOD = findViewById(R.id.rbCOD);
        layoutOnlineMethods = findViewById(R.id.layoutOnlineMethods);
        rgOnlineGateways = findViewById(R.id.rgOnlineGateways);

        // Both delivery radios get the same tint color that selectDeliveryMethod uses for the
        // chosen card's border.
        ColorStateList redTintList = ColorStateList.valueOf(Color.parseColor("#EF4444"));
        CompoundButtonCompat.setButtonTintList(rbHomeDelivery, redTintList);
        CompoundButtonCompat.setButtonTintList(rbCOD, redTintList);

        // Starts in the cash-on-delivery state, so the gateway list is hidden and no transaction
        // ID is required until the online option is tapped.
        selectDeliveryMethod(false);
    }

    /**
     * Rebuilds the product rows from cartItemsFromIntent, clearing first so a repeated call does
     * not duplicate rows.
     */
    private void displayProducts() {
        productListContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (CartModels.CartItem item : cartItemsFromIntent) {
            View itemView = inflater.inflate(R.layout.item_checkout_product, productListContainer, false);

            TextView tvPName = itemView.findViewById(R.id.tvCheckoutPName);
            TextView tvVariant = itemView.findViewById(R.id.tvCheckoutVariant);
            TextView tvQty = itemView.findViewById(R.id.tvCheckoutQty);
            TextView tvPrice = itemView.findViewById(R.id.tvCheckoutPrice);
            ImageView ivImg = itemView.findViewById(R.id.ivCheckoutImg);

            tvPName.setText(item.productName);
            tvQty.setText("Qty: " + item.quantity);
            // Shows the line total, not the unit price; for example price 250 and quantity 2 shows
            // "৳500.0".
            tvPrice.setText("৳" + (item.price * item.quantity));

            tvVariant.setText(item.variantText());

            // Items without an image URL keep whatever the row layout defines, with no Glide
            // request.
            if (item.imageUrl != null) {
                Glide.with(this)
                        .load(item.imageUrl)
                        .placeholder(R.drawable.ic_launcher_background)
                        .into(ivImg);
            }

            productListContainer.addView(itemView);
        }
    }

    /**
     * isHome means the online-payment option. It shows the gateway list, and submitOrder then
     * sends payment type "Online" and requires a gateway and a transaction ID. Choosing the other
     * option clears the gateway, the gateway radios and the transaction ID, so no value left from an
     * earlier online choice reaches the order.
     */
    private void selectDeliveryMethod(boolean isHome) {
        // The radios are set explicitly because they sit in separate cards, not in one RadioGroup
        // that would uncheck the other for us.
        this.isHomeDelivery = isHome;
        rbHomeDelivery.setChecked(isHome);
        rbCOD.setChecked(!isHome);

        if (isHome) {
            layoutOnlineMethods.setVisibility(View.VISIBLE);
            containerHomeDelivery.setStrokeColor(Color.parseColor("#EF4444"));
            containerHomeDelivery.setStrokeWidth(3);
            containerCOD.setStrokeColor(Color.parseColor("#E5E7EB"));
            containerCOD.setStrokeWidth(1);
        } else {
            layoutOnlineMethods.setVisibility(View.GONE);
            // Clearing the gateway makes a later switch back to online require a fresh gateway
            // choice.
            selectedOnlineGateway = "";
            rgOnlineGateways.clearCheck();
            // The gateway radios live inside row layouts, so clearCheck on the group alone may not
            // reach them; each one is unchecked directly.
            for (RadioButton radio : allRadios) radio.setChecked(false);
            if(etTrxId != null) etTrxId.setText("");

            containerCOD.setStrokeColor(Color.parseColor("#EF4444"));
            containerCOD.setStrokeWidth(3);
            containerHomeDelivery.setStrokeColor(Color.parseColor("#E5E7EB"));
            containerHomeDelivery.setStrokeWidth(1);
        }
    }

    /**
     * Loads the delivery name, phone, address and charge. A 401 ends the session; any other
     * failure falls back to the profile, which fills only the contact fields.
     */
    private void fetchShippingInfo() {
        Call<CheckoutModels.ShippingResponse> call = apiService.getShippingInfo();
        call.enqueue(new Callback<CheckoutModels.ShippingResponse>() {
            @Override
            public void onResponse(Call<CheckoutModels.ShippingResponse> call, Response<CheckoutModels.ShippingResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    CheckoutModels.ShippingData data = response.body().data;
                    tvName.setText("Name: " + data.name);
                    tvPhone.setText("Phone: " + data.phone);
                    tvAddress.setText("Address: " + data.address);

                    // The server's delivery charge replaces the default and the bill is redrawn at
                    // once so the total matches.
                    shippingCost = data.delivery_charge;
                    calculateBill();

                    if(data.is_area_matched) {
                        Toast.makeText(CheckoutActivity.this, "Delivery Area Matched!", Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    // An unauthorized reply means the stored session is no longer valid, so it is
                    // cleared before returning to login.
                    sessionManager.logoutUser();
                    startActivity(new Intent(CheckoutActivity.this, AuthActivity.class));
                    finish();
                } else {
                    // The fallback does not supply a delivery charge, so shippingCost keeps its
                    // previous value.
                    loadUserProfileFallback();
                }
            }

            @Override
            public void onFailure(Call<CheckoutModels.ShippingResponse> call, Throwable t) {
                loadUserProfileFallback();
            }
        });
    }

    /**
     * Fills only the name, phone and address from the user profile; failures are silently ignored
     * and the labels keep their layout text.
     */
    private void loadUserProfileFallback() {
        Call<ProfileResponse> call = apiService.getProfile();
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                // Unlike the shipping call, this checks only the HTTP status and body presence,
                // not a success flag, before reading the nested profile.
                if (response.isSuccessful() && response.body() != null) {
                    ProfileResponse.Profile user = response.body().data.profile;
                    tvName.setText("Name: " + user.name);
                    tvPhone.setText("Phone: " + user.phone);
                    tvAddress.setText("Address: " + user.address);
                }
            }
            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {}
        });
    }

    private void fetchPaymentMethods() {
        Call<CheckoutModels.DeliveryOptionsResponse> call = apiService.getDeliveryOptions();
        call.enqueue(new Callback<CheckoutModels.DeliveryOptionsResponse>() {
            @Override
            public void onResponse(Call<CheckoutModels.DeliveryOptionsResponse> call, Response<CheckoutModels.DeliveryOptionsResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    if (response.body().data != null && response.body().data.payment_methods != null) {
                        populatePaymentMethods(response.body().data.payment_methods);
                    }
                }
            }
            @Override
            public void onFailure(Call<CheckoutModels.DeliveryOptionsResponse> call, Throwable t) {}
        });
    }

    /**
     * Builds one selectable row per payment method inside rgOnlineGateways, with a copy button for
     * the gateway's number.
     */
    private void populatePaymentMethods(List<CheckoutModels.PaymentMethod> methods) {
        // Old rows and the allRadios list are both cleared so a repeated call leaves no stale
        // radios to uncheck.
        rgOnlineGateways.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        allRadios.clear();
        ColorStateList redTintList = ColorStateList.valueOf(Color.parseColor("#EF4444"));

        for (CheckoutModels.PaymentMethod method : methods) {
            View itemView = inflater.inflate(R.layout.item_payment_method_row, rgOnlineGateways, false);

            RadioButton rb = itemView.findViewById(R.id.rbMethod);
            // This local tvName shadows the shipping-name field; inside the loop it refers to the
            // row's method label.
            TextView tvName = itemView.findViewById(R.id.tvMethodName);
            TextView tvNum = itemView.findViewById(R.id.tvNumber);
            LinearLayout btnCopy = itemView.findViewById(R.id.btnCopy);

            CompoundButtonCompat.setButtonTintList(rb, redTintList);

            if (tvName != null) tvName.setText(method.name);
            if (tvNum != null) tvNum.setText(method.number);

            // Every inflated row reuses the same layout ID for its radio, so each gets a unique
            // generated ID to tell them apart inside the group.
            rb.setId(View.generateViewId());
            allRadios.add(rb);

            // The radios are nested in row layouts, so the group's own single selection may not
            // apply; this listener records the gateway name and checks only the tapped radio. The
            // lambda captures this iteration's method and rb.
            View.OnClickListener selectionListener = v -> {
                this.selectedOnlineGateway = method.name;
                for (RadioButton radio : allRadios) {
                    radio.setChecked(radio == rb);
                }
            };

            rb.setOnClickListener(selectionListener);
            itemView.setOnClickListener(selectionListener);

            // The copy button is optional in the row layout; when present it puts the gateway's
            // number on the clipboard under the label "Num".
            if (btnCopy != null) {
                btnCopy.setOnClickListener(v -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Num", method.number);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(CheckoutActivity.this, method.name + " Number Copied", Toast.LENGTH_SHORT).show();
                });
            }
            rgOnlineGateways.addView(itemView);
        }
    }

    /**
     * Total is subtotal plus shipping minus discount. For example items 500×2 and 250×1 give
     * subtotal 1250; with shipping 130 and discount 50 the total is 1330. "#.##" drops trailing
     * zeros, so 1330.0 shows "৳1330" and 99.5 shows "৳99.5".
     */
    private void calculateBill() {
        subtotal = 0;
        if(cartItemsFromIntent != null) {
            for (CartModels.CartItem item : cartItemsFromIntent) subtotal += (item.price * item.quantity);
        }

        double total = subtotal + shippingCost - couponDiscount;

        DecimalFormat df = new DecimalFormat("#.##");
        tvSubtotal.setText("৳" + df.format(subtotal));
        tvShipping.setText("৳" + df.format(shippingCost));
        tvDiscount.setText("-৳" + df.format(couponDiscount));
        tvTotal.setText("৳" + df.format(total));

        // The discount row appears only for a positive discount, so a zero or rejected coupon
        // hides it.
        rowDiscount.setVisibility(couponDiscount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the trimmed coupon code to the server and uses the returned discount amount; an empty
     * field sends nothing.
     */
    private void applyCouponCode() {
        String code = etCoupon.getText().toString().trim();
        if (code.isEmpty()) return;

        progressDialog.show();
        Call<CheckoutModels.CouponResponse> call = apiService.applyCoupon(new CheckoutModels.CouponRequest(code));
        call.enqueue(new Callback<CheckoutModels.CouponResponse>() {
            @Override
            public void onResponse(Call<CheckoutModels.CouponResponse> call, Response<CheckoutModels.CouponResponse> response) {
                progressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // The discount replaces any earlier value rather than adding to it.
                    couponDiscount = response.body().data.discount_amount;
                    calculateBill();
                    Toast.makeText(CheckoutActivity.this, "Coupon Applied", Toast.LENGTH_SHORT).show();
                    // After a coupon is accepted the field and button are locked, so the code sent
                    // with the order matches the discount shown.
                    btnApply.setEnabled(false);
                    etCoupon.setEnabled(false);
                } else {
                    // A rejected code clears any discount so the total shown never keeps an amount
                    // the server did not grant.
                    couponDiscount = 0;
                    calculateBill();
                    Toast.makeText(CheckoutActivity.this, "Invalid Coupon", Toast.LENGTH_SHORT).show();
                }
            }
            // On a network failure only the dialog is closed; the discount and field state stay as
            // they were.
            @Override public void onFailure(Call<CheckoutModels.CouponResponse> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Validates the current selection, builds the item list and variables, and sends the
     * placeOrder mutation. Validation order is gateway, then transaction ID (online only), then a
     * non-empty item list.
     */
    private void submitOrder() {
        String trxId = etTrxId.getText().toString().trim();

        // Validate payment details for online orders
        if (isHomeDelivery) {
            // For online payment both a gateway choice and a transaction ID must be present; each
            // failing check stops the order before any request is made.
            if (selectedOnlineGateway.isEmpty()) {
                Toast.makeText(this, "Please select a payment method", Toast.LENGTH_SHORT).show();
                return;
            }
            if (trxId.isEmpty()) {
                etTrxId.setError("Transaction ID is required");
                etTrxId.requestFocus();
                return;
            }
        }

        // Validate cart items
        if (cartItemsFromIntent == null || cartItemsFromIntent.isEmpty()) {
            // Catches an empty buy-now item list (missing "p_id") as well as a null or empty cart
            // list.
            Toast.makeText(this, "No items to order", Toast.LENGTH_SHORT).show();
            return;
        }

        // Build order items list with proper null/empty handling
        List<Map<String, Object>> itemsList = new ArrayList<>();
        // Each item becomes a map with id, quantity, color and size; the server-side input type is
        // OrderItemInput.
        for (CartModels.CartItem item : cartItemsFromIntent) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", item.productId);
            map.put("quantity", item.quantity);

            // Pass color and size trimmed, or an empty string when missing
            String color = item.color;
            // A null, blank or literal "null" value is sent as an empty string; anything else is
            // trimmed, so " Red " is sent as "Red" and "null" as "".
            if (color != null && !color.equalsIgnoreCase("null") && !color.trim().isEmpty()) {
                map.put("color", color.trim());
            } else {
                map.put("color", "");
            }

            String size = item.size;
            if (size != null && !size.equalsIgnoreCase("null") && !size.trim().isEmpty()) {
                map.put("size", size.trim());
            } else {
                map.put("size", "");
            }

            itemsList.add(map);

            // Debug log
            Log.d(TAG, "Order Item: ProductID=" + item.productId +
                    ", Color='" + color + "', Size='" + size + "'");
        }

        // Prepare payment info
        String paymentType = isHomeDelivery ? "Online" : "COD";
        String orderNote = etNote.getText().toString().trim();
        String couponCode = etCoupon.getText().toString().trim();
        // Cash-on-delivery orders send the literal "COD" as the transaction ID, while online
        // orders send the typed ID.
        String transactionId = isHomeDelivery ? trxId : "COD";

        // Build GraphQL mutation
        String mutation = "mutation PlaceOrder($items: [OrderItemInput!]!, $payment_type: String, $transaction_id: String, $coupon_code: String, $order_note: String) { " +
                "  placeOrder(items: $items, payment_type: $payment_type, transaction_id: $transaction_id, coupon_code: $coupon_code, order_note: $order_note) { " +
                "    success " +
                "    order_id " +
                "    message " +
                "    summary { " +
                "      subtotal " +
                "      discount " +
                "      coupon_discount " +
                "      shipping " +
                "      total " +
                "      item_count " +
                "    } " +
                "  } " +
                "}";

        // Build variables
        Map<String, Object> variables = new HashMap<>();
        // The coupon code is taken from the field text at submit time, whatever the earlier coupon
        // response was.
        variables.put("items", itemsList);
        variables.put("payment_type", paymentType);
        variables.put("transaction_id", transactionId);
        variables.put("coupon_code", couponCode);
        variables.put("order_note", orderNote);

        // Create request
        GraphQLModels.Request request = new GraphQLModels.Request(mutation, variables);

        // Send request
        progressDialog.setMessage("Processing...");
        progressDialog.show();

        // The mutation and its variables go in one GraphQL request; the reply can carry either an
        // errors list or data.placeOrder.
        Call<GraphQLModels.Response> call = apiService.checkoutGraphQL(request);
        call.enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                progressDialog.dismiss();

                Log.d(TAG, "Response code: " + response.code());
                Log.d(TAG, "Response successful: " + response.isSuccessful());

                // GraphQL errors can come back with a successful HTTP status, so the errors list
                // is checked before any data is read.
                if (response.isSuccessful() && response.body() != null) {
                    // Check for GraphQL errors
                    if (response.body().errors != null && !response.body().errors.isEmpty()) {
                        // Only the first error's message is used, with a fallback when it is null.
                        String errorMessage = response.body().errors.get(0).message;
                        if (errorMessage == null) errorMessage = "Unknown error";

                        Log.e(TAG, "GraphQL Error: " + errorMessage);

                        // Handle specific errors
                        if (errorMessage.toLowerCase().contains("stock") ||
                                errorMessage.toLowerCase().contains("unavailable") ||
                                errorMessage.toLowerCase().contains("color")) {
                            // This keyword check runs first, so a message mentioning both "color"
                            // and "login" is shown as a stock issue rather than ending the
                            // session.
                            Toast.makeText(CheckoutActivity.this,
                                    "Stock issue: " + errorMessage + "\n\nPlease go back and select a different color/size.",
                                    Toast.LENGTH_LONG).show();
                        } else if (errorMessage.toLowerCase().contains("session") ||
                                errorMessage.toLowerCase().contains("login")) {
                            // Errors mentioning a session or login are treated like a 401: the
                            // session is cleared and the user goes to login.
                            sessionManager.logoutUser();
                            startActivity(new Intent(CheckoutActivity.this, AuthActivity.class));
                            finish();
                        } else {
                            Toast.makeText(CheckoutActivity.this,
                                    "Order failed: " + errorMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                        // Returning here keeps the data branch from running after an error was
                        // shown.
                        return;
                    }

                    // Check success
                    if (response.body().data != null && response.body().data.placeOrder != null) {
                        GraphQLModels.PlaceOrderResult result = response.body().data.placeOrder;

                        if (result.success) {
                            // The order ID is shown in the notification and passed on to the
                            // success screen.
                            String orderId = result.orderId;
                            Log.d(TAG, "Order placed successfully: " + orderId);

                            // Show notification
                            showOrderSuccessNotification(orderId);

                            // Navigate to success screen
                            Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                            intent.putExtra("order_id", orderId);
                            // NEW_TASK with CLEAR_TASK removes checkout and everything before it,
                            // so Back cannot return to an order that was already placed.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();

                        } else {
                            // A result without success uses the same stock keyword routing as the
                            // GraphQL errors, but never logs the user out.
                            String message = result.message != null ? result.message : "Order failed";
                            Log.e(TAG, "Order failed: " + message);

                            // Handle stock/color errors
                            if (message.toLowerCase().contains("stock") ||
                                    message.toLowerCase().contains("unavailable") ||
                                    message.toLowerCase().contains("color")) {
                                Toast.makeText(CheckoutActivity.this,
                                        "Stock issue: " + message + "\n\nPlease go back and select a different color/size.",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(CheckoutActivity.this,
                                        "Order failed: " + message,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Log.e(TAG, "Invalid response data");
                        Toast.makeText(CheckoutActivity.this,
                                "Order failed: Invalid response from server",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Handle HTTP error
                    String errorBody = "Could not read error body";
                    // Reading the error body is only for the log; any failure while reading keeps
                    // the placeholder text.
                    try {
                        errorBody = response.errorBody() != null ? response.errorBody().string() : "";
                    } catch (Exception e) {
                        // ignore
                    }

                    Log.e(TAG, "Server error - Code: " + response.code() + ", Body: " + errorBody);

                    String errorMsg = "Server error (" + response.code() + "). Please try again.";
                    // A 401 clears the session and goes to login instead of showing the generic
                    // server error.
                    if (response.code() == 401) {
                        sessionManager.logoutUser();
                        startActivity(new Intent(CheckoutActivity.this, AuthActivity.class));
                        finish();
                        return;
                    }

                    Toast.makeText(CheckoutActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                // Covers requests that never got an HTTP response; the dialog is closed and the
                // user can retry with the same inputs.
                progressDialog.dismiss();
                Log.e(TAG, "Network failure: " + t.getMessage(), t);
                Toast.makeText(CheckoutActivity.this,
                        "Network Error. Please check your internet connection.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A request still in flight must not leave the dialog's window behind.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
