/*
 * Checks where the splash screen sends the user after launch. With a stored login session, whether
 * or not it includes a user id and email, the next screen must be MainActivity; without one it
 * must be AuthActivity. Each test seeds the session first, because the splash reads it when it is
 * built.
 */
package com.dratenex.rokomaribajar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dratenex.rokomaribajar.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Advances the paused main looper 1400 ms and requires that nothing has started yet, then 100
     * ms more. The hand-off must therefore fire after 1.4 s and by 1.5 s, and the splash must be
     * finishing by then.
     */
    private Intent routeAfterDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull("nothing before 1.5 s", shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void loggedInUserGoesToMain() {
        new SessionManager(RuntimeEnvironment.getApplication())
                .createLoginSession("Demo User", "01700000000", "1", "demo@rokomaribajar.test", "token");
        assertEquals(MainActivity.class.getName(), routeAfterDelay().getComponent().getClassName());
    }

    @Test
    public void loginWithoutIdOrEmailAlsoGoesToMain() {
        // Uses the three-argument createLoginSession, so none of the id and email values that the
        // test above passes are stored.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("Demo User", "01700000000", "token");
        assertEquals(MainActivity.class.getName(), routeAfterDelay().getComponent().getClassName());
    }

    @Test
    public void guestGoesToAuth() {
        // No session is created here, which relies on Robolectric giving each test a fresh
        // application and fresh shared preferences.
        assertEquals(AuthActivity.class.getName(), routeAfterDelay().getComponent().getClassName());
    }
}
