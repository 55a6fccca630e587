package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.dratenex.rokomaribajar.models.CartModels;
import com.dratenex.rokomaribajar.network.RetrofitClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {
    private ShopServer shop;
    private Context context;

    @Before
    public void setUp() throws Exception {
        shop = TestSupport.startShop();
        context = RuntimeEnvironment.getApplication();
        TestSupport.signIn(context);
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    @Test
    public void listsCartLinesWithTotalAndRemovesOne() throws Exception {
        // Bluetooth Speaker 1850 x 2 and Thakurmar Jhuli 400 x 1.
        assertTrue(RetrofitClient.getClient(context).addToCart(14, 2, "", "").execute().body().success);
        assertTrue(RetrofitClient.getClient(context).addToCart(23, 1, "", "").execute().body().success);

        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvCartItems);
        TextView total = activity.findViewById(R.id.tvCartTotal);
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);
        assertEquals("Total: ৳4100.0", total.getText().toString());
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bluetooth Speaker", ((TextView) first.findViewById(R.id.tvCartName)).getText().toString());
        assertEquals("Qty: 2", ((TextView) first.findViewById(R.id.tvCartQty)).getText().toString());

        first.findViewById(R.id.btnCartRemove).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Total: ৳400.0", total.getText().toString());
        assertEquals("Item Removed", ShadowToast.getTextOfLatestToast());
        List<CartModels.CartItem> left = RetrofitClient.getClient(context).getCartItems().execute().body().items;
        assertEquals(1, left.size());
        assertEquals(23, left.get(0).productId);
    }

    @Test
    public void twoQuickRemovalsTakeOutBothRows() throws Exception {
        assertTrue(RetrofitClient.getClient(context).addToCart(14, 1, "", "").execute().body().success);
        assertTrue(RetrofitClient.getClient(context).addToCart(23, 1, "", "").execute().body().success);
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvCartItems);
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);

        // Both taps land before either reply.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnCartRemove).performClick();
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnCartRemove).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmptyCart).getVisibility());
    }

    @Test
    public void emptyCartShowsEmptyStateAndCannotCheckOut() {
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        TextView empty = activity.findViewById(R.id.tvEmptyCart);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.rvCartItems).getVisibility());
        assertFalse(((Button) activity.findViewById(R.id.btnCheckout)).isEnabled());
        assertEquals("Total: ৳0", ((TextView) activity.findViewById(R.id.tvCartTotal)).getText().toString());
    }
}
