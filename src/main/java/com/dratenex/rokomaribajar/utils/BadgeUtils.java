/*
 * Keeps two badges in step with their sources. The cart count is fetched once per call from the
 * REST cart endpoint and summed over item quantities. The unread-message count is kept live by a
 * Firebase value listener on one chat room. All state is static: startMessageBadgeListener
 * detaches any earlier listener, records its room and attaches a new one, and
 * stopMessageBadgeListener detaches it. The refresh methods get an ApiService from RetrofitClient
 * and pass it to updateCartBadge, whose callbacks hand the total to updateBadgeCount.
 */
package com.dratenex.rokomaribajar.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dratenex.rokomaribajar.R;
import com.dratenex.rokomaribajar.models.CartModels;
import com.dratenex.rokomaribajar.network.ApiService;
import com.dratenex.rokomaribajar.network.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BadgeUtils {

    private static final String TAG = "BadgeUtils";
    /**
     * Fixed other party of every user's chat room; getChatRoomId pairs it with the user id.
     */
    private static final String COMPANY_ID = "company_admin"; // Define admin ID

    // Firebase references for message badge
    private static DatabaseReference messagesRef;
    private static ValueEventListener messageListener;
    // The room the listener above is attached to.
    private static String messageListenerRoom;
    /**
     * Last count computed by the message listener, and 0 until its first data arrives.
     */
    private static int currentUnreadCount = 0;

    public static void updateCartBadge(Context context, BottomNavigationView bottomNav, ApiService apiService) {
        if (bottomNav == null || apiService == null) return;

        apiService.getCartItems().enqueue(new Callback<CartModels.CartResponse>() {
            @Override
            public void onResponse(Call<CartModels.CartResponse> call, Response<CartModels.CartResponse> response) {
                // Quantities are summed rather than items counted, so two items with quantities 2
                // and 3 give 5.
                int totalQuantity = 0;

                if (response.isSuccessful() && response.body() != null) {
                    CartModels.CartResponse res = response.body();
                    if (res.success && res.items != null) {
                        for (CartModels.CartItem item : res.items) {
                            totalQuantity += item.quantity;
                        }
                    }
                }

                updateBadgeCount(bottomNav, totalQuantity);
            }

            @Override
            public void onFailure(Call<CartModels.CartResponse> call, Throwable t) {
                Log.e(TAG, "Failed to fetch cart count: " + t.getMessage());
            }
        });
    }

    public static void updateCartBadge(Context context, TextView badgeTextView, ApiService apiService) {
        if (badgeTextView == null || apiService == null) return;

        apiService.getCartItems().enqueue(new Callback<CartModels.CartResponse>() {
            @Override
            public void onResponse(Call<CartModels.CartResponse> call, Response<CartModels.CartResponse> response) {
                // Starting at 0 means an error response, success false or null items all yield 0,
                // which updateBadgeCount turns into a hidden badge.
                int totalQuantity = 0;

                if (response.isSuccessful() && response.body() != null) {
                    CartModels.CartResponse res = response.body();
                    if (res.success && res.items != null) {
                        for (CartModels.CartItem item : res.items) {
                            totalQuantity += item.quantity;
                        }
                    }
                }

                // Retrofit on Android delivers this callback on the main thread, so the view can
                // be updated here directly.
                updateBadgeCount(badgeTextView, totalQuantity);
            }

            @Override
            public void onFailure(Call<CartModels.CartResponse> call, Throwable t) {
                // On a network failure no update is made, and the badge keeps its previous value.
                Log.e(TAG, "Failed to fetch cart count: " + t.getMessage());
            }
        });
    }

    /**
     * The total from the bottom-navigation overload of updateCartBadge ends here, and the nav
     * badges are set only through updateMessageBadge.
     */
    public static void updateBadgeCount(BottomNavigationView bottomNav, int count) {
        // Intentionally does nothing
    }

    public static void updateBadgeCount(TextView badgeTextView, int count) {
        if (badgeTextView == null) return;

        // Zero or negative counts hide the view with GONE, which also frees its layout space. A
        // count of 7 is shown as the text 7.
        if (count > 0) {
            badgeTextView.setVisibility(View.VISIBLE);
            badgeTextView.setText(String.valueOf(count));
        } else {
            badgeTextView.setVisibility(View.GONE);
        }
    }

    public static void refreshCartBadge(Context context, BottomNavigationView bottomNav) {
        if (bottomNav == null) return;
        // Returns before a client is fetched when there is no view to update.
        ApiService apiService = RetrofitClient.getClient(context);
        updateCartBadge(context, bottomNav, apiService);
    }

    public static void refreshCartBadge(Context context, TextView badgeTextView) {
        if (badgeTextView == null) return;
        ApiService apiService = RetrofitClient.getClient(context);
        updateCartBadge(context, badgeTextView, apiService);
    }

    // ==================== MESSAGE BADGE FUNCTIONS ====================

    /**
     * Start listening for unread messages from Firebase
     */
    public static void startMessageBadgeListener(String userId, BottomNavigationView bottomNav) {
        // Null or empty ids are rejected before getChatRoomId, whose compareTo would throw on
        // null.
        if (userId == null || userId.isEmpty() || bottomNav == null) return;

        // Initialize Firebase reference
        if (messagesRef == null) {
            // Created once and kept for the process, so later starts and stops reuse the same
            // node.
            messagesRef = FirebaseDatabase.getInstance().getReference("messages");
        }

        // Create chat room ID
        String chatRoomId = getChatRoomId(userId, COMPANY_ID);

        // Remove old listener if exists
        if (messageListener != null) {
            // Removes the listener from the room stored at the last start, not from the new one,
            // so switching users detaches the old room's listener.
            messagesRef.child(messageListenerRoom).removeEventListener(messageListener);
        }

        // Create new listener
        messageListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int unreadCount = 0;

                if (snapshot.exists()) {
                    for (DataSnapshot msgSnapshot : snapshot.getChildren()) {
                        // A message counts only when isRead is exactly false and senderRole is
                        // admin, so a missing isRead counts as read. For example, admin-unread,
                        // admin-read and user-unread messages give 1.
                        Boolean isRead = msgSnapshot.child("isRead").getValue(Boolean.class);
                        String senderRole = msgSnapshot.child("senderRole").getValue(String.class);

                        // Count unread messages from admin
                        if (isRead != null && !isRead && senderRole != null && senderRole.equals("admin")) {
                            unreadCount++;
                        }
                    }
                }

                // Stored before the badge update so that getCurrentUnreadCount agrees with what is
                // shown.
                currentUnreadCount = unreadCount;
                updateMessageBadge(bottomNav, unreadCount);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error fetching messages: " + error.getMessage());
            }
        };

        messageListenerRoom = chatRoomId;
        // addValueEventListener fires once with the room's current contents and again on every
        // change, so the badge is filled right after starting.
        messagesRef.child(chatRoomId).addValueEventListener(messageListener);
    }

    /**
     * Stop listening for messages
     */
    public static void stopMessageBadgeListener(String userId) {
        if (messagesRef != null && messageListener != null && userId != null) {
            // Recomputes the room from the given id, so it matches the attached room only when the
            // caller passes the id used at start.
            String chatRoomId = getChatRoomId(userId, COMPANY_ID);
            messagesRef.child(chatRoomId).removeEventListener(messageListener);
            // Cleared so that the next start skips its removal step.
            messageListener = null;
        }
    }

    /**
     * Update message badge UI
     */
    public static void updateMessageBadge(BottomNavigationView bottomNav, int unreadCount) {
        if (bottomNav == null) return;

        // getOrCreateBadge builds a new badge if an earlier zero count removed it. Removing it,
        // instead of only hiding it, means every positive count after a zero starts from a fresh
        // badge.
        BadgeDrawable badge = bottomNav.getOrCreateBadge(R.id.nav_chat);

        if (unreadCount > 0) {
            badge.setVisible(true);
            badge.setNumber(unreadCount);
            badge.setBackgroundColor(0xFFF44336); // Red color
        } else {
            badge.setVisible(false);
            bottomNav.removeBadge(R.id.nav_chat);
        }
    }

    /**
     * Get current unread message count
     */
    public static int getCurrentUnreadCount() {
        return currentUnreadCount;
    }

    /**
     * Helper to generate chat room ID (the two IDs in sorted order)
     */
    private static String getChatRoomId(String userId1, String userId2) {
        // Ordering the ids with String.compareTo makes the result independent of argument order.
        // User id 01711 with company_admin gives 01711_company_admin, since 0 sorts before c.
        // Equal ids fall to the else branch and give the same string.
        if (userId1.compareTo(userId2) < 0) {
            return userId1 + "_" + userId2;
        } else {
            return userId2 + "_" + userId1;
        }
    }
}
