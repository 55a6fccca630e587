package com.dratenex.rokomaribajar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dratenex.rokomaribajar.models.AuthRequest;
import com.dratenex.rokomaribajar.models.AuthResponse;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.dratenex.rokomaribajar.utils.SessionManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/** Shared test plumbing: the shop stand-in, the host's Firebase start, and waiting on callbacks. */
public final class TestSupport {
    public static final String DEMO_PHONE = "01700000000";
    public static final String DEMO_PASSWORD = "demo1234";

    private TestSupport() {
    }

    /** Starts a fresh shop stand-in on a free port and points the app at it. */
    public static ShopServer startShop() {
        ShopServer shop = ShopServer.start(0);
        System.setProperty("rokomari.api", "http://localhost:" + shop.port() + "/");
        return shop;
    }

    /** Initializes FirebaseApp as the host does through the manifest's FirebaseInitProvider. */
    public static void startFirebase() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "com.dratenex.rokomaribajar.firebaseinitprovider");
    }

    /** Signs the demo user in against the stand-in and stores the session as the sign-in form does. */
    public static void signIn(Context context) throws Exception {
        AuthResponse.UserData data = RetrofitClient.getClient(context)
                .loginUser(new AuthRequest(DEMO_PHONE, DEMO_PASSWORD)).execute().body().data;
        new SessionManager(context).createLoginSession(data.name, data.phone, String.valueOf(data.user_id),
                data.email, data.token);
    }

    /** A fresh holder for the row at this position, bound through the list's own adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static RecyclerView.ViewHolder bound(RecyclerView rv, int position) {
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h;
    }

    /** The chip or check box in this group that shows the label. */
    public static CompoundButton labelled(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            CompoundButton button = (CompoundButton) group.getChildAt(i);
            if (button.getText().toString().equals(label)) return button;
        }
        throw new AssertionError("nothing labelled " + label);
    }

    /** Runs the main looper until the condition holds (network callbacks arrive there), or fails. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
