/*
 * Stands in for a user through Robolectric's main looper. touch builds a MotionEvent for any
 * number of fingers and dispatches it straight to a view; tap adds a down-up pair and then a short
 * wait; wait advances the paused clock in 16 ms steps; find walks a view tree depth first.
 */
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

    /** One touch event with a finger at each (x, y) pair, the fingers numbered from 0. */
    static void touch(View view, int action, float... xy) {
        // With an odd number of coordinates the pair count rounds down and the last number is
        // ignored.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[fingers.length];
        for (int index = 0; index < fingers.length; index++) {
            fingers[index] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, which lets a POINTER_DOWN action name finger 1 by its
            // index.
            fingers[index].id = index;
            fingers[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[index] = new MotionEvent.PointerCoords();
            places[index].x = xy[2 * index];
            places[index].y = xy[2 * index + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; precision is 1, and meta state, buttons, device,
        // edge and flags are all 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, fingers.length, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0);
        // The event goes directly to the view, bypassing the window, and is recycled afterwards.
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
        // For example, wait(20) first runs whatever is due now, then advances 16 ms and then 4 ms.
        for (int passed = 0; passed < millis; passed += 16) ShadowLooper.idleMainLooper(Math.min(16, millis - passed), TimeUnit.MILLISECONDS);
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Preorder: a parent comes before its children, which is why the title is the first
        // TextView found.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(find(group.getChildAt(index), type));
        }
        return found;
    }
}
