package app.gamepad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Resets the spinner's sweep speed and runs the pending task when the animation ends. */
public final class SpinnerEndListener extends AnimatorListenerAdapter {
public final LoadingSpinner spinner;
public final LaunchGameRunnable task;
public SpinnerEndListener(LoadingSpinner spinner, LaunchGameRunnable task) {
this.spinner = spinner;
this.task = task;
}
@Override
public final void onAnimationEnd(Animator animation) {
// 18 is the spinner's initial sweep, so the speed is restored before the task runs.
spinner.sweep = 18f;
task.run();
}
}
