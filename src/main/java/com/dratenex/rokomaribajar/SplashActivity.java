/*
 * Shows the splash layout, then waits on a main-thread Handler before reading the login state from
 * SessionManager once and opening the matching screen. The activity finishes itself after that.
 * The single pending callback lives on that handler, which onDestroy clears.
 */
package com.dratenex.rokomaribajar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dratenex.rokomaribajar.utils.SessionManager;

/**
 * Splash screen that, after a short delay, sends a logged-in user to
 * MainActivity and everyone else to AuthActivity.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Delay in milliseconds: 1500 is one and a half seconds before checkLoginAndRedirect runs.
     */
    private static final long SPLASH_DELAY = 1500;
    /**
     * Bound to the main looper so the delayed redirect runs on the UI thread, where the Toast and
     * startActivity calls must happen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Created once and captured by the lambda, so the delayed check reads the session through
        // this instance.
        SessionManager sessionManager = new SessionManager(this);

        // Wait then check login status
        handler.postDelayed(() -> checkLoginAndRedirect(sessionManager),
                SPLASH_DELAY);
    }

    private void checkLoginAndRedirect(SessionManager sessionManager) {

        if (sessionManager.isLoggedIn()) {
            Log.d(TAG, "User is permanently logged in. Redirecting to MainActivity.");
            Log.d(TAG, "User: " + sessionManager.getUserName() + " (" + sessionManager.getUserPhone() + ")");
            Log.d(TAG, "Days since login: " + sessionManager.getDaysSinceLogin());

            // Show welcome back message
            Toast.makeText(this,
                    "Welcome back, " + sessionManager.getUserName() + "!",
                    Toast.LENGTH_SHORT).show();

            // User is logged in → MainActivity
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);

        } else {
            Log.d(TAG, "User not logged in. Redirecting to AuthActivity.");

            // User not logged in → AuthActivity
            Intent authIntent = new Intent(SplashActivity.this, AuthActivity.class);
            // Same flags as the logged-in branch, so both targets are launched the same way.
            authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(authIntent);
        }

        // Runs after either branch, so the splash is closed once its target has been started.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends opens nothing.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
