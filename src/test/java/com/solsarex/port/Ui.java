package com.solsarex.port;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A user's hands and eyes in the tests: touches on real views, and views found on the screen. */
final class Ui {
    private Ui() {}

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // One frame: a press schedules a traversal, and the click waits behind it.
        wait(20);
    }

    static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Lets time pass frame by frame, so that animations run as they would on a screen. */
    static void wait(int millis) {
        ShadowLooper.idleMainLooper();
        for (int passed = 0; passed < millis; passed += 16) ShadowLooper.idleMainLooper(Math.min(16, millis - passed), TimeUnit.MILLISECONDS);
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(find(group.getChildAt(index), type));
        }
        return found;
    }
}
