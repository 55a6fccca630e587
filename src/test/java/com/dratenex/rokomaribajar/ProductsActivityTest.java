/*
 * Tests the product list screen against a local shop server that is started before each test and
 * stopped after it. The screen is opened with a "query" extra and, in one test, with categories.
 * names() reads each row's product name by binding rows through the screen's own adapter, so rows
 * need not be laid out. Search, brand, category, suggestion and next-page changes are shown to go
 * back to the server, while price and free-delivery filters narrow the loaded rows in place. Reset
 * clears both kinds and brings back the unsearched first page of 20 rows.
 */
package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.TestSupport.bound;
import static com.dratenex.rokomaribajar.TestSupport.labelled;
import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {

    private ShopServer shop;

    @Before
    public void setUp() {
        shop = TestSupport.startShop();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    private static ProductsActivity open(Intent intent) {
        return Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
    }

    private static Intent search(String query) {
        return new Intent(RuntimeEnvironment.getApplication(), ProductsActivity.class).putExtra("query", query);
    }

    /** Names of every row, bound through the screen's own adapter. */
    static List<String> names(Activity activity, int listId) {
        RecyclerView rv = activity.findViewById(listId);
        List<String> out = new ArrayList<>();
        // Checking for a null adapter lets the loop return an empty list before the screen has set
        // one.
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) bound(rv, i).itemView.findViewById(R.id.tvProductName)).getText().toString());
        }
        return out;
    }

    private static List<String> list(Activity a) {
        return names(a, R.id.rvProductList);
    }

    @Test
    public void queryListsTheServersMatches() {
        ProductsActivity a = open(search("kurti"));
        // Results arrive from the server asynchronously, so the list is polled until rows appear.
        waitFor(() -> !list(a).isEmpty());
        assertEquals(Arrays.asList("Printed Cotton Kurti", "Georgette Party Kurti"), list(a));
        // The query extra is also written into the search bar.
        assertEquals("kurti", ((EditText) a.findViewById(R.id.searchBar)).getText().toString());

        // Reset drops the search too, so the unsearched list comes back.
        a.findViewById(R.id.btnReset).performClick();
        // 20 rows is the unsearched first page.
        waitFor(() -> list(a).size() == 20);
    }

    @Test
    public void aNewSearchDropsTheAnswerOfTheOneBefore() throws Exception {
        ProductsActivity a = open(search("aarong"));
        waitFor(() -> list(a).size() == 3);
        EditText bar = a.findViewById(R.id.searchBar);
        bar.setText("kurti");
        a.findViewById(R.id.btnSearch).performClick();
        bar.setText("tote"); // before the kurti answer
        a.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> !list(a).isEmpty());
        Thread.sleep(300); // time for a late kurti answer
        // Idling runs any reply that reached the main looper during the sleep, so the assert below
        // sees whether a late kurti answer was applied.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last search's result may remain.
        assertEquals(Arrays.asList("Leather Tote Bag"), list(a));
    }

    @Test
    public void priceAndFreeDeliveryNarrowTheLoadedListWithoutAReload() {
        ProductsActivity a = open(search("aarong"));
        waitFor(() -> list(a).size() == 3);

        ((EditText) a.findViewById(R.id.etMaxPrice)).setText("3000");
        a.findViewById(R.id.btnApplyFilter).performClick();
        // Applied at once: the list changes before any reply could arrive.
        assertEquals(Arrays.asList("Eid Special Panjabi", "Cotton Tant Saree"), list(a));
        // The filter button's label reports that a filter is active.
        assertEquals("Filter (Active)", ((TextView) a.findViewById(R.id.btnFilterOpen)).getText().toString());

        ((EditText) a.findViewById(R.id.etMaxPrice)).setText("");
        ((CheckBox) a.findViewById(R.id.cbFreeDelivery)).setChecked(true);
        a.findViewById(R.id.btnApplyFilter).performClick();
        // Clearing the max price and ticking free delivery leaves one of the three loaded rows.
        assertEquals(Arrays.asList("Jamdani Saree"), list(a));

        // A lone "." or "-" is no bound.
        ((CheckBox) a.findViewById(R.id.cbFreeDelivery)).setChecked(false);
        ((EditText) a.findViewById(R.id.etMinPrice)).setText(".");
        ((EditText) a.findViewById(R.id.etMaxPrice)).setText("-");
        a.findViewById(R.id.btnApplyFilter).performClick();
        // Neither input parses to a bound, so all three rows stay.
        assertEquals(3, list(a).size());
    }

    @Test
    public void brandFilterReloadsFromServerAndResetRestores() {
        ProductsActivity a = open(search(""));
        // An empty query loads the unsearched first page of 20 rows.
        waitFor(() -> list(a).size() == 20);

        labelled(a.findViewById(R.id.layoutBrandChecks), "Walton").setChecked(true);
        a.findViewById(R.id.btnApplyFilter).performClick();
        // The brand filter is sent to the server, and this toast shows at once, before the reply.
        assertEquals("Loading products for brand: Walton", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !list(a).isEmpty());
        assertEquals(Arrays.asList("Bluetooth Speaker", "20000 mAh Power Bank", "Electric Rice Cooker",
                "Blender Grinder"), list(a));
        // The options keep every brand of the unfiltered load.
        assertTrue(((LinearLayout) a.findViewById(R.id.layoutBrandChecks)).getChildCount() > 4);

        // Reset unticks the brand, reloads the 20-row page and restores the plain Filter label.
        a.findViewById(R.id.btnReset).performClick();
        waitFor(() -> list(a).size() == 20);
        assertFalse(labelled(a.findViewById(R.id.layoutBrandChecks), "Walton").isChecked());
        assertEquals("Filter", ((TextView) a.findViewById(R.id.btnFilterOpen)).getText().toString());
    }

    @Test
    public void categoriesPassedInAreAskedOfTheServer() {
        // The category is padded with spaces, yet the server query and the ticked box both match
        // "Books", so it is trimmed.
        Intent intent = search("").putStringArrayListExtra("categories", new ArrayList<>(Arrays.asList(" Books ")));
        ProductsActivity a = open(intent);
        waitFor(() -> !list(a).isEmpty());
        assertEquals(Arrays.asList("Humayun Ahmed Collection", "Thakurmar Jhuli"), list(a));
        assertTrue(labelled(a.findViewById(R.id.layoutCategoryChecks), "Books").isChecked());

        // Unticking the only category and applying brings back the unfiltered list.
        labelled(a.findViewById(R.id.layoutCategoryChecks), "Books").setChecked(false);
        // With no category ticked, applying reloads the unfiltered first page.
        a.findViewById(R.id.btnApplyFilter).performClick();
        waitFor(() -> list(a).size() == 20);
    }

    @Test
    public void typingSuggestsLoadedNamesAndTappingOneSearchesTheServer() {
        ProductsActivity a = open(search(""));
        waitFor(() -> list(a).size() == 20);
        ((EditText) a.findViewById(R.id.searchBar)).setText("TOTE");
        // "TOTE" matches a loaded name regardless of case, so the suggestion card shows exactly
        // one entry.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardSuggestions).getVisibility());
        RecyclerView rv = a.findViewById(R.id.rvSuggestions);
        assertEquals(1, rv.getAdapter().getItemCount());
        // Tapping the suggestion hides the card and runs a server search that returns a single
        // row.
        bound(rv, 0).itemView.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.cardSuggestions).getVisibility());
        waitFor(() -> list(a).size() == 1);
        assertEquals("Leather Tote Bag", list(a).get(0));
    }

    @Test
    public void sortReversesTheList() {
        ProductsActivity a = open(search("aarong"));
        waitFor(() -> list(a).size() == 3);
        a.findViewById(R.id.btnSort).performClick();
        // The sort button reverses the current three rows.
        assertEquals(Arrays.asList("Cotton Tant Saree", "Jamdani Saree", "Eid Special Panjabi"), list(a));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        ProductsActivity a = open(search(""));
        waitFor(() -> list(a).size() == 20);
        RecyclerView rv = a.findViewById(R.id.rvProductList);
        // Scrolling needs laid-out children, so the test waits for them first.
        waitFor(() -> rv.getChildCount() > 0);
        // A scroll far past the end reaches the last row, which asks the server for the next page:
        // 20 rows plus a page of 5 makes 25.
        rv.scrollBy(0, 100_000);
        waitFor(() -> list(a).size() == 25);
    }

    @Test
    public void emptyResultSaysSo() {
        ProductsActivity a = open(search("no such thing"));
        // An empty reply shows this toast and leaves the list empty.
        waitFor(() -> "No products found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(list(a).isEmpty());
    }
}
