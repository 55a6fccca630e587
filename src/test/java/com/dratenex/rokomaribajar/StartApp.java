/*
 * Walks the app screen by screen under Robolectric. It starts the shop server and Firebase, then
 * takes the launch intent from the package manager. For each screen it builds the intent's
 * activity, lets its timers and callbacks settle, saves a picture of its window, and takes the
 * next activity it started as the next screen. The walk stops after five screens or when an
 * activity starts nothing, and the shop server is stopped in finally even if a screen throws.
 */
package com.dratenex.rokomaribajar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import shopstub.ShopServer;

/**
 * Starts the app as Android would, with Robolectric as its host: the shop stand-in runs, the
 * launcher activity is resolved from the manifest and started, and each activity started next is
 * followed. Prints each activity's name and writes target/screen-N-Name.png. Run alone:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer shop = TestSupport.startShop();
        try {
            TestSupport.startFirebase();
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The cap of five stops two activities that start each other from looping forever. A
            // null next intent ends the walk sooner.
            for (int screen = 1; intent != null && screen <= 5; screen++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                System.out.println("Started " + type.getSimpleName());
                // Moves virtual time two seconds, past delays such as the splash's 1.5 s. The real
                // sleep lets work on other threads, such as calls to the shop server, post its
                // results. The second idle then runs those results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idle();
                writePng(activity, new File("target/screen-" + screen + "-" + type.getSimpleName() + ".png"));
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            shop.stop();
        }
    }

    /**
     * Draws the decor view at its laid-out size. NATIVE graphics mode is needed for real pixels.
     * createBitmap throws if the view has zero width or height. The file write needs the target
     * directory to exist, as it does in a Maven build.
     */
    private static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
