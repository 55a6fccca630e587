package com.dratenex.rokomaribajar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratenex.rokomaribajar.network.RetrofitClient;

/**
 * Session Management - Keeps users logged in until they log out
 * 
 * Session data is stored in SharedPreferences and includes:
 * - User credentials (phone, name, ID, email)
 * - Authentication token
 * - Device ID
 * - Login timestamp
 */
public class SessionManager {

    private static final String PREF_NAME = "RokomariSession";
    private static final String TAG = "SessionManager";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_USER_PHONE = "userPhone";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_EMAIL = "userEmail";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_LOGIN_TIMESTAMP = "loginTimestamp";
    private static final String KEY_DEVICE_ID = "deviceId";

    private SharedPreferences sharedPreferences;
    /**
     * One Editor is kept for the instance. Each method's puts are staged on it and written by that
     * method's apply or commit.
     */
    private SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * Create permanent login session
     * User will remain logged in until logout
     */
    public void createLoginSession(String userName, String userPhone, String userId, String userEmail, String authToken) {
        Log.d(TAG, "Creating permanent login session for user: " + userPhone);
        
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_USER_NAME, userName);
        editor.putString(KEY_USER_PHONE, userPhone);
        editor.putString(KEY_USER_ID, userId);
        // A null email is stored as empty. For the other strings, putString with null removes the
        // key, and its getter then returns "".
        editor.putString(KEY_USER_EMAIL, userEmail != null ? userEmail : "");
        editor.putString(KEY_AUTH_TOKEN, authToken);
        editor.putLong(KEY_LOGIN_TIMESTAMP, System.currentTimeMillis());
        
        // Generate and store device ID if not exists
        if (!sharedPreferences.contains(KEY_DEVICE_ID)) {
            editor.putString(KEY_DEVICE_ID, generateDeviceId());
        }
        
        editor.apply(); // Use apply for async save
        Log.d(TAG, "Permanent session created successfully. User will stay logged in forever.");
    }

    /**
     * Create login session without ID or email
     */
    public void createLoginSession(String userName, String userPhone, String authToken) {
        // Without an id the phone stands in for it, as the chat does, so isLoggedIn holds.
        createLoginSession(userName, userPhone, userPhone, "", authToken);
    }

    /**
     * Check if user is logged in
     * Returns true if user has an active session
     */
    public boolean isLoggedIn() {
        boolean isLoggedIn = sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false);
        String authToken = sharedPreferences.getString(KEY_AUTH_TOKEN, "");
        String userId = sharedPreferences.getString(KEY_USER_ID, "");
        
        // User is logged in if:
        // 1. isLoggedIn flag is true
        // 2. Has auth token
        // 3. Has user ID
        boolean hasValidSession = isLoggedIn && !authToken.isEmpty() && !userId.isEmpty();
        
        Log.d(TAG, "isLoggedIn check: " + hasValidSession + 
              " (isLoggedIn=" + isLoggedIn + 
              ", hasToken=" + !authToken.isEmpty() + 
              ", hasUserId=" + !userId.isEmpty() + ")");
        
        return hasValidSession;
    }

    /**
     * Get authentication token
     */
    public String getAuthToken() {
        return sharedPreferences.getString(KEY_AUTH_TOKEN, "");
    }

    /**
     * Update authentication token
     */
    public void updateAuthToken(String authToken) {
        editor.putString(KEY_AUTH_TOKEN, authToken);
        editor.apply();
    }

    /**
     * Refresh session timestamp
     * Updates the login timestamp
     */
    public void refreshSession() {
        // The timestamp is only updated when the full login check passes.
        if (isLoggedIn()) {
            editor.putLong(KEY_LOGIN_TIMESTAMP, System.currentTimeMillis());
            editor.apply();
            Log.d(TAG, "Session refreshed (permanent session - no expiration)");
        }
    }

    /**
     * Get device ID
     * Returns unique device identifier
     */
    public String getDeviceId() {
        String deviceId = sharedPreferences.getString(KEY_DEVICE_ID, "");
        if (deviceId.isEmpty()) {
            deviceId = generateDeviceId();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.apply();
        }
        return deviceId;
    }

    /**
     * Generate unique device ID
     */
    private String generateDeviceId() {
        // The format is ANDROID_<millis>_<random double in [0,1)>, for example ANDROID_1000_0.25.
        return "ANDROID_" + System.currentTimeMillis() + "_" + Math.random();
    }

    /**
     * Get login timestamp
     */
    public long getLoginTimestamp() {
        return sharedPreferences.getLong(KEY_LOGIN_TIMESTAMP, 0);
    }
    
    /**
     * Get days since login
     */
    public long getDaysSinceLogin() {
        long loginTime = sharedPreferences.getLong(KEY_LOGIN_TIMESTAMP, 0);
        // Zero means no timestamp is stored, so this returns 0 rather than the days since the
        // epoch.
        if (loginTime == 0) return 0;
        
        // Counts whole days, rounded down, at 86,400,000 ms per day, so 36 hours since login gives
        // 1.
        long daysDiff = (System.currentTimeMillis() - loginTime) / (24 * 60 * 60 * 1000);
        return daysDiff;
    }

    public String getUserPhone() {
        return sharedPreferences.getString(KEY_USER_PHONE, "");
    }

    public String getUserName() {
        return sharedPreferences.getString(KEY_USER_NAME, "");
    }

    public String getUserId() {
        return sharedPreferences.getString(KEY_USER_ID, "");
    }

    public String getUserEmail() {
        return sharedPreferences.getString(KEY_USER_EMAIL, "");
    }

    /**
     * Get complete user session data
     */
    public UserSession getUserSession() {
        // Returns null when there is no valid session, so callers must check before reading
        // fields.
        if (!isLoggedIn()) {
            return null;
        }
        
        return new UserSession(
            getUserId(),
            getUserName(),
            getUserPhone(),
            getUserEmail(),
            getAuthToken()
        );
    }

    /**
     * Logout user and clear session
     */
    public void logoutUser() {
        Log.d(TAG, "Logging out user: " + getUserPhone());
        
        // Clear all preferences
        editor.clear();
        // clear also drops the device id and the login timestamp, so the next login gets a new
        // device id and isFirstLogin is true again. commit writes synchronously, so a read right
        // after sees the cleared values.
        editor.commit(); // Use commit to ensure data is cleared immediately
        
        // Clear cookies
        RetrofitClient.clearCookies();
        
        Log.d(TAG, "User logged out successfully");
    }
    
    /**
     * Check if this is the first login
     */
    public boolean isFirstLogin() {
        return !sharedPreferences.contains(KEY_LOGIN_TIMESTAMP);
    }

    /**
     * User session data class
     */
    public static class UserSession {
        public final String userId;
        public final String name;
        public final String phone;
        public final String email;
        public final String authToken;

        public UserSession(String userId, String name, String phone, String email, String authToken) {
            this.userId = userId;
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.authToken = authToken;
        }
    }
}
