/*
 * Exercises CheckoutActivity under Robolectric against a ShopServer with a signed-in user. The
 * tests cover the bill built from the cart, coupons, payment-method rules, placing cash and
 * buy-now orders, stock errors and the redirect of a signed-out user. setUp starts the server,
 * signs in through TestSupport and takes an ApiService from RetrofitClient. The tests use that
 * service directly to fill the cart and to read back stored orders and cart lines. Checkout is
 * reached either by clicking Checkout on a real CartActivity or through a buy-now intent. The open
 * helper waits for the ৳70 delivery charge, so bill assertions run only after the server has
 * answered.
 */
package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dratenex.rokomaribajar.models.CartModels;
import com.dratenex.rokomaribajar.models.GraphQLModels;
import com.dratenex.rokomaribajar.network.ApiService;
import com.dratenex.rokomaribajar.network.RetrofitClient;
import com.dratenex.rokomaribajar.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {
    private ShopServer shop;
    private Context context;
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        shop = TestSupport.startShop();
        context = RuntimeEnvironment.getApplication();
        // Signing in first matters: checkout without a session sends the user to login, as the
        // last test shows.
        TestSupport.signIn(context);
        api = RetrofitClient.getClient(context);
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /** Bluetooth Speaker 1850 x 2 and Thakurmar Jhuli 400 x 1 in the cart, then Checkout on the cart screen. */
    private CheckoutActivity checkoutFromCart() throws Exception {
        // execute() runs each request synchronously; 1850 x 2 = 3700 and 400 x 1 = 400, so the
        // subtotal is 4100.
        api.addToCart(14, 2, "", "").execute();
        api.addToCart(23, 1, "", "").execute();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        Button checkout = cart.findViewById(R.id.btnCheckout);
        // Waits until the cart screen enables Checkout before clicking it.
        waitFor(checkout::isEnabled);
        checkout.performClick();
        // The intent the cart screen started is replayed into a new CheckoutActivity, so the
        // extras checkout receives are exactly the ones the cart screen chose.
        return open(shadowOf(cart).getNextStartedActivity());
    }

    /** Opens checkout and waits for the server's delivery charge (70 inside Dhaka). */
    private CheckoutActivity open(Intent intent) {
        CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        // The delivery charge comes from the server, so checkout totals are not final until this
        // text shows.
        waitFor(() -> text(activity, R.id.tvShipping).equals("৳70"));
        return activity;
    }

    /** Buy now, in the form ProductDetailsActivity builds. */
    private static Intent buyNow(int id, String name, double price, int qty, String color, String size) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class);
        // Id and qty go in as ints and price as a double; an Android Bundle getter of another type
        // returns its default for these keys, so the types matter as much as the key names.
        intent.putExtra("p_id", id);
        intent.putExtra("p_name", name);
        intent.putExtra("p_price", price);
        intent.putExtra("p_qty", qty);
        intent.putExtra("p_color", color);
        intent.putExtra("p_size", size);
        return intent;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private List<GraphQLModels.OnlineOrder> storedOrders() throws Exception {
        // Asks for every online order with its item lines; the tests take index 0 as the order
        // just placed, so they rely on the server listing the newest first.
        String q = "query { orders { online_orders { order_id items { product_id quantity color size } } } }";
        return api.getOrdersGraphQL(new GraphQLModels.Request(q, new HashMap<>())).execute()
                .body().data.orders.onlineOrders;
    }

    private static Intent waitForStarted(android.app.Activity a) {
        // peek leaves the intent in place so getNextStartedActivity can take it, and polling
        // covers a start that only happens after an asynchronous reply.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void fromCartShowsShippingItemsAndBill() throws Exception {
        CheckoutActivity a = checkoutFromCart();
        assertEquals("Name: Demo User", text(a, R.id.tvShipName));
        assertEquals("Phone: 01700000000", text(a, R.id.tvShipPhone));
        assertTrue(text(a, R.id.tvShipAddress).contains("Dhanmondi"));
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.productListContainer)).getChildCount());
        // 3700 + 400 = 4100, and the total adds the 70 delivery charge: 4170.
        assertEquals("৳4100", text(a, R.id.tvSubtotal));
        assertEquals("৳4170", text(a, R.id.tvTotal));
        // With no coupon the discount row stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.rowDiscount).getVisibility());
    }

    @Test
    public void rejectsUnknownCouponThenAppliesKnownOne() throws Exception {
        CheckoutActivity a = checkoutFromCart();
        EditText coupon = a.findViewById(R.id.etCoupon);
        Button apply = a.findViewById(R.id.btnApplyCoupon);

        coupon.setText("NOSUCHCODE");
        apply.performClick();
        // Coupon checks answer asynchronously, so the toast text is polled rather than read at
        // once.
        waitFor(() -> "Invalid Coupon".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, a.findViewById(R.id.rowDiscount).getVisibility());
        assertEquals("৳4170", text(a, R.id.tvTotal));

        coupon.setText("WELCOME100");
        apply.performClick();
        waitFor(() -> "Coupon Applied".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rowDiscount).getVisibility());
        assertEquals("-৳100", text(a, R.id.tvDiscount));
        // 4170 - 100 = 4070.
        assertEquals("৳4070", text(a, R.id.tvTotal));
        // A successful apply leaves the button disabled.
        assertFalse(apply.isEnabled());
    }

    @Test
    public void leavingWhileACouponIsCheckedLeavesNoDialogShowing() {
        // Buy-now needs no cart, and nothing here waits for the server, so the coupon check is
        // still running when the activity is torn down.
        ActivityController<CheckoutActivity> c = Robolectric.buildActivity(CheckoutActivity.class,
                buyNow(14, "Bluetooth Speaker", 1850, 1, "", "")).setup();
        ((EditText) c.get().findViewById(R.id.etCoupon)).setText("WELCOME100");
        c.get().findViewById(R.id.btnApplyCoupon).performClick();
        // The latest dialog is the progress dialog shown while the coupon is being checked.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Full teardown; it must dismiss the dialog, or the dialog would still show over a
        // destroyed activity.
        c.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }

    @Test
    public void onlinePaymentNeedsGatewayAndTransactionId() throws Exception {
        CheckoutActivity a = checkoutFromCart();
        // Counted first so the end of the test can show that no order was stored.
        int ordersBefore = storedOrders().size();
        RadioGroup gateways = a.findViewById(R.id.rgOnlineGateways);
        // The gateway rows are filled in from the server; three are expected, and the first is the
        // one used as bkash below.
        waitFor(() -> gateways.getChildCount() == 3);
        // Choosing home delivery reveals the online payment methods.
        a.findViewById(R.id.containerHomeDelivery).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutOnlineMethods).getVisibility());

        // With no gateway chosen the order is refused at once with a toast, with no wait needed.
        a.findViewById(R.id.btnPlaceOrder).performClick();
        assertEquals("Please select a payment method", ShadowToast.getTextOfLatestToast());

        View bkash = gateways.getChildAt(0);
        bkash.performClick();
        // The row's radio gets a generated id, so it is found by its place in item_payment_method_row.
        assertTrue(((RadioButton) ((ViewGroup) bkash).getChildAt(0)).isChecked());
        a.findViewById(R.id.btnPlaceOrder).performClick();
        // A chosen gateway without a transaction id sets an error on that field instead of placing
        // the order.
        assertEquals("Transaction ID is required", ((EditText) a.findViewById(R.id.etTrxId)).getError().toString());
        // Drains the main looper so any activity start or request would already have been queued
        // before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(ordersBefore, storedOrders().size());

        // Switching to cash on delivery and back clears the gateway choice, so an earlier pick
        // does not carry over.
        a.findViewById(R.id.containerCOD).performClick();
        a.findViewById(R.id.containerHomeDelivery).performClick();
        assertFalse(((RadioButton) ((ViewGroup) bkash).getChildAt(0)).isChecked());
    }

    @Test
    public void placesCashOnDeliveryOrder() throws Exception {
        CheckoutActivity a = checkoutFromCart();
        ((EditText) a.findViewById(R.id.etNote)).setText("Ring twice");
        // No payment method is picked here, so the order goes through as cash on delivery.
        a.findViewById(R.id.btnPlaceOrder).performClick();

        Intent success = waitForStarted(a);
        assertEquals(OrderSuccessActivity.class.getName(), success.getComponent().getClassName());
        String orderId = success.getStringExtra("order_id");
        // Checkout finishes itself after handing over to the success screen.
        assertTrue(a.isFinishing());

        // Index 0 is the order just placed, and its lines keep the cart's order, speaker first.
        GraphQLModels.OnlineOrder stored = storedOrders().get(0);
        assertEquals(orderId, stored.orderId);
        assertEquals(2, stored.items.size());
        // Product ids come back from the order query as strings.
        assertEquals("14", stored.items.get(0).productId);
        assertEquals(2, stored.items.get(0).quantity);

        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is posted, and its text names the order id.
        assertEquals(1, posted.size());
        assertEquals("Order Successful", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(orderId));
    }

    @Test
    public void shortStockShowsStockMessage() throws Exception {
        // Asks for 99 speakers, more than are in stock, so placing fails with a stock message
        // instead of an order.
        CheckoutActivity a = open(buyNow(14, "Bluetooth Speaker", 1850.0, 99, "", ""));
        int ordersBefore = storedOrders().size();
        a.findViewById(R.id.btnPlaceOrder).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Stock issue: Only "));
        // Nothing is started and no order is stored.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(ordersBefore, storedOrders().size());
    }

    @Test
    public void buyNowChecksOutOneItem() throws Exception {
        // Two cart lines of one product that differ only by color, so the test can tell which line
        // the buy-now order removes.
        api.addToCart(1, 1, "Navy", "L").execute();
        api.addToCart(1, 1, "White", "L").execute();
        CheckoutActivity a = open(buyNow(1, "Cotton Casual Shirt", 1450.0, 2, "Navy", "L"));
        LinearLayout rows = a.findViewById(R.id.productListContainer);
        // Buy-now shows only its own item, not the cart's.
        assertEquals(1, rows.getChildCount());
        assertEquals("Color: Navy | Size: L", ((TextView) rows.getChildAt(0).findViewById(R.id.tvCheckoutVariant)).getText().toString());
        // 1450 x 2 = 2900.
        assertEquals("৳2900", text(a, R.id.tvSubtotal));

        a.findViewById(R.id.btnPlaceOrder).performClick();
        Intent success = waitForStarted(a);
        GraphQLModels.OnlineOrder stored = storedOrders().get(0);
        assertEquals(success.getStringExtra("order_id"), stored.orderId);
        assertEquals(1, stored.items.size());
        assertEquals("Navy", stored.items.get(0).color);
        assertEquals("L", stored.items.get(0).size);
        assertEquals(2, stored.items.get(0).quantity);
        // The order takes its own line out of the bag and leaves the rest.
        List<CartModels.CartItem> left = api.getCartItems().execute().body().items;
        assertEquals(1, left.size());
        // White remains, so the line is matched by color and size as well as by product id.
        assertEquals("White", left.get(0).color);
    }

    @Test
    public void signedOutUserIsSentToLogin() {
        // Clears the session that setUp created.
        new SessionManager(context).logoutUser();
        CheckoutActivity a = Robolectric.buildActivity(CheckoutActivity.class, buyNow(14, "Bluetooth Speaker", 1850.0, 1, "", ""))
                .setup().get();
        // The redirect to AuthActivity is already started when setup returns, with no server reply
        // waited on.
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
