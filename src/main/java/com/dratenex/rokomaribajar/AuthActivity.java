/*
 * Runs the sign-in flow in one activity by swapping inflated layouts inside one container rather
 * than hosting fragments. Each show method clears the container and inflates its form. It then
 * wires button listeners that check the input, disable the button and enqueue a Retrofit call
 * built from an AuthRequest. Every callback re-enables the button, then either acts on success or
 * hands the response to showMessage, which picks a text from the body, the error body or a
 * fallback. A successful login stores the user in SessionManager and replaces the whole task with
 * MainActivity, while a successful registration returns to the login form. apiService and
 * sessionManager are set in onCreate before the first form is shown, because every form's handlers
 * use them.
 */
package com.dratenex.rokomaribajar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dratenex.rokomaribajar.models.AuthRequest;
import com.dratenex.rokomaribajar.models.AuthResponse;
import com.dratenex.rokomaribajar.network.ApiService;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.dratenex.rokomaribajar.utils.SessionManager;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in screen: shows the login, register or forgot-password form, one at a time, in
 * fragment_container.
 */
public class AuthActivity extends AppCompatActivity {

    /**
     * Holds exactly one form at a time, because showForm empties it before each inflate.
     */
    private FrameLayout container;
    private ApiService apiService;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        container = findViewById(R.id.fragment_container);
        apiService = RetrofitClient.getClient(this);
        sessionManager = new SessionManager(this);

        // Login is the form shown on every fresh start; the other two are reached only through its
        // links.
        showLogin();
    }

    /**
     * With attachToRoot true, inflate returns container itself rather than the new form's root, so
     * callers search the whole container. That works only because removeAllViews first drops the
     * previous form; otherwise a repeated id could resolve to a view of the old form.
     */
    private View showForm(int layoutRes) {
        container.removeAllViews();
        return LayoutInflater.from(this).inflate(layoutRes, container, true);
    }

    // --- Login ---
    private void showLogin() {
        View form = showForm(R.layout.fragment_login);
        EditText etPhone = form.findViewById(R.id.etLoginPhone);
        EditText etPassword = form.findViewById(R.id.etLoginPassword);
        TextInputLayout tilPhone = form.findViewById(R.id.tilPhone);
        TextInputLayout tilPassword = form.findViewById(R.id.tilPassword);
        Button btnLogin = form.findViewById(R.id.btnLogin);

        form.findViewById(R.id.tvGoToRegister).setOnClickListener(v -> showRegister());
        form.findViewById(R.id.tvGoToForgot).setOnClickListener(v -> showForgot());

        btnLogin.setOnClickListener(v -> {
            // The phone is trimmed but the password is not, so leading or trailing spaces stay
            // part of the password.
            String phone = etPhone.getText().toString().trim();
            String password = etPassword.getText().toString();
            // Both errors are set or cleared before the early return, so each field shows its own
            // state; null clears an error left from an earlier tap.
            tilPhone.setError(phone.isEmpty() ? "Phone number is required" : null);
            tilPassword.setError(password.isEmpty() ? "Password is required" : null);
            if (phone.isEmpty() || password.isEmpty()) return;

            // Disabled while the request is in flight so repeated taps cannot send duplicate
            // logins; both callback paths turn it back on.
            btnLogin.setEnabled(false);
            apiService.loginUser(new AuthRequest(phone, password)).enqueue(new Callback<AuthResponse>() {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                    btnLogin.setEnabled(true);
                    AuthResponse body = response.body();
                    // All four checks must pass: an HTTP success with success false or no data
                    // still counts as a failure and goes to showMessage, which then shows the
                    // server's message.
                    if (response.isSuccessful() && body != null && body.success && body.data != null) {
                        AuthResponse.UserData user = body.data;
                        // String.valueOf stores user_id as text, whatever its type in
                        // AuthResponse.
                        sessionManager.createLoginSession(user.name, user.phone,
                                String.valueOf(user.user_id), user.email, user.token);
                        Toast.makeText(AuthActivity.this, "Welcome, " + user.name + "!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AuthActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK removes this activity and everything beneath
                        // it, so Back from MainActivity does not return to the sign-in screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        showMessage(response, "Login failed");
                    }
                }

                @Override
                public void onFailure(Call<AuthResponse> call, Throwable t) {
                    // Reached on transport failures such as no connection; only a generic toast is
                    // shown, since no server message exists.
                    btnLogin.setEnabled(true);
                    Toast.makeText(AuthActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    // --- Register ---
    private void showRegister() {
        View form = showForm(R.layout.fragment_register);
        EditText etName = form.findViewById(R.id.etRegName);
        EditText etPhone = form.findViewById(R.id.etRegPhone);
        EditText etEmail = form.findViewById(R.id.etRegEmail);
        EditText etPass = form.findViewById(R.id.etRegPass);
        EditText etAddress = form.findViewById(R.id.etRegAddress);
        EditText etDob = form.findViewById(R.id.etRegDob);
        Button btnRegister = form.findViewById(R.id.btnRegister);

        form.findViewById(R.id.tvBackToLogin).setOnClickListener(v -> showLogin());

        btnRegister.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            String password = etPass.getText().toString();
            String address = etAddress.getText().toString().trim();
            String dob = etDob.getText().toString().trim();

            // Every empty field gets its own error in one pass instead of stopping at the first,
            // so a user with three blanks sees all three at once.
            boolean missing = false;
            if (name.isEmpty()) { etName.setError("Name is required"); missing = true; }
            if (phone.isEmpty()) { etPhone.setError("Phone number is required"); missing = true; }
            if (email.isEmpty()) { etEmail.setError("Email is required"); missing = true; }
            if (password.isEmpty()) { etPass.setError("Password is required"); missing = true; }
            if (address.isEmpty()) { etAddress.setError("Address is required"); missing = true; }
            if (dob.isEmpty()) { etDob.setError("Date of birth is required"); missing = true; }
            if (missing) return;

            btnRegister.setEnabled(false);
            // Uses the six-argument AuthRequest constructor, so the order of the arguments has to
            // match it.
            apiService.registerUser(new AuthRequest(name, phone, email, password, address, dob))
                    .enqueue(new Callback<AuthResponse>() {
                        @Override
                        public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                            btnRegister.setEnabled(true);
                            AuthResponse body = response.body();
                            // Unlike login, no user data is needed here, because the user still
                            // has to log in after registering.
                            if (response.isSuccessful() && body != null && body.success) {
                                Toast.makeText(AuthActivity.this,
                                        body.message != null ? body.message : "Registration successful",
                                        Toast.LENGTH_SHORT).show();
                                // Inflates a fresh, empty login form; the typed registration
                                // values are discarded and the phone is not carried over.
                                showLogin();
                            } else {
                                showMessage(response, "Registration failed");
                            }
                        }

                        @Override
                        public void onFailure(Call<AuthResponse> call, Throwable t) {
                            btnRegister.setEnabled(true);
                            Toast.makeText(AuthActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                        }
                    });
        });
    }

    // --- Forgot password ---
    private void showForgot() {
        View form = showForm(R.layout.fragment_forgot);
        EditText etEmail = form.findViewById(R.id.etForgotEmail);
        Button btnReset = form.findViewById(R.id.btnResetPassword);

        form.findViewById(R.id.tvBackToLoginFromForgot).setOnClickListener(v -> showLogin());

        btnReset.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            // Only an empty field is rejected; the address format is left for the server to judge.
            if (email.isEmpty()) {
                etEmail.setError("Email is required");
                return;
            }
            btnReset.setEnabled(false);
            apiService.forgotPassword(new AuthRequest(email)).enqueue(new Callback<AuthResponse>() {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                    btnReset.setEnabled(true);
                    // Success and failure both go through showMessage, so the server's message is
                    // shown either way, and "Request failed" appears only when no message can be
                    // read at all.
                    showMessage(response, "Request failed");
                }

                @Override
                public void onFailure(Call<AuthResponse> call, Throwable t) {
                    btnReset.setEnabled(true);
                    Toast.makeText(AuthActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /** Shows the server's message from the body, or from an error body, or the fallback. */
    private void showMessage(Response<AuthResponse> response, String fallback) {
        // The body takes precedence whenever Retrofit could parse one. The error body is read only
        // when the body is null, as it is for non-2xx responses.
        String message = null;
        if (response.body() != null) {
            message = response.body().message;
        } else if (response.errorBody() != null) {
            try {
                // string() drains the error stream. Non-JSON content such as an HTML error page
                // makes Gson throw, which is swallowed so the fallback is used.
                AuthResponse error = new Gson().fromJson(response.errorBody().string(), AuthResponse.class);
                if (error != null) message = error.message;
            } catch (Exception ignored) {
            }
        }
        // An empty message is treated like a missing one, so the toast never shows blank text.
        Toast.makeText(this, message != null && !message.isEmpty() ? message : fallback, Toast.LENGTH_SHORT).show();
    }
}
