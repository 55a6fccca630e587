/*
 * Tests the orders screen against a local shop server that TestSupport starts before each test and
 * stops after it, with a signed-in session. setUp waits until the online-order list holds its five
 * orders, so no test reads a partly filled list. shown() lays the RecyclerView out by hand so that
 * cards exist as children, then reads one text view from each card. It is used to check order,
 * status filters and the shop purchases tab. The rating test reads the product's rating over
 * GraphQL before and after, to check that the server folded the new rating into its average.
 */
package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dratenex.rokomaribajar.adapters.ShopPurchaseAdapter;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {
    private ShopServer shop;
    private Context context;
    private OrdersActivity activity;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        shop = TestSupport.startShop();
        context = RuntimeEnvironment.getApplication();
        TestSupport.signIn(context);
        activity = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        rv = activity.findViewById(R.id.rvOrderList);
        // The list fills from an asynchronous server reply after create, so it is not read until
        // all five orders are in.
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /** Lays the list out and returns the text of the view with this id in each card. */
    private List<String> shown(int id) {
        // Measuring and laying out by hand makes the RecyclerView create its card views. A height
        // of 10000 px is meant to fit all five cards, since the loop below reads only children
        // that exist.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 10000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    @Test
    public void listsDemoUsersOnlineOrdersNewestFirst() {
        assertEquals(List.of("Order #RB-10005", "Order #RB-10004", "Order #RB-10003", "Order #RB-10002",
                "Order #RB-10001"),
                shown(R.id.tvOrderId));
        // Once the orders have loaded, the progress bar must be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void statusFiltersNarrowTheList() {
        // Each status button leaves only the matching orders, and each status here matches exactly
        // one of the five.
        activity.findViewById(R.id.btnFilterPending).performClick();
        assertEquals(List.of("Order #RB-10005"), shown(R.id.tvOrderId));
        activity.findViewById(R.id.btnFilterCanceled).performClick();
        assertEquals(List.of("Order #RB-10003"), shown(R.id.tvOrderId));
        activity.findViewById(R.id.btnFilterCompleted).performClick();
        assertEquals(List.of("Order #RB-10001"), shown(R.id.tvOrderId));
        activity.findViewById(R.id.btnFilterReturned).performClick();
        assertEquals(List.of("Order #RB-10002"), shown(R.id.tvOrderId));
        // The card just showed the completed order in green; a returned one has no highlight.
        assertNull(rv.getChildAt(0).findViewById(R.id.tvOrderStatus).getBackground());
        // "All" brings all five orders back.
        activity.findViewById(R.id.btnFilterAll).performClick();
        assertEquals(5, shown(R.id.tvOrderId).size());
    }

    @Test
    public void shopPurchasesTabListsPurchases() {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Tab 1 swaps the adapter on the same RecyclerView and hides the status filter bar.
        tabs.getTabAt(1).select();
        assertTrue(rv.getAdapter() instanceof ShopPurchaseAdapter);
        assertEquals(View.GONE, activity.findViewById(R.id.filterBar).getVisibility());
        assertEquals(List.of("Shop Purchase #50377", "Shop Purchase #50231"), shown(R.id.tvInvoiceId));
        // 50231: 2 x 1450 + 1150 - 100 item discount - 50 invoice - 20 points.
        assertEquals("৳ 3880.0", shown(R.id.tvTotalPayable).get(1));
        tabs.getTabAt(0).select();
        // Back on tab 0, the order list returns with all five orders.
        assertEquals(5, shown(R.id.tvOrderId).size());
    }

    private double[] loaferRating() throws Exception {
        // Product 3 is the item rated below; the query asks only for its average and count.
        String q = "{ product(id: 3) { rating { average count } } }";
        GraphQLModels.Response r = RetrofitClient.getClient(context)
                .getProductsGraphQL(new GraphQLModels.Request(q, null)).execute().body();
        // The count is held in a double so it can be compared with before[1] + 1 below.
        return new double[]{r.data.product.rating.average, r.data.product.rating.count};
    }

    @Test
    public void ratingDeliveredItemChangesProductRating() throws Exception {
        double[] before = loaferRating();
        // Called only to lay the cards out, so the children read below exist.
        shown(R.id.tvOrderId);
        LinearLayout pendingItems = rv.getChildAt(0).findViewById(R.id.layoutOrderItems);
        // Card 0 is the newest order, the pending one, and its item rows hide the rating bar.
        assertEquals(View.GONE, pendingItems.getChildAt(0).findViewById(R.id.ratingBarItem).getVisibility());

        // Card 4 is the oldest order, the completed one by the filter test, and its first item row
        // is expected to be the loafer.
        LinearLayout deliveredItems = rv.getChildAt(4).findViewById(R.id.layoutOrderItems);
        View loaferRow = deliveredItems.getChildAt(0);
        assertEquals("Leather Loafer", ((TextView) loaferRow.findViewById(R.id.tvItemName)).getText().toString());
        RatingBar bar = loaferRow.findViewById(R.id.ratingBarItem);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setRating(4f); // what a tap does, then the listener with fromUser
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        // The rating is sent to the server asynchronously, and the toast marks its reply.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Rating Submitted!", ShadowToast.getTextOfLatestToast());

        double[] after = loaferRating();
        assertEquals(before[1] + 1, after[1], 0);
        // The new average is the old sum plus 4, divided by one more rating. For example, 4.5 over
        // 2 ratings gives (9 + 4) / 3 ≈ 4.33, and 0.01 allows for rounding.
        assertEquals((before[0] * before[1] + 4) / (before[1] + 1), after[0], 0.01);
    }
}
