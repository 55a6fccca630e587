package com.dratenex.rokomaribajar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.dratenex.rokomaribajar.models.Message;
import com.dratenex.rokomaribajar.utils.BadgeUtils;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeUtilsTest {
    private static final String PHONE = MessageActivityTest.PHONE;

    @Before
    public void setUp() {
        FirebaseDatabase.resetForTests();
        MessageActivityTest.signIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        BadgeUtils.stopMessageBadgeListener(PHONE);
    }

    @Test
    public void chatBadgeCountsUnreadAdminMessagesAndGoesWhenTheChatReadsThem() {
        MessageActivityTest.postAsAdmin("Order shipped", false);
        MessageActivityTest.postAsAdmin("Out for delivery", false);
        MessageActivityTest.postAsAdmin("Seen already", true);
        FirebaseDatabase.getInstance().getReference(MessageActivityTest.ROOM).push().setValue(
                new Message(PHONE, "Rahim", PHONE, "Thanks", System.currentTimeMillis(), "text", "user"));

        BottomNavigationView nav = new BottomNavigationView(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.Theme_RokomariBajar));
        nav.inflateMenu(R.menu.bottom_nav_menu);
        BadgeUtils.startMessageBadgeListener(PHONE, nav);
        shadowOf(Looper.getMainLooper()).idle();

        BadgeDrawable badge = nav.getBadge(R.id.nav_chat);
        assertTrue(badge.isVisible());
        assertEquals(2, badge.getNumber());

        Robolectric.buildActivity(MessageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nav.getBadge(R.id.nav_chat));
        assertEquals(0, BadgeUtils.getCurrentUnreadCount());
    }
}
