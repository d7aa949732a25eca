package app.gamepad;

import android.view.MotionEvent;
import android.view.View;

/** Scale-press animation; returns false so the click listener still fires. */
public final class PressScaleTouchListener implements View.OnTouchListener {
    @Override public boolean onTouch(View view, MotionEvent event) {
        // The view shrinks to 94% on press. UP and CANCEL both restore it, so an aborted gesture
        // does not leave it shrunk.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).start();
        else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) view.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
        return false; // let the click listener still fire
    }
}
