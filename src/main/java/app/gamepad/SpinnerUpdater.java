package app.gamepad;

import android.animation.ValueAnimator;

/** Update listener for the loading spinner: mode 0 drives rotation and pulse, other modes set the sweep speed. */
public final class SpinnerUpdater implements ValueAnimator.AnimatorUpdateListener {
public final int mode; // 0 = per-frame spin driver, otherwise sweep-speed update
public final LoadingSpinner spinner;
public SpinnerUpdater(LoadingSpinner spinner, int mode) {
this.mode = mode;
this.spinner = spinner;
}
@Override
public final void onAnimationUpdate(ValueAnimator animation) {
switch (mode) {
case 0: {
long now = System.nanoTime();
// The first frame only records the time, so the spinner does not jump by a huge delta.
if (spinner.lastFrameTime != 0) {
// Time-based, so sweep is degrees per second whatever the frame rate.
float dt = (now - spinner.lastFrameTime) / 1e9f;
spinner.rotation = (spinner.rotation + spinner.sweep * dt) % 360f;
// 6.2832 is about 2π, which keeps phase bounded.
spinner.phase = (spinner.phase + dt) % 6.2832f;
}
spinner.lastFrameTime = now;
spinner.invalidate();
break;
}
default: {
spinner.sweep = (float) animation.getAnimatedValue();
break;
}
}
}
}
