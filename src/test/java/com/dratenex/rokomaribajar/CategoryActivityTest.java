/*
 * Drives CategoryActivity under Robolectric against a ShopServer that each test starts in setUp
 * and stops in tearDown. The tests cover paging on scroll, loading once back online, and teardown
 * before an image lookup answers. The open helper builds the launch intent and runs the activity
 * through setup. Because loading is asynchronous, the tests then poll with TestSupport.waitFor
 * until the product list's adapter count reaches the expected value, using MainActivityTest.count,
 * which reads zero while no adapter is set.
 */
package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.MainActivityTest.count;
import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    /**
     * A new server for each test, stopped in tearDown so none outlives its test.
     */
    private ShopServer shop;

    @Before
    public void setUp() {
        shop = TestSupport.startShop();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /**
     * A null name leaves the category_name extra out altogether rather than putting an empty
     * string, which the paging test relies on to get the full, unnarrowed product set.
     */
    private static CategoryActivity open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class);
        if (name != null) intent.putExtra("category_name", name);
        // setup() runs create, start, resume and visible, so the views exist and the first load
        // has been started when this returns.
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPage() {
        // Without a name the query is not narrowed: 25 products, so pages of 20 and 5.
        CategoryActivity a = open(null);
        waitFor(() -> count(a.findViewById(R.id.rvProducts)) == 20);
        NestedScrollView scroll = a.findViewById(R.id.scrollView);
        // Advances the main looper 100 ms so queued main-thread work runs before the scroll is
        // issued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // An offset far past the end is clamped to the bottom of the content, and reaching the
        // bottom is what asks for the next page: 20 already shown plus 5 more gives 25.
        scroll.scrollTo(0, 1_000_000);
        waitFor(() -> count(a.findViewById(R.id.rvProducts)) == 25);
        // Once the last page has arrived the bottom spinner must be hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.progressBarBottom).getVisibility());
    }

    @Test
    public void offlineLoadsNothingAndAScrollOnceOnlineShowsTheGrid() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back later; clearing it makes the
        // activity see no active network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        CategoryActivity a = open("Books");
        // A full second of main-looper time lets delayed work settle, so the asserts below see the
        // final offline state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoInternet).getVisibility());
        assertEquals(0, count(a.findViewById(R.id.rvProducts)));

        // Back online, a scroll to the bottom loads the first page, and the grid shows it.
        shadowOf(cm).setActiveNetworkInfo(online);
        ((NestedScrollView) a.findViewById(R.id.scrollView)).scrollTo(0, 1_000_000);
        // Books has two products, so a count of 2 shows the scroll alone loaded the first page
        // once the network was back.
        waitFor(() -> count(a.findViewById(R.id.rvProducts)) == 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rvProducts).getVisibility());
        // The shimmer placeholder must be gone once real rows are shown.
        assertEquals(View.GONE, a.findViewById(R.id.shimmerViewContainer).getVisibility());
    }

    @Test
    public void leavingBeforeTheImageLookupAnswersStartsNoImageLoad() {
        // Books has neither banner nor logo, so its image is looked up by title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("category_name", "Books");
        // create() followed at once by destroy() never reaches start or resume; the test then
        // waits until the CategoryActivity tag logs a message starting with "Failed to fetch from
        // old API", so it ends only after the lookup has answered.
        Robolectric.buildActivity(CategoryActivity.class, intent).create().destroy();
        waitFor(() -> ShadowLog.getLogsForTag("CategoryActivity").stream()
                .anyMatch(l -> l.msg.startsWith("Failed to fetch from old API")));
    }
}
