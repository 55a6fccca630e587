/*
 * Runs a one-to-one support chat between the logged-in user and a fixed admin id over Firebase
 * Realtime Database. onCreate checks the session, builds the views and references, then
 * loadUserInfo starts three things on the chat room: a child listener on the room under messages,
 * a value listener on the admin's users entry for the Online/Offline label, and a one-time welcome
 * post when the room is empty. Meanwhile collectDeviceInfo builds a device summary and asks public
 * IP services over OkHttp; the lookup's outcome triggers a write of the user's profile and device
 * fields under users. Text and picked images are pushed as Message objects carrying the same
 * device fields, images as scaled JPEG data URIs, and onResume repeats the IP lookup and marks
 * admin messages read.
 */
package com.dratenex.rokomaribajar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dratenex.rokomaribajar.adapters.MessageAdapter;
import com.dratenex.rokomaribajar.models.Message;
import com.dratenex.rokomaribajar.utils.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MessageActivity extends AppCompatActivity {

    private static final String TAG = "MessageActivity";
    /**
     * Fixed id of the support side; it is both the admin's key under users and one half of every
     * room id built by getChatRoomId.
     */
    private static final String COMPANY_ID = "company_admin";

    private RecyclerView rvMessages;
    private EditText etMessageInput;
    private ImageButton btnSendMessage, btnAttachImage;
    private ImageView btnBack;
    private TextView tvChatTitle, tvChatStatus;
    private ProgressBar progressBar;

    private MessageAdapter messageAdapter;
    private List<Message> messageList;
    private SessionManager sessionManager;
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference messagesRef;
    private DatabaseReference usersRef;
    /**
     * Kept so onDestroy can detach the listeners started in loadMessages and checkCompanyStatus.
     */
    private ChildEventListener messagesListener;
    private ValueEventListener companyStatusListener;

    /**
     * Set from the session phone in loadUserInfo, so userId and userPhone hold the same value; it
     * names the room, the users key, and is compared with each message's sender id.
     */
    private String userId;
    private String userName;
    private String userPhone;


    /**
     * Written from OkHttp callback threads in fetchFromIpService and read on the main thread by
     * saveUserToFirebase and the send methods; it stays null until the first lookup ends, so
     * messages sent before then carry a null IP.
     */
    private String ipAddress;
    private String appVersion;
    private String deviceInfo;

    /**
     * Set by openImagePicker; the file is deleted again in openImagePicker, onBackPressed and
     * onDestroy.
     */
    private Uri tempImageUri;
    private File tempImageFile;

    /**
     * At most one sound player is held; each play method releases the previous one before creating
     * the next.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Registered while the activity is constructed, as the Activity Result API requires before it
     * starts; on RESULT_OK the content Uri in the returned intent goes to processAndSendImage, and
     * a cancel or missing data does nothing.
     */
    private final ActivityResultLauncher<Intent> imagePickerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK &&
                                result.getData() != null) {
                            Uri selectedImage = result.getData().getData();
                            if (selectedImage != null) {
                                processAndSendImage(selectedImage);
                            }
                        }
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        sessionManager = new SessionManager(this);

        // Without a session nothing else is set up: the user is sent to AuthActivity and this
        // screen closes before any view or Firebase reference exists.
        if (!sessionManager.isLoggedIn()) {
            Toast.makeText(this, "Please login to access chat", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }


        // Order matters: loadUserInfo uses the views and references from the first two calls, and
        // collectDeviceInfo starts the IP lookup whose result calls saveUserToFirebase, which
        // needs userId already set.
        initViews();
        initFirebase();
        loadUserInfo();
        collectDeviceInfo();
    }

    private void initViews() {
        rvMessages = findViewById(R.id.rvMessages);
        etMessageInput = findViewById(R.id.etMessageInput);
        btnSendMessage = findViewById(R.id.btnSendMessage);
        btnAttachImage = findViewById(R.id.btnAttachImage);
        btnBack = findViewById(R.id.btnBack);
        tvChatTitle = findViewById(R.id.tvChatTitle);
        tvChatStatus = findViewById(R.id.tvChatStatus);


        progressBar = findViewById(R.id.progressBar);

        // The status shows Online until checkCompanyStatus reads the admin's lastActive.
        tvChatTitle.setText("Customer Support");
        tvChatStatus.setText("Online");


        messageList = new ArrayList<>();
        // userId is still null here because loadUserInfo runs later; that method attaches a
        // replacement adapter built with the real id.
        messageAdapter = new MessageAdapter(userId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom and in view.
        layoutManager.setStackFromEnd(true);
        rvMessages.setLayoutManager(layoutManager);
        rvMessages.setAdapter(messageAdapter);

        btnBack.setOnClickListener(v -> onBackPressed());
        btnSendMessage.setOnClickListener(v -> sendMessage());
        btnAttachImage.setOnClickListener(v -> openImagePicker());

        // Any editor action, such as the keyboard's send or done key, sends the current text;
        // returning true consumes the event.
        etMessageInput.setOnEditorActionListener((v, actionId, event) -> {
            sendMessage();
            return true;
        });
    }

    private void initFirebase() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        messagesRef = firebaseDatabase.getReference("messages");
        usersRef = firebaseDatabase.getReference("users");
    }

    private void loadUserInfo() {
        // The phone number serves as the user id, so the room id and the users key are both
        // derived from it.
        userId = sessionManager.getUserPhone();
        userName = sessionManager.getUserName();
        userPhone = sessionManager.getUserPhone();

        // The adapter from initViews was built with a null id; a new one is made with the real id
        // and put on the list.
        if (messageAdapter != null) {
            messageAdapter = new MessageAdapter(userId);
            rvMessages.setAdapter(messageAdapter);
        }

        // Also starts the status listener and the welcome check, all of which need userId.
        loadMessages();
    }

    private void collectDeviceInfo() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            appVersion = "Unknown";
        }

        String androidVersion = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;

        // For manufacturer acme, model X1, Android 10, API 29 and app version 1.2 this gives Acme
        // X1 | Android 10 (API 29) | App v1.2.
        deviceInfo = String.format("%s %s | Android %s (API %d) | App v%s",
                capitalize(Build.MANUFACTURER),
                Build.MODEL,
                androidVersion,
                sdkVersion,
                appVersion);


        // Asynchronous: deviceInfo and appVersion are ready now, but the profile write waits for
        // the IP lookup to finish.
        fetchPublicIPAddress();
    }


    // Tries the primary IP service first and falls back to the second one on failure
    private void fetchPublicIPAddress() {

        // If the first service fails, the Runnable queries the second with a null fallback, so a
        // failure there records Unknown and still saves the profile.
        fetchFromIpService("https://api.ipify.org?format=text",
                () -> {

                    fetchFromIpService("https://checkip.amazonaws.com", null);
                });
    }

    /**
     * A new client with 5-second connect and read timeouts is built per call; the request is
     * enqueued, so both callbacks run on an OkHttp worker thread and pass main-thread work back
     * through runOnUiThread.
     */
    private void fetchFromIpService(String url, Runnable onFail) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Failed to fetch public IP from: " + url, e);

                // With a fallback the next service is tried; on the last service the IP becomes
                // Unknown and the profile is still saved.
                if (onFail != null) {
                    onFail.run();
                } else {

                    ipAddress = "Unknown";
                    runOnUiThread(() -> saveUserToFirebase());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // The services answer with the address as plain text; trim drops any
                    // surrounding whitespace or trailing newline.
                    ipAddress = response.body().string().trim();

                    Log.d(TAG, "Public IP fetched from " + url + ": " + ipAddress);

                    runOnUiThread(() -> saveUserToFirebase());
                } else {
                    // A non-2xx reply or a missing body is handled like a network failure, after
                    // closing the response.
                    response.close();
                    if (onFail != null) {
                        onFail.run();
                    } else {
                        ipAddress = "Unknown";
                        runOnUiThread(() -> saveUserToFirebase());
                    }
                }
            }
        });
    }


    /**
     * Upper-cases only the first character; null and empty strings come back unchanged, so acme
     * becomes Acme.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }


    /**
     * Runs on the main thread after each IP lookup ends, including the ones from every onResume,
     * and replaces the user's whole users node with this map through setValue, so any other
     * children stored there are overwritten.
     */
    private void saveUserToFirebase() {
        if (userId == null || userId.isEmpty()) return;

        Map<String, Object> userData = new HashMap<>();
        userData.put("name", userName);
        userData.put("phone", userPhone);
        // lastActive and timestamp both hold the write time; lastActive is the field
        // checkCompanyStatus reads on the admin's entry.
        userData.put("lastActive", System.currentTimeMillis());
        userData.put("deviceInfo", deviceInfo);
        userData.put("ipAddress", ipAddress);
        userData.put("publicIpAddress", ipAddress);
        userData.put("appVersion", appVersion);
        userData.put("deviceId", Build.ID);
        userData.put("deviceSerial", Build.SERIAL);
        userData.put("androidVersion", Build.VERSION.RELEASE);
        userData.put("sdkVersion", Build.VERSION.SDK_INT);
        userData.put("manufacturer", Build.MANUFACTURER);
        userData.put("model", Build.MODEL);
        userData.put("brand", Build.BRAND);
        userData.put("fingerprint", Build.FINGERPRINT);
        userData.put("hardware", Build.HARDWARE);
        userData.put("product", Build.PRODUCT);
        userData.put("board", Build.BOARD);
        userData.put("timestamp", System.currentTimeMillis());

        usersRef.child(this.userId).setValue(userData)
                .addOnSuccessListener(aVoid ->
                        Log.d(TAG, "User data saved to Firebase with IP: " + ipAddress))
                .addOnFailureListener(e ->
                        Log.e(TAG, "Failed to save user data", e));
    }

    /**
     * Firebase first delivers every existing message in the room through onChildAdded and then
     * each new one, so history and live updates share one path.
     */
    private void loadMessages() {
        if (userId == null || userId.isEmpty()) return;

        String chatRoomId = getChatRoomId(this.userId, COMPANY_ID);

        messagesListener = messagesRef.child(chatRoomId).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Message message = snapshot.getValue(Message.class);
                if (message != null) {
                    // The push key is not part of the stored value, so it is copied from the
                    // snapshot.
                    message.setMessageId(snapshot.getKey());
                    messageAdapter.addMessage(message);
                    // Scrolls after every add, so loading history ends on the last message.
                    rvMessages.scrollToPosition(messageAdapter.getItemCount() - 1);


                    // Only messages whose sender id differs from the user's play the receive
                    // sound; the user's own sends, echoed back here, stay silent. Since history
                    // also arrives here, loading a room with admin messages plays the sound as
                    // they load.
                    if (!message.getSenderId().equals(userId)) {
                        playMessageReceiveSound();
                    }
                }
            }

            // Edits, removals and moves are ignored, so the list only grows while the screen is
            // open.
            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to load messages: " + error.getMessage());
            }
        });

        // Both run only after userId passed the check above.
        checkCompanyStatus();
        sendAutoWelcomeMessage();
    }

    /**
     * Reads the room once; only when it has no messages is a welcome message from the admin id
     * pushed, so a room with history gets no second greeting.
     */
    private void sendAutoWelcomeMessage() {
        if (userId == null || userId.isEmpty()) return;

        String chatRoomId = getChatRoomId(this.userId, COMPANY_ID);

        messagesRef.child(chatRoomId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists() || !snapshot.hasChildren()) {
                    long currentTime = System.currentTimeMillis();

                    // Fixed multi-line greeting posted as the admin's first message.
                    String welcomeMessage = "\u09b8\u09cd\u09ac\u09be\u0997\u09a4\u09ae! \ud83c\udf89\n\n" +
                            "\u0986\u09ae\u09b0\u09be \u0986\u09aa\u09a8\u09be\u0995\u09c7 Rokomari Bajar \u098f \u09b8\u09cd\u09ac\u09be\u0997\u09a4 \u099c\u09be\u09a8\u09be\u0987\u0964 \u0986\u09aa\u09a8\u09be\u09b0 \u09af\u09c7\u0995\u09cb\u09a8\u09cb \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8, \u0985\u09ad\u09bf\u09af\u09cb\u0997 \u09ac\u09be \u09aa\u09b0\u09be\u09ae\u09b0\u09cd\u09b6\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u0986\u09ae\u09be\u09a6\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09af\u09cb\u0997\u09be\u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8\u0964 \u0986\u09ae\u09be\u09a6\u09c7\u09b0 \u09b8\u09be\u09aa\u09cb\u09b0\u09cd\u099f \u099f\u09bf\u09ae \u09e8\u09ea/\u09ed \u0986\u09aa\u09a8\u09be\u09b0 \u09b8\u09c7\u09ac\u09be\u09af\u09bc \u09a8\u09bf\u09af\u09bc\u09cb\u099c\u09bf\u09a4\u0964\n\n" +
                            "\u0986\u09ae\u09be\u09a6\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09b8\u09b0\u09be\u09b8\u09b0\u09bf \u09af\u09cb\u0997\u09be\u09af\u09cb\u0997 \u0995\u09b0\u09a4\u09c7 \u099a\u09be\u0987\u09b2\u09c7 WhatsApp \u09a8\u09ae\u09cd\u09ac\u09b0 +8800000000000 \u098f \u09ae\u09c7\u09b8\u09c7\u099c \u0995\u09b0\u09c1\u09a8\u0964\n\n" +
                            "\u09a7\u09a8\u09cd\u09af\u09ac\u09be\u09a6! \ud83d\ude0a";

                    // Arguments follow the order used in sendMessage: sender id, name, phone,
                    // text, time, type, role; the admin id fills both id and phone, and the role
                    // admin is what markAllMessagesAsRead looks for.
                    Message autoMessage = new Message(
                            COMPANY_ID,
                            "Rokomari Bajar Support",
                            COMPANY_ID,
                            welcomeMessage,
                            currentTime,
                            "text",
                            "admin"
                    );

                    // push creates the key locally without a network round trip; a null key skips
                    // the write.
                    String messageId = messagesRef.child(chatRoomId).push().getKey();
                    if (messageId != null) {
                        messagesRef.child(chatRoomId).child(messageId).setValue(autoMessage)
                                .addOnSuccessListener(aVoid -> Log.d(TAG, "Auto welcome message sent successfully"))
                                .addOnFailureListener(e -> Log.e(TAG, "Failed to send welcome message", e));
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error checking chat history", error.toException());
            }
        });
    }

    private void checkCompanyStatus() {
        // Stays attached until onDestroy; every change to the admin's entry checks lastActive
        // against the current time.
        companyStatusListener = usersRef.child(COMPANY_ID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Long lastActive = snapshot.child("lastActive").getValue(Long.class);
                    if (lastActive != null) {
                        long diff = System.currentTimeMillis() - lastActive;
                        // Five minutes is 300000 ms; a lastActive 2 minutes old shows Online, one
                        // 6 minutes old shows Offline. A missing node or lastActive leaves the
                        // label as it was.
                        if (diff < 5 * 60 * 1000) {
                            tvChatStatus.setText("Online");
                        } else {
                            tvChatStatus.setText("Offline");
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void sendMessage() {
        String messageText = etMessageInput.getText().toString().trim();
        // Blank or whitespace-only input is dropped before anything is built.
        if (messageText.isEmpty()) return;

        if (userId == null || userId.isEmpty()) {
            Log.w(TAG, "User not logged in - cannot send message");
            return;
        }

        long currentTime = System.currentTimeMillis();

        // The session phone is passed both as id and as phone, since userId is that same value.
        Message message = new Message(userId, userName, userPhone,
                messageText, currentTime, "text", "user");


        // Each message carries the device and IP fields that saveUserToFirebase also writes;
        // ipAddress is whatever the last lookup set, which can be null or Unknown.
        message.setIpAddress(ipAddress);
        message.setPublicIpAddress(ipAddress);
        message.setDeviceModel(deviceInfo);
        message.setAndroidVersion(Build.VERSION.RELEASE);
        message.setAppVersion(appVersion);
        message.setDeviceId(Build.ID);
        message.setDeviceSerial(Build.SERIAL);
        message.setTimestamp(currentTime);

        String chatRoomId = getChatRoomId(this.userId, COMPANY_ID);
        String messageId = messagesRef.child(chatRoomId).push().getKey();

        if (messageId != null) {
            // The input is cleared only after the write succeeds, so on failure the text stays for
            // another try; the message itself appears in the list through the room listener, not
            // here.
            messagesRef.child(chatRoomId).child(messageId).setValue(message)
                    .addOnSuccessListener(aVoid -> {
                        etMessageInput.setText("");
                        playMessageSendSound();
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Failed to send message", e);
                    });
        }
    }

    private void openImagePicker() {
        try {

            // The prefix is JPEG_, the local time as yyyyMMdd_HHmmss and an underscore;
            // createTempFile adds a random part and the .jpg suffix.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Any failure creating this file means the picker is never launched. The file of an
            // earlier tap is deleted here, and the last one on leaving.
            if (tempImageFile != null) tempImageFile.delete();
            tempImageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            // The authority string has to match a FileProvider declared for the app, or
            // getUriForFile throws and the picker is not opened.
            tempImageUri = FileProvider.getUriForFile(this,
                    "com.dratenex.rokomaribajar.fileprovider",
                    tempImageFile);

            // The gallery pick is limited to image types; its result reaches imagePickerLauncher.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            imagePickerLauncher.launch(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error creating temp file", e);
        }
    }

    /**
     * Shows progress and disables attaching, then decodes, shrinks and encodes on a background
     * thread; the spinner and button come back either in the failure path here or when
     * sendImageMessageWithBase64's write finishes.
     */
    private void processAndSendImage(Uri imageUri) {
        if (userId == null || userId.isEmpty()) {
            Log.w(TAG, "User not logged in - cannot send image");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        btnAttachImage.setEnabled(false);

        new Thread(() -> {
            try {

                Bitmap bitmap;
                try {
                    InputStream inputStream = getContentResolver().openInputStream(imageUri);
                    if (inputStream == null) {
                        throw new Exception("Cannot open image");
                    }
                    // decodeStream returns null rather than throwing for data it can't decode,
                    // which the check below turns into a failure.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error reading image", e);
                    throw new Exception("Failed to read image: " + e.getMessage());
                }

                if (bitmap == null) {
                    throw new Exception("Failed to decode image");
                }

                Log.d(TAG, "Original size: " + bitmap.getWidth() + "x" + bitmap.getHeight());


                // Scale down so the longer side is at most 800px
                float maxSize = 800;
                // The smaller ratio fits both sides within 800; 1600x1200 gives min(0.5, 0.667) =
                // 0.5 and becomes 800x600. Images already within 800 on both sides have a ratio of
                // 1 or more and are never scaled up.
                float ratio = Math.min(
                        maxSize / bitmap.getWidth(),
                        maxSize / bitmap.getHeight());

                if (ratio < 1) {
                    int width = Math.round(bitmap.getWidth() * ratio);
                    int height = Math.round(bitmap.getHeight() * ratio);
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    Log.d(TAG, "Resized to: " + width + "x" + height);
                }


                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int quality = 70;
                // JPEG at quality 70 first; output over 1048576 bytes is redone at 50, and a
                // result still over that limit aborts the send.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                byte[] imageBytes = outputStream.toByteArray();


                // Retry at lower quality if still above 1MB
                if (imageBytes.length > 1024 * 1024) {
                    outputStream = new ByteArrayOutputStream();
                    quality = 50;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                    imageBytes = outputStream.toByteArray();
                }

                // Once the bytes exist the bitmap is no longer used, so its pixel memory is freed
                // before the larger Base64 string is built.
                bitmap.recycle();

                if (imageBytes.length > 1024 * 1024) {
                    throw new Exception("Image too large even after compression. Max 1MB allowed.");
                }


                // Base64 grows the data by a third and DEFAULT wraps lines every 76 characters;
                // 600000 bytes become 800000 characters plus newlines.
                String base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                Log.d(TAG, "Base64 size: " + base64Image.length() + " chars");


                // The data URI keeps the image inline in the message value, with no separate file
                // upload.
                String dataUri = "data:image/jpeg;base64," + base64Image;


                // The Firebase write and view changes happen back on the main thread.
                runOnUiThread(() -> sendImageMessageWithBase64(dataUri));

            } catch (Exception e) {
                Log.e(TAG, "Error processing image", e);
                // A read, decode or size failure only logs and re-enables attaching; no message is
                // sent.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnAttachImage.setEnabled(true);
                });
            }
        }).start();
    }

    private void sendImageMessageWithBase64(String dataUri) {
        long currentTime = System.currentTimeMillis();

        // This constructor takes the data URI as an extra argument after the visible caption, with
        // type image.
        Message message = new Message(userId, userName, userPhone,
                "\ud83d\udcf7 Image", dataUri, currentTime, "image", "user");


        message.setIpAddress(ipAddress);
        message.setPublicIpAddress(ipAddress);
        message.setDeviceModel(deviceInfo);
        message.setAndroidVersion(Build.VERSION.RELEASE);
        message.setAppVersion(appVersion);
        message.setDeviceId(Build.ID);
        message.setDeviceSerial(Build.SERIAL);
        message.setTimestamp(currentTime);

        String chatRoomId = getChatRoomId(userId, COMPANY_ID);
        String messageId = messagesRef.child(chatRoomId).push().getKey();

        if (messageId != null) {
            // Both outcomes hide the progress bar and re-enable attaching; only success plays the
            // send sound.
            messagesRef.child(chatRoomId).child(messageId).setValue(message)
                    .addOnSuccessListener(aVoid -> {
                        progressBar.setVisibility(View.GONE);
                        btnAttachImage.setEnabled(true);
                        playMessageSendSound();
                    })
                    .addOnFailureListener(e -> {
                        progressBar.setVisibility(View.GONE);
                        btnAttachImage.setEnabled(true);
                        Log.e(TAG, "Failed to save message", e);
                    });
        }
    }


    // Orders both ids so the same pair always maps to the same room
    private String getChatRoomId(String userId1, String userId2) {
        if (userId1.compareTo(userId2) < 0) {
            return userId1 + "_" + userId2;
        } else {
            return userId2 + "_" + userId1;
        }
    }

    /**
     * Releases any player still held, then creates a fresh one from the raw resource; create
     * returns null when the resource can't be prepared, and then nothing plays.
     */
    private void playMessageSendSound() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }


            mediaPlayer = MediaPlayer.create(this, R.raw.message_send);
            if (mediaPlayer != null) {
                // The completion listener releases its own player and clears the field only if it
                // still points to it, so a newer player started in between is kept.
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    if (mediaPlayer == mp) mediaPlayer = null;
                });
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing send sound", e);
        }
    }

    /**
     * Same release-and-replace pattern as playMessageSendSound, using the receive sound.
     */
    private void playMessageReceiveSound() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = MediaPlayer.create(this, R.raw.message_receive);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    if (mediaPlayer == mp) mediaPlayer = null;
                });
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing receive sound", e);
        }
    }

    /**
     * Each return to the screen repeats the IP lookup, which rewrites the user's profile again,
     * and marks admin messages read; this also happens right after onCreate's setup.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fetchPublicIPAddress();

        markAllMessagesAsRead();
    }

    /**
     * Reads the room once and sets isRead to true only for messages whose role is admin and whose
     * isRead is stored as false; messages with no isRead or no role are left alone.
     */
    private void markAllMessagesAsRead() {
        if (userId == null || userId.isEmpty()) return;

        String chatRoomId = getChatRoomId(this.userId, COMPANY_ID);

        messagesRef.child(chatRoomId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot messageSnapshot : snapshot.getChildren()) {
                        Boolean isRead = messageSnapshot.child("isRead").getValue(Boolean.class);
                        String senderRole = messageSnapshot.child("senderRole").getValue(String.class);


                        if (isRead != null && !isRead && senderRole != null && senderRole.equals("admin")) {
                            // Each match is a separate write to that message's isRead child.
                            messageSnapshot.getRef().child("isRead").setValue(true);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error marking messages as read: " + error.getMessage());
            }
        });
    }

    @Override
    public void onBackPressed() {

        // The picker temp file is removed here; onDestroy also removes it when leaving another way.
        if (tempImageFile != null && tempImageFile.exists()) {
            tempImageFile.delete();
        }


        // The player is released before leaving so no sound outlives the screen.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (tempImageFile != null) tempImageFile.delete();
        // The chat and status listeners would otherwise keep this closed screen updating.
        if (messagesListener != null) {
            // The room id is rebuilt from userId the same way loadMessages built it, so the
            // listener comes off the location it was added to.
            messagesRef.child(getChatRoomId(userId, COMPANY_ID)).removeEventListener(messagesListener);
            usersRef.child(COMPANY_ID).removeEventListener(companyStatusListener);
        }
    }
}
