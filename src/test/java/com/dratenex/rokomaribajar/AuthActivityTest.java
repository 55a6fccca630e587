package com.dratenex.rokomaribajar;

import static com.dratenex.rokomaribajar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dratenex.rokomaribajar.utils.SessionManager;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private ShopServer shop;
    private AuthActivity activity;
    private SessionManager session;

    @Before
    public void setUp() {
        shop = TestSupport.startShop();
        activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        session = new SessionManager(activity);
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void login(String phone, String password) {
        type(R.id.etLoginPhone, phone);
        type(R.id.etLoginPassword, password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void signInCreatesSessionAndOpensMainAsNewTask() {
        login(TestSupport.DEMO_PHONE, TestSupport.DEMO_PASSWORD);
        waitFor(() -> session.isLoggedIn());
        assertEquals("Demo User", session.getUserName());
        assertEquals("1", session.getUserId());
        assertEquals("demo@rokomaribajar.test", session.getUserEmail());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndMakesNoSession() {
        login(TestSupport.DEMO_PHONE, "wrong-pass");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid phone number or password", ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreFlaggedAndNothingIsSent() {
        login("", "");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.tilPhone)).getError());
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.tilPassword)).getError());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void registerThenSignInWithNewAccount() {
        activity.findViewById(R.id.tvGoToRegister).performClick();
        type(R.id.etRegName, "Rina Akter");
        type(R.id.etRegPhone, "01811112222");
        type(R.id.etRegEmail, "rina@example.test");
        type(R.id.etRegPass, "secret12");
        type(R.id.etRegAddress, "Mirpur, Dhaka");
        type(R.id.etRegDob, "1998-02-03");
        activity.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Registration successful", ShadowToast.getTextOfLatestToast());
        assertNotNull("back on the login form", activity.findViewById(R.id.etLoginPhone));
        assertFalse(session.isLoggedIn());

        login("01811112222", "secret12");
        waitFor(() -> session.isLoggedIn());
        assertEquals("Rina Akter", session.getUserName());
        assertEquals("01811112222", session.getUserPhone());
    }

    @Test
    public void registerWithMissingFieldStaysOnForm() {
        activity.findViewById(R.id.tvGoToRegister).performClick();
        type(R.id.etRegName, "Rina Akter");
        type(R.id.etRegPhone, "01811112222");
        type(R.id.etRegPass, "secret12");
        activity.findViewById(R.id.btnRegister).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(((EditText) activity.findViewById(R.id.etRegEmail)).getError());
        assertNotNull(activity.findViewById(R.id.btnRegister));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordShowsServerMessage() {
        activity.findViewById(R.id.tvGoToForgot).performClick();
        type(R.id.etForgotEmail, "demo@rokomaribajar.test");
        activity.findViewById(R.id.btnResetPassword).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Password reset instructions have been sent to demo@rokomaribajar.test",
                ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tvBackToLoginFromForgot).performClick();
        assertNotNull(activity.findViewById(R.id.btnLogin));
    }
}
