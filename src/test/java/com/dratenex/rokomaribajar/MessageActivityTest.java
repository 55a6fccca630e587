/*
 * Tests the support chat, MessageActivity, against FirebaseDatabase, which is reset before each
 * test, with a signed-in user. Messages live under one room path built from the user's phone, and
 * the admin's presence lives under users/company_admin/lastActive. Helpers read nodes back through
 * single-value listeners, write admin messages and set last-active times, idling the main looper
 * so the callbacks have run. The tests cover the welcome in an empty room, sending text and
 * images, the saved user record, read marking, online status, and that a destroyed chat stops
 * following the room.
 */
package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dratenex.rokomaribajar.models.Message;
import com.dratenex.rokomaribajar.utils.SessionManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    static final String PHONE = "01711111111";
    /**
     * The room key joins the user's phone with company_admin, so signIn must use this same phone
     * for the activity to open this room.
     */
    static final String ROOM = "messages/" + PHONE + "_company_admin";

    @Before
    public void setUp() {
        // Clears data left by earlier tests, so room counts start from zero.
        FirebaseDatabase.resetForTests();
        signIn(RuntimeEnvironment.getApplication());
    }

    static void signIn(Context context) {
        // The phone given here becomes the senderId of the user's own messages.
        new SessionManager(context).createLoginSession("Rahim", PHONE, "7", "rahim@example.com", "token-7");
    }

    /** The node at path as the stand-in holds it now. */
    static DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand back its result; it stays null if
        // the listener has not run before the idle.
        DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) { out[0] = s; }
            @Override public void onCancelled(@NonNull DatabaseError e) { }
        });
        // Listener callbacks are delivered on the main looper, so without this idle out[0] would
        // still be null on return.
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    static List<DataSnapshot> room() {
        List<DataSnapshot> out = new ArrayList<>();
        // Children come in key order, and push keys sort by creation, so index 0 is the oldest
        // message.
        for (DataSnapshot s : read(ROOM).getChildren()) out.add(s);
        return out;
    }

    /** Writes a message into the room as the admin panel would. */
    static void postAsAdmin(String text, boolean read) {
        // The sender fields and the admin role mark the message as coming from support,
        // timestamped now.
        Message m = new Message("company_admin", "Support", "company_admin", text,
                System.currentTimeMillis(), "text", "admin");
        // The read flag is set explicitly so tests can check that the activity marks the message
        // read.
        m.setIsRead(read);
        // There is no idle here; in each test the write is followed by adminActiveMinutesAgo or
        // open, and both of them idle.
        FirebaseDatabase.getInstance().getReference(ROOM).push().setValue(m);
    }

    private static void adminActiveMinutesAgo(int minutes) {
        FirebaseDatabase.getInstance().getReference("users/company_admin/lastActive")
                .setValue(System.currentTimeMillis() - minutes * 60_000L);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MessageActivity open() {
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Idles so the initial listeners, including the welcome written into an empty room, have
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String field(DataSnapshot s, String name) {
        return s.child(name).getValue(String.class);
    }

    @Test
    public void emptyRoomGetsWelcomeAndTypedTextLandsInTheRoom() {
        MessageActivity a = open();
        RecyclerView rv = a.findViewById(R.id.rvMessages);
        // An empty room gets one welcome message from company_admin.
        assertEquals(1, room().size());
        assertEquals("company_admin", field(room().get(0), "senderId"));
        assertEquals(1, rv.getAdapter().getItemCount());

        EditText input = a.findViewById(R.id.etMessageInput);
        // Padding is trimmed before the text is stored.
        input.setText("  Where is my order?  ");
        a.findViewById(R.id.btnSendMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<DataSnapshot> room = room();
        assertEquals(2, room.size());
        assertEquals("Where is my order?", field(room.get(1), "message"));
        assertEquals(PHONE, field(room.get(1), "senderId"));
        assertEquals("user", field(room.get(1), "senderRole"));
        // The input is cleared after sending, and the list grows to two.
        assertEquals("", input.getText().toString());
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void userRecordIsSavedWithDeviceInfoThoughTheIpLookupFails() {
        open();
        // The user record is written asynchronously, so the read is polled.
        waitFor(() -> read("users/" + PHONE).exists());
        DataSnapshot user = read("users/" + PHONE);
        assertEquals("Rahim", field(user, "name"));
        // ipAddress falls back to Unknown when the lookup fails.
        assertEquals("Unknown", field(user, "ipAddress"));
        assertTrue(field(user, "deviceInfo").contains("Android"));
    }

    @Test
    public void adminReplyShowsIsMarkedReadAndStatusFollowsLastActive() {
        postAsAdmin("Your order ships today", false);
        adminActiveMinutesAgo(10);
        MessageActivity a = open();
        TextView status = a.findViewById(R.id.tvChatStatus);
        RecyclerView rv = a.findViewById(R.id.rvMessages);
        // Measure and layout so that position 0 has a bound view holder.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);

        assertEquals(1, rv.getAdapter().getItemCount()); // no welcome in a room with messages
        TextView text = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvMessageText);
        assertEquals("Your order ships today", text.getText().toString());
        // Showing an admin message flags it read in the database.
        assertEquals(Boolean.TRUE, room().get(0).child("isRead").getValue(Boolean.class));
        // 10 minutes since last active shows Offline and 1 minute shows Online, so the cutoff lies
        // between them.
        assertEquals("Offline", status.getText().toString());

        adminActiveMinutesAgo(1);
        assertEquals("Online", status.getText().toString());
    }

    @Test
    public void aClosedChatNoLongerFollowsTheRoom() {
        ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = c.get().findViewById(R.id.rvMessages);
        TextView status = c.get().findViewById(R.id.tvChatStatus);
        // Full teardown before the admin writes anything.
        c.pause().stop().destroy();

        postAsAdmin("Are you still there?", false);
        adminActiveMinutesAgo(10);
        assertEquals(1, rv.getAdapter().getItemCount()); // the welcome only
        // The status still reads Online although last active is now 10 minutes ago, so the
        // presence listener was removed along with the room listener.
        assertEquals("Online", status.getText().toString());
    }

    /**
     * Native graphics mode gives real PNG and JPEG encoding and decoding, so the sent image's
     * pixel size can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageIsSentAsScaledJpegDataUri() throws Exception {
        MessageActivity a = open();
        File png = new File(a.getCacheDir(), "pick.png");
        // 1600 x 400, a 4:1 picture wider than the size the chat sends.
        Bitmap picture = Bitmap.createBitmap(1600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        a.findViewById(R.id.btnAttachImage).performClick();
        // Attach starts a pick for a result, which the test answers with the file's Uri, as a
        // gallery would.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // The image message arrives asynchronously, so the room is polled until it holds two
        // messages.
        waitFor(() -> room().size() == 2);
        DataSnapshot sent = room().get(1);
        assertEquals("image", field(sent, "type"));
        String uri = field(sent, "imageUrl");
        String prefix = "data:image/jpeg;base64,";
        assertTrue(uri.startsWith(prefix));
        byte[] jpeg = Base64.decode(uri.substring(prefix.length()), Base64.DEFAULT);
        Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Scaled to 800 wide with the aspect kept: 1600 x 400 halves to 800 x 200.
        assertEquals(800, scaled.getWidth());
        assertEquals(200, scaled.getHeight());
    }
}
