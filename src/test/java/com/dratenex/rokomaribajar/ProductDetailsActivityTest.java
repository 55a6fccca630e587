/*
 * Tests the product details screen against a local shop server that is started before each test
 * and stopped after it. A test reaches the screen either through the list screen, by searching and
 * tapping the first row, or directly with a "product_id" extra. details() waits until colour chips
 * exist, which marks the product as loaded. The tests cover price and stock display, the image
 * gallery, how each colour's stock caps the quantity, the sign-in redirect and header search, and
 * adding a chosen colour, size and quantity to the cart, which is then read back from the server.
 */
package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.TestSupport.bound;
import static com.dratenex.rokomaribajar.TestSupport.labelled;
import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dratenex.rokomaribajar.models.CartModels;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.google.android.material.chip.ChipGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsActivityTest {

    private ShopServer shop;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shop = TestSupport.startShop();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /** Searches the list screen and taps the first row, returning the intent that row starts. */
    private Intent tapFirstResult(String query) {
        ProductsActivity list = Robolectric.buildActivity(ProductsActivity.class,
                new Intent(context, ProductsActivity.class).putExtra("query", query)).setup().get();
        RecyclerView rv = list.findViewById(R.id.rvProductList);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        // Clicking the itemView of the bound row-0 holder should start the details screen for that
        // product.
        bound(rv, 0).itemView.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static ActivityController<ProductDetailsActivity> details(Intent intent) {
        ActivityController<ProductDetailsActivity> c =
                Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup();
        ChipGroup colors = c.get().findViewById(R.id.chipGroupColors);
        // Colour chips appear once the product reply has been applied, so tests wait on them
        // before reading any field.
        waitFor(() -> colors.getChildCount() > 0);
        return c;
    }

    private static Intent byId(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("product_id", id);
    }

    private static String text(ProductDetailsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void openedFromTheListShowsTheProduct() {
        ProductDetailsActivity a = details(tapFirstResult("panjabi")).get();
        assertEquals("Eid Special Panjabi", text(a, R.id.tvDetailName));
        // 3,200 less 20% is 3200 × 0.8 = 2560, shown with a thousands separator.
        assertEquals("৳ 2,560", text(a, R.id.tvDetailPrice));
        assertEquals("৳ 3,200  (-20%)", text(a, R.id.tvDetailOriginalPrice));
        // The first colour with stock is chosen and its own stock shown.
        assertTrue(labelled(a.findViewById(R.id.chipGroupColors), "Maroon").isChecked());
        assertEquals("In Stock (Available: 4)", text(a, R.id.tvStockStatus));
        assertEquals(2, ((ChipGroup) a.findViewById(R.id.chipGroupColors)).getChildCount());
        assertEquals(3, ((ChipGroup) a.findViewById(R.id.chipGroupSizes)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lblSizes).getVisibility());

        // A thumbnail tap turns the gallery to that image and marks only that thumbnail.
        RecyclerView thumbs = a.findViewById(R.id.rvThumbnails);
        // Three images give three thumbnails.
        assertEquals(3, thumbs.getAdapter().getItemCount());
        // Thumbnail holders exist only after layout, so the test waits for position 2 before
        // clicking it.
        waitFor(() -> thumbs.findViewHolderForAdapterPosition(2) != null);
        thumbs.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The pager may turn after the click returns, so its current item is polled.
        waitFor(() -> ((ViewPager2) a.findViewById(R.id.vpImages)).getCurrentItem() == 2);
        assertEquals(View.VISIBLE, bound(thumbs, 2).itemView.findViewById(R.id.viewSelection).getVisibility());
        assertEquals(View.GONE, bound(thumbs, 0).itemView.findViewById(R.id.viewSelection).getVisibility());
    }

    @Test
    public void colourStockCapsQuantityAndEmptyColourDisablesBuying() {
        ProductDetailsActivity a = details(byId(11)).get(); // Black 5, Blue 1
        View plus = a.findViewById(R.id.btnQtyPlus);
        // Six taps against a stock of 5: the first four raise the quantity from 1 to 5, and the
        // last two stay at 5 and show the max toast.
        for (int i = 0; i < 6; i++) plus.performClick();
        assertEquals("5", text(a, R.id.tvQty));
        assertEquals("Max quantity reached (5)", ShadowToast.getTextOfLatestToast());

        labelled(a.findViewById(R.id.chipGroupColors), "Blue").performClick();
        // Switching to Blue, whose stock is 1, pulls the quantity from 5 down to 1.
        assertEquals("1", text(a, R.id.tvQty));
        assertEquals("In Stock (Available: 1)", text(a, R.id.tvStockStatus));
        // At the cap, a plus tap leaves the quantity at 1.
        plus.performClick();
        assertEquals("1", text(a, R.id.tvQty));

        ProductDetailsActivity b = details(byId(2)).get(); // Cream has none
        labelled(b.findViewById(R.id.chipGroupColors), "Cream").performClick();
        assertEquals("Out of Stock", text(b, R.id.tvStockStatus));
        // A colour with no stock disables both buying buttons as well as changing the label.
        assertFalse(b.findViewById(R.id.btnAddBag).isEnabled());
        assertFalse(b.findViewById(R.id.btnBuyNow).isEnabled());
    }

    @Test
    public void addToBagWithoutSessionOpensSignInAndHeaderSearchOpensTheList() {
        ProductDetailsActivity a = details(byId(1)).get();
        // No session was created in this test, so adding to the bag starts the sign-in screen
        // instead.
        a.findViewById(R.id.btnAddBag).performClick();
        assertEquals(AuthActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ((TextView) a.findViewById(R.id.searchBar)).setText(" shirt ");
        a.findViewById(R.id.btnSearch).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        // The spaces around the header search text are trimmed before it is passed on as the
        // "query" extra.
        assertEquals("shirt", next.getStringExtra("query"));
    }

    @Test
    public void addToBagPutsTheChosenLineIntoTheCart() throws Exception {
        TestSupport.signIn(context);
        ActivityController<ProductDetailsActivity> c = details(byId(3)); // Black 6, Brown 3
        ProductDetailsActivity a = c.get();
        labelled(a.findViewById(R.id.chipGroupColors), "Brown").performClick();
        // Brown has stock 3, so one plus tap raises the quantity from 1 to 2.
        a.findViewById(R.id.btnQtyPlus).performClick();

        a.findViewById(R.id.btnAddBag).performClick();
        // Without a size, the add is refused with this toast and nothing is sent.
        assertEquals("Select a size", ShadowToast.getTextOfLatestToast());
        labelled(a.findViewById(R.id.chipGroupSizes), "41").performClick();
        labelled(a.findViewById(R.id.chipGroupSizes), "41").performClick(); // unticked again
        a.findViewById(R.id.btnAddBag).performClick();
        // The second tap on the same chip left no size chosen, so the add is refused again.
        assertEquals("Select a size", ShadowToast.getTextOfLatestToast());

        labelled(a.findViewById(R.id.chipGroupSizes), "42").performClick();
        a.findViewById(R.id.btnAddBag).performClick();
        // The add goes to the server, and the toast starting "Added to cart" comes with its reply.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Added to cart"));

        // The cart is read straight from the server and must hold one line with product 3,
        // quantity 2, Brown and size 42.
        List<CartModels.CartItem> items = RetrofitClient.getClient(context).getCartItems().execute().body().items;
        assertEquals(1, items.size());
        assertEquals(3, items.get(0).productId);
        assertEquals(2, items.get(0).quantity);
        assertEquals("Brown", items.get(0).color);
        assertEquals("42", items.get(0).size);

        // Pausing and resuming makes the screen refresh its cart badge, which then shows the
        // quantity of 2.
        c.pause().resume();
        TextView badge = a.findViewById(R.id.tvCartBadge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
    }
}
