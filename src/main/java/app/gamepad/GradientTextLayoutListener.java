/*
 * Rebuilds the text paint's shader on every layout change as a top-to-bottom three-color gradient
 * spanning the TextView's current height, then redraws so the gradient follows the resized text.
 */
package app.gamepad;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.View;
import android.widget.TextView;

/** Re-applies the 3-stop vertical gradient after each layout change. */
public final class GradientTextLayoutListener implements View.OnLayoutChangeListener {
    public final TextView textView;
    public GradientTextLayoutListener(TextView textView) { this.textView = textView; }
    @Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The gradient uses the TextView's own height rather than the bounds passed in; null
        // positions spread the three colors evenly, with the last color clamped past the bottom.
        textView.getPaint().setShader(new LinearGradient(0, 0, 0, textView.getHeight(),
                new int[] {0xFFFFD54A, 0xFFFF8A00, 0xFFE8361B}, null, Shader.TileMode.CLAMP));
        textView.invalidate();
    }
}
