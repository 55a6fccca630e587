/*
 * Checks the home screen, MainActivity, against a ShopServer, with Firebase started through
 * TestSupport. The tests cover its sections, the flash-sale countdown, product paging, offline
 * retry, search suggestions and the two ways into a category. Other test classes reuse two
 * package-level helpers. count reads an adapter's item count, or zero when no adapter is set. row
 * forces a measure and layout so that a given position has a bound view holder to inspect or
 * click. Loading is asynchronous, so tests poll with TestSupport.waitFor until adapter counts
 * match what the server serves.
 */
package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ShopServer shop;

    @Before
    public void setUp() {
        shop = TestSupport.startShop();
        TestSupport.startFirebase();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /**
     * Zero before an adapter is attached, so waitFor conditions can be polled from the start
     * without a null check.
     */
    static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Starts Home and waits for the first product page. */
    private static MainActivity openHome() {
        // setup() starts the first product request; 20 is one page, since the 25 products arrive
        // as 20 then 5.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> count(a.findViewById(R.id.rvProducts)) == 20);
        return a;
    }

    /** The row at a position of a laid-out list. */
    static View row(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition only finds rows that layout has bound, so the list is
        // measured exactly 1080 wide and at most 4000 tall, then laid out; a position beyond what
        // fits yields null and fails the assert.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        return h.itemView;
    }

    @Test
    public void homeShowsSectionsAndPagesProductsOnScroll() {
        MainActivity a = openHome();
        ViewPager2 banners = a.findViewById(R.id.viewPagerBanner);
        // Each section loads on its own request, so all four are awaited together.
        waitFor(() -> banners.getAdapter() != null && count(a.findViewById(R.id.rvCategories)) == 5
                && count(a.findViewById(R.id.rvWeekendDeals)) == 6 && count(a.findViewById(R.id.rvFlashSale)) > 0);
        assertEquals(3, banners.getAdapter().getItemCount()); // 3 of 5 banners are for android
        assertEquals(View.VISIBLE, a.findViewById(R.id.categorySection).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.weekendDealsSection).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardFlashSale).getVisibility());
        assertEquals(4, count(a.findViewById(R.id.rvFlashSale))); // the ended sale is left out
        assertEquals(View.GONE, a.findViewById(R.id.shimmerViewContainer).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rvProducts).getVisibility());

        // The sale ends 30 h after the stand-in started: 1 day and 5 hours are left, and it ticks.
        TextView day = a.findViewById(R.id.tvTimerDay), hour = a.findViewById(R.id.tvTimerHour),
                second = a.findViewById(R.id.tvTimerSecond);
        // 30 hours left is 1 day and 5 hours, shown as two-digit zero-padded fields.
        assertEquals("01", day.getText().toString());
        assertEquals("05", hour.getText().toString());
        String before = second.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The test checks only that the seconds field changed, since its exact value depends on
        // when the activity started.
        assertNotEquals(before, second.getText().toString());

        NestedScrollView scroll = a.findViewById(R.id.mainScrollView);
        // Lets queued main-thread work run before scrolling to the bottom, which asks for the
        // second page: 20 + 5 = 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scroll.scrollTo(0, 1_000_000);
        waitFor(() -> count(a.findViewById(R.id.rvProducts)) == 25);
    }

    @Test
    public void offlineShowsNoInternetAndRetryLoads() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoInternet).getVisibility());
        // Being offline is reported both by the layout and by a toast.
        assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(a.findViewById(R.id.rvProducts)));
        a.findViewById(R.id.btnRetry).performClick(); // still offline

        shadowOf(cm).setActiveNetworkInfo(online);
        // Retry hides the no-internet layout at once, before any data has arrived.
        a.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layoutNoInternet).getVisibility());
        // Retry reloads both products and categories.
        waitFor(() -> count(a.findViewById(R.id.rvProducts)) == 20
                && count(a.findViewById(R.id.rvCategories)) == 5);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rvProducts).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.shimmerViewContainer).getVisibility());
    }

    @Test
    public void typingSuggestsAndSearchOpensProducts() {
        MainActivity a = openHome();
        EditText search = a.findViewById(R.id.searchBar);
        // Matching ignores case: SHIRT suggests both shirt titles.
        search.setText("SHIRT");
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardSuggestions).getVisibility());
        RecyclerView suggestions = a.findViewById(R.id.rvSuggestions);
        assertEquals(2, count(suggestions)); // Cotton Casual Shirt, Slim Fit Denim Shirt
        // Each suggestion row is itself a TextView.
        assertEquals("Cotton Casual Shirt", ((TextView) row(suggestions, 0)).getText().toString());

        a.findViewById(R.id.btnSearch).performClick();
        // Search passes the typed text unchanged, still in upper case.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SHIRT", next.getStringExtra("query"));
        // Starting a search hides the suggestions.
        assertEquals(View.GONE, a.findViewById(R.id.cardSuggestions).getVisibility());

        // A partial lower-case prefix still suggests the one title, and tapping it searches with
        // the full title.
        search.setText("cotton c");
        row(suggestions, 0).performClick();
        assertEquals("Cotton Casual Shirt", shadowOf(a).getNextStartedActivity().getStringExtra("query"));
    }

    @Test
    public void categoryRowOpensProductsOfThatCategory() {
        MainActivity a = openHome();
        waitFor(() -> count(a.findViewById(R.id.rvCategories)) == 5);
        View first = row(a.findViewById(R.id.rvCategories), 0);
        assertEquals("Men's Fashion", ((TextView) first.findViewById(R.id.tvCategoryName)).getText().toString());
        first.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        // Categories are passed as a string list, even when there is only one.
        assertEquals(Arrays.asList("Men's Fashion"), next.getStringArrayListExtra("categories"));
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, next).setup().get();
        // ProductsActivityTest.names reads the titles shown in the list; Men's Fashion has 6
        // products.
        waitFor(() -> ProductsActivityTest.names(products, R.id.rvProductList).size() == 6);
        LinearLayout boxes = products.findViewById(R.id.layoutCategoryChecks);
        String ticked = "";
        // Joins the text of every ticked box, so only a single ticked Men's Fashion box gives the
        // expected string; a second ticked box would show up appended.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (box.isChecked()) ticked += box.getText();
        }
        assertEquals("Men's Fashion", ticked);
    }

    @Test
    public void categoryTabOpensSheetAndPickOpensCategory() {
        MainActivity a = openHome();
        a.findViewById(R.id.navCategory).performClick();
        // The sheet is added asynchronously; idling once it is found lets its dialog and list be
        // created.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("CategoryBottomSheet") != null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CategoryBottomSheet");
        RecyclerView grid = sheet.getDialog().findViewById(R.id.rvCategories);
        assertEquals(4, count(grid)); // Books has neither logo nor banner, so the stand-in leaves it out
        View pick = null;
        // All rows are scanned rather than a fixed index, so the sheet's order does not matter.
        for (int i = 0; i < count(grid); i++) {
            View r = row(grid, i);
            if ("Electronics".equals(((TextView) r.findViewById(R.id.tvCategoryName)).getText().toString())) pick = r;
        }
        assertNotNull(pick);
        pick.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a category closes the sheet.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("CategoryBottomSheet") == null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Electronics", next.getStringExtra("category_name"));
        // The logo is passed as a URL ending in the server's image path.
        assertTrue(next.getStringExtra("category_logo").endsWith("img/cat/electronics-logo.png"));

        CategoryActivity c = Robolectric.buildActivity(CategoryActivity.class, next).setup().get();
        // The category screen also shows the 6 Electronics products.
        waitFor(() -> count(c.findViewById(R.id.rvProducts)) == 6);
        assertEquals("Electronics", ((TextView) c.findViewById(R.id.tvCategoryTitle)).getText().toString());
        assertEquals(View.GONE, c.findViewById(R.id.shimmerViewContainer).getVisibility());
    }
}
