/*
 * Pushes each animated float into the position field of a ToggleSwitch when kind is 0, or of a
 * SegmentedControl for any other kind, then invalidates it so the view redraws every animation
 * frame.
 */
package app.gamepad;

import android.animation.ValueAnimator;
import android.view.View;

/** Generic animator → invalidate bridge. */
public final class AnimatedValueUpdater implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Picks the cast in onAnimationUpdate, so the view passed in must really be of the class that
     * matches this kind.
     */
    public final int kind;
    public final View view;

    public AnimatedValueUpdater(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }
    @Override public void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0:
                ToggleSwitch toggle = (ToggleSwitch) view;
                toggle.position = (Float) animation.getAnimatedValue(); toggle.invalidate(); break;
            default:
                SegmentedControl control = (SegmentedControl) view;
                control.position = (Float) animation.getAnimatedValue(); control.invalidate(); break;
        }
    }
}
