/*
 * Runs a started Android service that watches the announcements node of the Firebase Realtime
 * Database and posts a system notification for each announcement whose time window covers the
 * present. onCreate sets up the database reference and the notification channel before
 * onStartCommand attaches the child listener, so the channel exists before any notify. Each added
 * or changed child goes through processAnnouncement, which checks startAt and endAt in seconds. It
 * records the child key in SharedPreferences so that a key is notified only once. onDestroy
 * detaches the listener.
 */
package com.dratenex.rokomaribajar.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dratenex.rokomaribajar.MainActivity;
import com.dratenex.rokomaribajar.R;
import com.dratenex.rokomaribajar.models.Announcement;

public class NotificationService extends Service {
    /**
     * Channel id used both by createNotificationChannel and by the builder in showNotification. On
     * Android 8 and later a notification posted to a channel that was never created is not shown.
     */
    private static final String CHANNEL_ID = "rokomari_announcements";
    /**
     * Preferences file holding one true flag per announcement key already shown; this class only
     * ever adds entries.
     */
    private static final String PREF_NAME = "AnnouncePrefs";
    private DatabaseReference dbRef;
    private ChildEventListener announcementListener;
    private int notificationId = (int) System.currentTimeMillis();

    @Override
    public void onCreate() {
        super.onCreate();
        dbRef = FirebaseDatabase.getInstance().getReference("announcements");
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        listenForAnnouncements();
        return START_STICKY; // This ensures the service is restarted if killed
    }

    private void listenForAnnouncements() {
        // Each start replaces the listener of the one before; onDestroy removes the last.
        if (announcementListener != null) dbRef.removeEventListener(announcementListener);
        announcementListener = dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // onChildAdded fires for every existing child when the listener attaches, not just
                // for new ones. Each restart therefore re-checks all announcements and depends on
                // the shown-keys store to avoid repeats.
                processAnnouncement(snapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // An edited announcement whose key is already marked does not notify again. One
                // that was outside its window when added can notify later, but only once its
                // window is open and a change event arrives.
                processAnnouncement(snapshot);
            }

            @Override public void onChildRemoved(@NonNull DataSnapshot snapshot) {}
            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}
            // Cancellation is ignored, so after it the service keeps running but gets no further
            // announcements.
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void processAnnouncement(DataSnapshot snapshot) {
        try {
            Announcement announcement = snapshot.getValue(Announcement.class);
            String id = snapshot.getKey();
            if (announcement != null) {
                // startAt and endAt are compared in seconds, and a null endAt means no end. With
                // startAt 1000, endAt null and now 1500 the announcement is shown; with endAt 1200
                // it counts as expired.
                long nowSeconds = System.currentTimeMillis() / 1000;
                boolean hasStarted = nowSeconds >= announcement.getStartAt();
                boolean isNotExpired = (announcement.getEndAt() == null || nowSeconds <= announcement.getEndAt());

                if (hasStarted && isNotExpired && !isNotificationShown(id)) {
                    showNotification(announcement.getTitle(), announcement.getDescription());
                    // The key is marked only after notify returns, so an exception in
                    // showNotification leaves it unmarked for the next event.
                    markNotificationAsShown(id);
                }
            }
        } catch (Exception e) {
            // Failures while mapping or notifying are only logged, so the exception does not
            // propagate out of the listener callback.
            Log.e("NotifService", "Error parsing: " + e.getMessage());
        }
    }

    private void showNotification(String title, String description) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an identical intent give every notification the same PendingIntent.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // PRIORITY_HIGH governs heads-up display below Android 8; from Android 8 on, the channel's
        // IMPORTANCE_HIGH does.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids count up from the start time in milliseconds cut to an int, so each notification
        // gets its own slot instead of replacing the last one, even within one millisecond.
        nm.notify(notificationId++, builder.build());
    }

    private void createNotificationChannel() {
        // Creating a channel whose id already exists keeps the existing one and its importance, so
        // running this on each onCreate adds no duplicates.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Rokomari Announcements", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Offers and Updates");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private boolean isNotificationShown(String id) {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(id, false);
    }

    private void markNotificationAsShown(String id) {
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putBoolean(id, true).apply();
    }

    /**
     * Returning null makes this a started-only service that clients cannot bind to.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Uses the same dbRef the listener was added to. Removing the listener before
        // super.onDestroy stops database callbacks into a finished service.
        if (announcementListener != null) dbRef.removeEventListener(announcementListener);
        super.onDestroy();
    }
}
