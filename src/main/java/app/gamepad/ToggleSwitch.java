/*
 * Draws a fixed-size rounded switch whose track color and thumb position both follow the float
 * position. Each finger lift flips checked and starts a 280 ms overshooting animation from the
 * current position, which AnimatedValueUpdater kind 0 writes back into position. The listener
 * hears the new state at once, before the slide finishes.
 */
package app.gamepad;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.solsarex.port.LauncherActivity;

/**
 * Custom on/off switch with a springy slide + color morph.
 * Tap anywhere toggles. checked reflects the current state.
 */
public final class ToggleSwitch extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF trackRect = new RectF();
    /**
     * Flips immediately on a tap, while position catches up during the animation.
     */
    public boolean checked;
    public final float density;
    public float position; // 0 = off, 1 = on
    public OnToggleListener listener;

    public ToggleSwitch(LauncherActivity activity, boolean initialState) {
        super(activity);
        checked = initialState;
        position = initialState ? 1f : 0f;
        density = activity.getResources().getDisplayMetrics().density;
        thumbPaint.setColor(0xFFFFFFFF);
        thumbPaint.setShadowLayer(3 * density, 0, density, 0x80000000);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setListener(OnToggleListener listener) { this.listener = listener; }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always asks for 52 x 30 dp.
        setMeasuredDimension((int) (52 * density), (int) (30 * density));
    }

    @Override public void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        float clampedPos = Math.max(0f, Math.min(1f, position));
        // Track color goes from grey (off) to orange (on).
        int red = (int) (68f + 187f * clampedPos);
        int green = (int) (68f + 54f * clampedPos);
        int blue = (int) (72f * (1f - clampedPos));
        trackPaint.setColor(0xFF000000 | (red << 16) | (green << 8) | blue);

        float inset = 3 * density;
        trackRect.set(inset, inset, width - inset, height - inset);
        canvas.drawRoundRect(trackRect, height / 2, height / 2, trackPaint);

        float thumbInset = inset * 1.6f;
        // Example at density 2 with a 60 px height: inset 6, thumbInset 9.6, radius 20.4, minX 30.
        float thumbR = height / 2 - thumbInset;
        float minX = thumbInset + thumbR;
        // Unclamped position lets the overshoot carry the thumb past its ends.
        canvas.drawCircle((width - 2f * minX) * position + minX, height / 2, thumbR, thumbPaint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only a lift toggles, and returning true keeps the gesture coming here, so a drag that
        // ends in ACTION_UP still toggles; ACTION_CANCEL does not.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            checked = !checked;
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            // Starting from the current position lets a tap mid-slide reverse smoothly instead of
            // jumping.
            ValueAnimator anim = ValueAnimator.ofFloat(position, checked ? 1f : 0f);
            anim.setDuration(280);
            // Tension 2 carries position briefly past 0 or 1; onDraw clamps it for color but not
            // for the thumb.
            anim.setInterpolator(new OvershootInterpolator(2f));
            anim.addUpdateListener(new AnimatedValueUpdater(this, 0));
            anim.start();
            if (listener != null) listener.onToggled(checked);
        }
        return true;
    }
}
