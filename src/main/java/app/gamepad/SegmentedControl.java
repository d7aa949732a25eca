/*
 * A row of equal segments, one per label, with an optional second line of text per segment; when
 * subLabels is given it needs an entry for each label. selected holds the chosen index. position
 * is a float in segment units that onDraw uses to place the thumb and to tint each label. On
 * release, a tap picks the segment under the finger, sets selected, tells the listener and starts
 * an animator from position to the new index.
 */
package app.gamepad;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.solsarex.port.LauncherActivity;

/** A pill-shaped segmented control with an animated sliding highlight. */
public final class SegmentedControl extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final String[] labels;
    public final String[] subLabels;
    public final float density;
    /**
     * The chosen segment index; the constructor does not range-check it.
     */
    public int selected;
    /**
     * Thumb position in segment units: 1.5 puts the thumb halfway between segments 1 and 2. During
     * a move it may overshoot past the target.
     */
    public float position;
    public OnIntChangedListener listener;

    public SegmentedControl(LauncherActivity activity, String[] labels, String[] subLabels, int selected) {
        super(activity);
        this.labels = labels;
        this.subLabels = subLabels;
        this.selected = selected;
        position = selected;
        density = activity.getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x33FFFFFF);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);
        subLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getSelected() {
        return selected;
    }

    public void setListener(OnIntChangedListener l) {
        listener = l;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // The height is 50 dp with sublabels and 38 dp without; the width is taken from the spec
        // whatever its mode.
        int h = (int) ((subLabels != null ? 50 : 38) * density);
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), h);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Shrink the label text when the labels would not fit their segment (more than four segments use smaller text).
        boolean cramped = labels.length > 4;
        float labelPx = (cramped ? 12f : 13f) * density;
        float subPx = (cramped ? 8.5f : 9.5f) * density;
        // The segment width less a 12 dp margin; it is the space the text must fit in.
        float segW = (float) w / labels.length - 12 * density;
        labelPaint.setTextSize(labelPx);
        subLabelPaint.setTextSize(subPx);
        float widest = 0;
        for (String s : labels) widest = Math.max(widest, labelPaint.measureText(s));
        if (subLabels != null) {
            for (String s : subLabels) {
                // Sublabel widths are scaled by labelPx/subPx into label-size units, so one factor
                // can shrink both paints together.
                widest = Math.max(widest, subLabelPaint.measureText(s) * labelPx / subPx);
            }
        }
        // segW is zero or less on a very narrow view; in that case no shrinking is tried.
        if (segW > 0 && widest > segW) {
            // The factor never drops below 0.6. For example, a 300 px view with five labels at
            // density 2 gives segW = 60 − 24 = 36, a widest label of 80 gives 0.45, and the factor
            // is held at 0.6.
            float f = Math.max(0.6f, segW / widest);
            labelPaint.setTextSize(labelPx * f);
            subLabelPaint.setTextSize(subPx * f);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float r = h / 2f;
        bounds.set(0, 0, w, h);
        canvas.drawRoundRect(bounds, r, r, trackPaint);

        float segW = w / labels.length;
        float pad = 3 * density;
        // With w 400, four labels and position 1.5, the thumb spans x 150+pad to 250−pad.
        bounds.set(position * segW + pad, pad, (position + 1) * segW - pad, h - pad);
        // The gradient follows the thumb's edges, so it is rebuilt on every frame while the thumb
        // moves.
        thumbPaint.setShader(new LinearGradient(
                bounds.left, 0, bounds.right, 0, 0xFFFF8A00, 0xFFE8361B, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, r - pad, r - pad, thumbPaint);

        // Labels darken as they pass under the moving thumb.
        for (int i = 0; i < labels.length; i++) {
            float cx = (0.5f + i) * segW;
            // t is 1 when the thumb is centred on label i and falls linearly to 0 one segment
            // away; max keeps it at 0 farther out.
            float t = Math.max(0f, 1f - Math.abs(position - i));
            labelPaint.setColor(interpolateColor(0xFFFFFFFF, 0xFF1A0A05, t));
            subLabelPaint.setColor(interpolateColor(0xB0FFFFFF, 0xC01A0A05, t));
            if (subLabels != null) {
                canvas.drawText(labels[i], cx, h * 0.46f, labelPaint);
                canvas.drawText(subLabels[i], cx, h * 0.80f, subLabelPaint);
            } else {
                float textY = r - (labelPaint.descent() + labelPaint.ascent()) / 2f;
                canvas.drawText(labels[i], cx, textY, labelPaint);
            }
        }
    }

    /**
     * Blends the alpha of a and b by t (0 = a, 1 = b); the RGB always runs from white
     * toward the dark label colour 0x1A0A05.
     */
    public static int interpolateColor(int a, int b, float t) {
        // Only alpha is blended. For a=0xB0 (176), b=0xC0 (192) and t=0.5 it gives 184, while red
        // becomes 255−114=140. At t=1 the terms give 26, 10 and 5, which is 0x1A0A05.
        int aa = a >>> 24;
        return (int) (((b >>> 24) - aa) * t + aa) << 24 | (int) (-229 * t + 255) << 16
                | (int) (-245 * t + 255) << 8 | (int) (-250 * t + 255);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // A disabled control still consumes touches but never changes its selection.
        if (!isEnabled()) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The segment comes from x on release, clamped so that releases left of the view give
            // 0 and releases right of it give the last index.
            int index = Math.max(0, Math.min(labels.length - 1,
                    (int) (event.getX() / (getWidth() / (float) labels.length))));
            if (index != selected) {
                // The animation starts from the current position rather than the old index, so a
                // tap during a move carries on from where the thumb is.
                ValueAnimator animator = ValueAnimator.ofFloat(position, index);
                animator.setDuration(320);
                animator.setInterpolator(new OvershootInterpolator(1.4f));
                animator.addUpdateListener(new AnimatedValueUpdater(this, 1));
                animator.start();
                // selected and the listener change at once, before the animation ends.
                selected = index;
                if (listener != null) listener.onIntChanged(index);
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
        }
        // Returning true for every event, including ACTION_DOWN, is what lets ACTION_UP reach this
        // view.
        return true;
    }
}
