/*
 * Opens the order confirmation screen under Robolectric with order id "RB-10005" in the intent and
 * checks three things: the id is shown, the copy button puts exactly that id on the clipboard, and
 * the two buttons start the home screen and the orders screen.
 */
package com.dratenex.rokomaribajar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderSuccessActivityTest {

    private OrderSuccessActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSuccessActivity.class);
        intent.putExtra("order_id", "RB-10005");
        // setup() runs create, start and resume, so views and click listeners are ready when the
        // test gets the activity.
        return Robolectric.buildActivity(OrderSuccessActivity.class, intent).setup().get();
    }

    @Test
    public void showsAndCopiesOrderId() {
        OrderSuccessActivity a = open();
        // contains rather than equals, so the label may wrap the id in other text.
        assertTrue(((TextView) a.findViewById(R.id.tvOrderId)).getText().toString().contains("RB-10005"));
        a.findViewById(R.id.btnCopyOrderId).performClick();
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals("RB-10005", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void continueShoppingOpensHome() {
        OrderSuccessActivity a = open();
        a.findViewById(R.id.btnContinueShopping).performClick();
        // Robolectric records the intent passed to startActivity instead of launching it;
        // getNextStartedActivity hands it back for the check.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackOrderOpensOrders() {
        OrderSuccessActivity a = open();
        a.findViewById(R.id.btnTrackOrder).performClick();
        assertEquals(OrdersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
