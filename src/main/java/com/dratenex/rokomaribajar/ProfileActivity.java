/*
 * Shows the signed-in user's profile, lets them edit it or log out, and offers a bottom navigation
 * bar to the app's other screens. onCreate builds the API service, session and a shared progress
 * dialog, wires the views, then fetches the profile. A successful fetch is stored in
 * currentProfile, which the edit dialog reads and which a successful save reloads. The Category
 * tab runs a GraphQL query, collapses the returned products into one entry per category name, and
 * shows them in a bottom sheet. Picking a category opens CategoryActivity with its name, logo and
 * banner as extras.
 */
package com.dratenex.rokomaribajar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.models.ProductResponse;
import com.dratenex.rokomaribajar.models.ProfileResponse;
import com.dratenex.rokomaribajar.network.ApiService;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.dratenex.rokomaribajar.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    /**
     * At most 100 products are requested, and categories are built only from the products
     * returned. Only the category_details fields are read afterwards.
     */
    private static final String CATEGORIES_WITH_IMAGES_QUERY =
            "query GetCategoriesWithImages { " +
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

    // Views
    private TextView tvHeaderName, tvHeaderEmail, tvCategoryBadge;
    /**
     * Typed as plain View because only click listeners are attached. btnLogout is looked up by the
     * layoutLogout id.
     */
    private View btnEditProfile, btnLogout;

    // Navigation Views
    private LinearLayout bottomNavigation;
    private LinearLayout navOrders, navCategory, navHome, navChat, navProfile;
    private ImageView ivNavOrders, ivNavCategory, ivNavHome, ivNavChat, ivNavProfile;
    private TextView tvNavOrders, tvNavCategory, tvNavHome, tvNavChat, tvNavProfile;

    /**
     * Shared by the profile fetch and the update call. performUpdate changes its message to
     * Updating... and nothing sets it back, so the reload after a save shows that text.
     */
    private ProgressDialog progressDialog;
    private ApiService apiService;
    private SessionManager sessionManager;
    /**
     * Null until the first successful fetch, and replaced on every later successful fetch. The
     * edit button ignores taps while it is null.
     */
    private ProfileResponse.Profile currentProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Same red as the selected-tab colour in updateNavSelection.
        getWindow().setNavigationBarColor(Color.parseColor("#F44336"));

        apiService = RetrofitClient.getClient(this);
        sessionManager = new SessionManager(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");

        // Order matters: the views must be bound before updateNavSelection styles them and before
        // the fetch callback writes into them. apiService and progressDialog must exist before
        // fetchUserProfile runs.
        initViews();
        setupBottomNavigation();
        fetchUserProfile();
    }

    private void initViews() {
        tvHeaderName = findViewById(R.id.tvHeaderName);
        tvHeaderEmail = findViewById(R.id.tvHeaderEmail);
        tvCategoryBadge = findViewById(R.id.tvCategoryBadge);
        btnEditProfile = findViewById(R.id.btnEditProfile);
        btnLogout = findViewById(R.id.layoutLogout);

        // Bottom Navigation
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

        btnLogout.setOnClickListener(v -> {
            sessionManager.logoutUser();
            Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back cannot
            // return to this screen after the session is cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        btnEditProfile.setOnClickListener(v -> {
            // Before the profile has loaded, or after a failed load, the tap does nothing.
            // showEditDialog reads currentProfile fields without null checks.
            if (currentProfile != null) showEditDialog();
        });
    }

    /**
     * Position 4 is the Profile tab in updateNavSelection's numbering. Tabs that switch screens
     * finish this activity, while Category and Chat keep it on the stack.
     */
    private void setupBottomNavigation() {
        // Set Profile as active
        updateNavSelection(4);

        // Orders Tab
        navOrders.setOnClickListener(v -> {
            Intent intent = new Intent(ProfileActivity.this, OrdersActivity.class);
            startActivity(intent);
            finish();
        });

        // Category Tab
        navCategory.setOnClickListener(v -> {
            // Stays on this screen and sends a new GraphQL request on every tap; nothing is cached
            // between taps.
            showCategoryBottomSheet();
        });

        // Home Tab
        navHome.setOnClickListener(v -> {
            Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and removes
            // everything above it, rather than stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });

        // Chat Tab
        navChat.setOnClickListener(v -> {
            // This activity is not finished on either branch, so Back from chat or login returns
            // here.
            if (sessionManager.isLoggedIn()) {
                Intent intent = new Intent(ProfileActivity.this, MessageActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(ProfileActivity.this, "Please Login to access chat", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(ProfileActivity.this, AuthActivity.class);
                startActivity(intent);
            }
        });

        // Profile Tab - Already here
        navProfile.setOnClickListener(v -> {
            // Already on profile - do nothing
        });
    }

    /**
     * Resets all five tabs to a transparent background and white icon and text, then highlights
     * one. 0 to 4 map to orders, category, home, chat and profile. Any other value leaves every
     * tab unhighlighted.
     */
    private void updateNavSelection(int position) {
        // Reset all tabs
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

        int selectedColor = Color.parseColor("#F44336");

        switch (position) {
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

    private void showCategoryBottomSheet() {
        GraphQLModels.Request request = new GraphQLModels.Request(CATEGORIES_WITH_IMAGES_QUERY, null);

        apiService.getProductsGraphQL(request).enqueue(new Callback<GraphQLModels.Response>() {
            @Override
            public void onResponse(Call<GraphQLModels.Response> call, Response<GraphQLModels.Response> response) {
                // Any HTTP error, a missing body or missing data shows "Failed to load
                // categories"; onFailure covers transport errors.
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    List<ProductResponse.ProductData> products = response.body().data.products;

                    if (products != null && !products.isEmpty()) {
                        // Keyed by the trimmed category name, so " Books" and "Books" collapse
                        // into one entry. The first product seen for a name supplies the logo and
                        // banner, and later products with that name are ignored.
                        Map<String, MainActivity.CategoryWithImages> categoryMap = new HashMap<>();

                        for (ProductResponse.ProductData product : products) {
                            // Products without category details or without a category name add
                            // nothing.
                            if (product.category_details != null &&
                                    product.category_details.name != null) {

                                String categoryName = product.category_details.name.trim();

                                if (!categoryMap.containsKey(categoryName)) {
                                    MainActivity.CategoryWithImages category =
                                            new MainActivity.CategoryWithImages(categoryName,
                                                    product.category_details.logo,
                                                    product.category_details.banner);
                                    categoryMap.put(categoryName, category);
                                }
                            }
                        }

                        // Order follows HashMap iteration, not the order of the response.
                        List<MainActivity.CategoryWithImages> categories = new ArrayList<>(categoryMap.values());

                        // This can be empty even when products was not, if no product carried a
                        // category name.
                        if (!categories.isEmpty()) {
                            CategoryBottomSheet bottomSheet = new CategoryBottomSheet(categories, category -> {
                                Intent intent = new Intent(ProfileActivity.this, CategoryActivity.class);
                                // Nulls become empty strings, so CategoryActivity always receives
                                // string extras for all three keys.
                                String catName = category.getName() != null ? category.getName() : "";
                                String catLogo = category.getLogo() != null ? category.getLogo() : "";
                                String catBanner = category.getBanner() != null ? category.getBanner() : "";
                                intent.putExtra("category_name", catName);
                                intent.putExtra("category_logo", catLogo);
                                intent.putExtra("category_banner", catBanner);
                                startActivity(intent);
                            });
                            // After onSaveInstanceState a fragment can no longer be shown.
                            if (!getSupportFragmentManager().isStateSaved()) {
                                // When state is already saved, the sheet is dropped without a
                                // message.
                                bottomSheet.show(getSupportFragmentManager(), "CategoryBottomSheet");
                            }
                        } else {
                            Toast.makeText(ProfileActivity.this, "No categories found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ProfileActivity.this, "No categories found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ProfileActivity.this, "Failed to load categories", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GraphQLModels.Response> call, Throwable t) {
                Toast.makeText(ProfileActivity.this, "Failed to load categories: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchUserProfile() {
        // Shown before the call and dismissed first thing in both callbacks.
        progressDialog.show();

        Call<ProfileResponse> call = apiService.getProfile();
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                progressDialog.dismiss();

                // Needs both HTTP success and the body's success flag. A 2xx reply with success
                // false falls through to the generic error branch, not the 401 branch.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    currentProfile = response.body().data.profile;
                    updateUI(currentProfile);
                } else if (response.code() == 401) {
                    Toast.makeText(ProfileActivity.this, "Session Expired! Please Login.", Toast.LENGTH_SHORT).show();
                    // On 401 the session is cleared and the user is sent to AuthActivity. This
                    // screen is finished, so Back cannot return to a profile that cannot load.
                    sessionManager.logoutUser();
                    startActivity(new Intent(ProfileActivity.this, AuthActivity.class));
                    finish();
                } else {
                    String errorMsg = "Failed to load profile";
                    try {
                        // The raw error body text is shown as the toast. If there is no body, or
                        // reading it throws, the default message stays.
                        if (response.errorBody() != null) errorMsg = response.errorBody().string();
                    } catch (Exception e) {}
                    Toast.makeText(ProfileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ProfileActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateUI(ProfileResponse.Profile p) {
        // Fills the header, then six detail rows.
        tvHeaderName.setText(p.name);
        tvHeaderEmail.setText(p.email);
        // A null category falls back to "Member".
        tvCategoryBadge.setText(p.category != null ? p.category : "Member");

        setRowData(R.id.rowName, android.R.drawable.ic_menu_myplaces, "Full Name", p.name);
        setRowData(R.id.rowEmail, android.R.drawable.sym_action_email, "Email", p.email);
        setRowData(R.id.rowPhone, android.R.drawable.ic_menu_call, "Phone", p.phone);
        setRowData(R.id.rowDob, android.R.drawable.ic_menu_my_calendar, "Date of Birth", p.dob);
        setRowData(R.id.rowAddress, android.R.drawable.ic_dialog_map, "Address", p.address);

        // A null location type shows HOME. Otherwise the value is upper-cased, e.g. "office"
        // becomes "OFFICE".
        String loc = p.locationType != null ? p.locationType.toUpperCase() : "HOME";
        setRowData(R.id.rowLocation, android.R.drawable.ic_menu_mylocation, "Location Type", loc);
    }

    private void setRowData(int rowId, int iconRes, String label, String value) {
        // Each row view contains children with the same ids (rowIcon, rowLabel, rowValue). Looking
        // them up inside the row, not on the activity, keeps one row from writing into another.
        View row = findViewById(rowId);
        if (row != null) {
            ImageView icon = row.findViewById(R.id.rowIcon);
            TextView tvLabel = row.findViewById(R.id.rowLabel);
            TextView tvValue = row.findViewById(R.id.rowValue);

            if(icon != null) icon.setImageResource(iconRes);
            if(tvLabel != null) tvLabel.setText(label);
            // Null or empty values show "N/A". A missing row or child view is skipped rather than
            // failing.
            if(tvValue != null) tvValue.setText(value == null || value.isEmpty() ? "N/A" : value);
        }
    }

    /**
     * Requires currentProfile to be non-null; the edit button's click handler checks this.
     */
    private void showEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_edit_profile, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // With a transparent window background, only the inflated layout itself is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        EditText etName = dialogView.findViewById(R.id.etEditName);
        EditText etEmail = dialogView.findViewById(R.id.etEditEmail);
        EditText etPhone = dialogView.findViewById(R.id.etEditPhone);
        EditText etDob = dialogView.findViewById(R.id.etEditDob);
        EditText etAddress = dialogView.findViewById(R.id.etEditAddress);
        RadioButton rbHome = dialogView.findViewById(R.id.rbEditHome);
        RadioButton rbOffice = dialogView.findViewById(R.id.rbEditOffice);
        Button btnSave = dialogView.findViewById(R.id.btnSaveProfile);
        ImageView btnClose = dialogView.findViewById(R.id.btnCloseDialog);

        // Attached before the fields are filled, so the stored date passes through the formatter.
        // A stored "2000-01-15" cleans to eight digits, which the formatter leaves unchanged.
        addDateFormatter(etDob);
        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor("#EF4444"));
        CompoundButtonCompat.setButtonTintList(rbHome, colorStateList);
        CompoundButtonCompat.setButtonTintList(rbOffice, colorStateList);

        etName.setText(currentProfile.name);
        etEmail.setText(currentProfile.email);
        etPhone.setText(currentProfile.phone);
        etDob.setText(currentProfile.dob);
        etAddress.setText(currentProfile.address);

        // Only "office", in any case, selects Office. Anything else, including null, selects Home.
        if ("office".equalsIgnoreCase(currentProfile.locationType)) rbOffice.setChecked(true);
        else rbHome.setChecked(true);

        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());

        // Field values are sent exactly as typed, with no validation here. The dialog is passed
        // along so it can be closed only after a successful save.
        btnSave.setOnClickListener(v -> {
            String newName = etName.getText().toString();
            String newEmail = etEmail.getText().toString();
            String newPhone = etPhone.getText().toString();
            String newDob = etDob.getText().toString();
            String newAddress = etAddress.getText().toString();
            String newLocType = rbOffice.isChecked() ? "office" : "home";
            performUpdate(newName, newEmail, newPhone, newDob, newAddress, newLocType, dialog);
        });
        dialog.show();
    }

    private void performUpdate(String name, String email, String phone, String dob, String address, String locType, AlertDialog dialog) {
        progressDialog.setMessage("Updating...");
        progressDialog.show();
        // One request carries every field, including any the user did not change.
        Call<ProfileResponse> call = apiService.updateProfile(name, email, phone, dob, address, locType);
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                progressDialog.dismiss();
                // The server's message is shown whether or not the update succeeded. Only success
                // closes the dialog and reloads the profile, so a rejected update keeps the dialog
                // open with the user's edits.
                if (response.isSuccessful() && response.body() != null) {
                    Toast.makeText(ProfileActivity.this, response.body().message, Toast.LENGTH_SHORT).show();
                    if (response.body().success) {
                        dialog.dismiss();
                        // The reload shows the progress dialog again and replaces currentProfile,
                        // so the next edit starts from the saved values.
                        fetchUserProfile();
                    }
                } else Toast.makeText(ProfileActivity.this, "Update Failed!", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ProfileActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Formats typed digits as YYYY-MM-DD
    private void addDateFormatter(EditText etDob) {
        // Rewrites the text on each change with only its digits, adding a dash after the fourth
        // and sixth digit. Once eight or more digits are present, the text is left alone.
        etDob.addTextChangedListener(new TextWatcher() {
            // Holds the last text this watcher wrote. setText below fires onTextChanged again, and
            // the equality check stops that second call from reformatting.
            private String current = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(current)) {
                    String clean = s.toString();
                    // Keeps only digits, so dashes typed or inserted earlier are removed before
                    // the groups are rebuilt.
                    clean = clean.replaceAll("[^\\d.]|\\.", "");
                    // Traces: "2024" stays "2024". "20240" becomes "2024-0". "202403" becomes
                    // "2024-03" with no trailing dash, because the second dash needs a seventh
                    // digit. "2024031" becomes "2024-03-1". Typing the eighth digit onto
                    // "2024-03-1" leaves "2024-03-15" untouched, while pasting "20240315" stays
                    // without dashes.
                    if (clean.length() < 8){
                        String part1 = "";
                        String part2 = "";
                        String part3 = "";
                        if (clean.length() >= 4) {
                            part1 = clean.substring(0, 4);
                            if (clean.length() >= 6) {
                                part2 = clean.substring(4, 6);
                                part3 = clean.substring(6);
                            } else if (clean.length() > 4) {
                                part2 = clean.substring(4);
                            }
                        } else {
                            part1 = clean;
                        }
                        String result = part1;
                        // Dashes are added only when a digit follows. Deleting the digit after a
                        // dash therefore also removes that dash, e.g. "2024-0" shortened to
                        // "2024-" becomes "2024".
                        if (clean.length() > 4) result += "-" + part2;
                        if (clean.length() > 6) result += "-" + part3;
                        current = result;
                        etDob.setText(current);
                        // Puts the cursor at the end. The cap of 10 is the length of YYYY-MM-DD;
                        // with fewer than eight digits the text is at most nine characters, so the
                        // cap does not bind here.
                        etDob.setSelection(Math.min(current.length(), 10));
                    }
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A request still in flight must not leave the dialog's window behind.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
