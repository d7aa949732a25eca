/*
 * Resolves the app's launch intent through the package manager and builds whichever activity it
 * names. It then lets the main looper run, draws the decor view into a bitmap of the window's
 * size, and saves it as a PNG.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app as Android's launcher would, from its MAIN/LAUNCHER entry, and writes a
 * picture of the window to target/launcher.png. Run it with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // The device's shared storage, which Android's host provides.
        ShadowEnvironment.addExternalDir("sdcard");
        // getLaunchIntentForPackage returns null when the package declares no launcher entry, and
        // the next line then throws a NullPointerException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solsarex.port");
        // The class name comes from the manifest at run time, so the test follows whatever
        // activity is marked as launcher; asSubclass throws ClassCastException if that class isn't
        // an Activity.
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, intent).setup().get();
        // Runs the tasks posted during setup so the window reflects them before it is measured and
        // drawn.
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        // PNG is lossless, so the quality argument of 100 passed to compress below has no effect.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher picture: " + file.getAbsolutePath());
    }
}
