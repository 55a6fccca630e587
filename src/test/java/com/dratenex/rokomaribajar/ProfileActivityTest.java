/*
 * Tests the profile screen against a local shop server that is started before each test and
 * stopped after it. openSignedIn signs in, opens the screen and waits for the header name, which
 * marks the profile reply as shown. The edit tests work through the latest dialog that Robolectric
 * records. Other tests check that a rejected token ends the session and opens sign-in, that
 * neither a loading dialog nor a late category reply outlives the screen, and that logout clears
 * the session and starts the home screen on a cleared task.
 */
package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dratenex.rokomaribajar.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private ShopServer shop;
    private Context context;

    @Before
    public void setUp() {
        shop = TestSupport.startShop();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    private ProfileActivity openSignedIn() throws Exception {
        TestSupport.signIn(context);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.tvHeaderName);
        // The header stays empty until the server answers, so a non-empty name means the profile
        // is loaded.
        waitFor(() -> name.getText().length() > 0);
        return activity;
    }

    private static String row(ProfileActivity a, int rowId) {
        // Every row reuses the same rowValue id, so the value view is looked up inside the given
        // row.
        return ((TextView) a.findViewById(rowId).findViewById(R.id.rowValue)).getText().toString();
    }

    private static String text(ProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Dialog openEditDialog(ProfileActivity activity) {
        activity.findViewById(R.id.btnEditProfile).performClick();
        // The edit dialog is taken as the most recent dialog shown, so no other dialog may open
        // between the click and this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void showsStandInProfile() throws Exception {
        ProfileActivity a = openSignedIn();
        assertEquals("Demo User", text(a, R.id.tvHeaderName));
        assertEquals("demo@rokomaribajar.test", text(a, R.id.tvHeaderEmail));
        assertEquals("Gold Member", text(a, R.id.tvCategoryBadge));
        assertEquals("01700000000", row(a, R.id.rowPhone));
        assertEquals("1995-06-15", row(a, R.id.rowDob));
        assertEquals("House 12, Road 5, Dhanmondi, Dhaka", row(a, R.id.rowAddress));
        assertEquals("HOME", row(a, R.id.rowLocation));
        // Each row also carries its own label text, and this checks one of them.
        assertEquals("Date of Birth", ((TextView) a.findViewById(R.id.rowDob).findViewById(R.id.rowLabel)).getText());
    }

    @Test
    public void editSavesAndShowsNewValues() throws Exception {
        ProfileActivity a = openSignedIn();
        Dialog dialog = openEditDialog(a);
        assertEquals("Demo User", ((EditText) dialog.findViewById(R.id.etEditName)).getText().toString());
        ((EditText) dialog.findViewById(R.id.etEditName)).setText("Demo Renamed");
        ((EditText) dialog.findViewById(R.id.etEditAddress)).setText("Gulshan 2, Dhaka");
        // Choosing the office option makes the location row read OFFICE after saving.
        dialog.findViewById(R.id.rbEditOffice).performClick();
        dialog.findViewById(R.id.btnSaveProfile).performClick();
        // Saving goes through the server, so the header is polled until it shows the new name.
        waitFor(() -> text(a, R.id.tvHeaderName).equals("Demo Renamed"));
        assertFalse(dialog.isShowing());
        assertEquals("Gulshan 2, Dhaka", row(a, R.id.rowAddress));
        assertEquals("OFFICE", row(a, R.id.rowLocation));
        // The birth date was left untouched and keeps its old value.
        assertEquals("1995-06-15", row(a, R.id.rowDob));
    }

    @Test
    public void dateFieldFormatsTypedDigits() throws Exception {
        EditText dob = openEditDialog(openSignedIn()).findViewById(R.id.etEditDob);
        // Cleared first, so the typed digits make up the whole value.
        dob.setText("");
        // Characters are appended one at a time, as typing does, so any formatting runs after each
        // one: the six digits 199905 become 1999-05.
        for (char c : "199905".toCharArray()) dob.getText().append(c);
        assertEquals("1999-05", dob.getText().toString());
        // Two more digits add the second dash: 1999-05-12.
        for (char c : "12".toCharArray()) dob.getText().append(c);
        assertEquals("1999-05-12", dob.getText().toString());
    }

    @Test
    public void invalidTokenLogsOutToAuth() {
        SessionManager session = new SessionManager(context);
        // A stored session whose token the server is expected to reject.
        session.createLoginSession("Demo User", "01700000000", "1", "demo@rokomaribajar.test", "expired-token");
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The rejection arrives asynchronously, and the screen then clears the session and
        // finishes.
        waitFor(a::isFinishing);
        assertFalse(session.isLoggedIn());
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWhileTheProfileLoadsLeavesNoDialogShowing() throws Exception {
        TestSupport.signIn(context);
        // create() alone leaves the profile request pending with its progress dialog still open.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).create();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Destroying the screen before the reply must dismiss that dialog.
        c.destroy();
        assertFalse(progress.isShowing());
    }

    @Test
    public void categoriesAnsweredAfterLeavingOpenNoSheet() throws Exception {
        TestSupport.signIn(context);
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
        c.get().findViewById(R.id.navCategory).performClick();
        // The screen is stopped right after the tap, before the category reply can arrive.
        c.pause().stop();
        for (int i = 0; i < 25; i++) { // the answer arrives while the screen is stopped
            Thread.sleep(20);
            // Each of the 25 passes sleeps 20 ms and idles the main looper, so a reply landing
            // within about 500 ms is delivered while the screen is stopped.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No bottom sheet under that tag may have been added after the stop.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("CategoryBottomSheet"));
    }

    @Test
    public void logoutClearsSession() throws Exception {
        ProfileActivity a = openSignedIn();
        // Logout takes effect without a server reply, so the checks follow the click directly.
        a.findViewById(R.id.layoutLogout).performClick();
        assertFalse(new SessionManager(context).isLoggedIn());
        assertEquals("", new SessionManager(context).getAuthToken());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With CLEAR_TASK, the home screen starts on a fresh task, leaving no earlier screen to go
        // back to.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
    }
}
