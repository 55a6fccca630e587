/*
 * Checks that the notification service posts one notification for the announcement whose time
 * window contains the current time, and none for an ended or a future one. Announcements are
 * written under "announcements/<id>" in the Firebase database, the service is built and started,
 * and settle() runs the main looper so database events reach it. The live announcement is then
 * changed and a second service is started, and the count must still be one.
 */
package com.dratenex.rokomaribajar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.dratenex.rokomaribajar.models.Announcement;
import com.dratenex.rokomaribajar.services.NotificationService;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Before
    public void setUp() {
        FirebaseDatabase.resetForTests();
    }

    private static void announce(String id, Announcement a) {
        FirebaseDatabase.getInstance().getReference("announcements").child(id).setValue(a);
    }

    /** Lets events arrive; the clock moves on, so a repeat would not reuse the notification id. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void announcementInItsWindowNotifiesOnceAndOthersNever() {
        // Times are whole seconds since the epoch. "live" runs from 60 s ago to 3600 s ahead, so
        // now falls inside it; "over" ended 3600 s ago; "soon" starts in 3600 s and has a null
        // end.
        long now = System.currentTimeMillis() / 1000;
        announce("live", new Announcement("Eid sale", "Up to 50% off", now - 60, now + 3600));
        announce("over", new Announcement("Old sale", "Ended", now - 7200, now - 3600));
        announce("soon", new Announcement("Next sale", "Later", now + 3600, null));

        // Flags 0 and start id 1; the service must pick up the announcements already written
        // above.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        settle();
        ShadowNotificationManager nm = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Only "live" has now inside its window, so exactly one notification is posted.
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("Eid sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Up to 50% off", n.extras.getString(Notification.EXTRA_TEXT));

        // Re-delivered through a change and through a restarted service: still one.
        FirebaseDatabase.getInstance().getReference("announcements/live/description").setValue("Up to 60% off");
        settle();
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 2);
        settle();
        // Neither the changed description nor the second start with id 2 may add a notification.
        assertEquals(1, nm.size());
    }
}
