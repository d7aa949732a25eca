/*
 * Draws a loading rotor: a red gradient disc with a pulsing glow, three dark blades and a hub, and
 * a rim and highlight on top. The blade path and ring shader are cached and rebuilt only when the
 * radius changes. The drawing reads the shared fields rotation, phase and sweep. A SpinnerUpdater
 * in mode 0, driven by the spin animator, advances rotation and phase by real elapsed time and
 * invalidates the view. Other updaters and SpinnerEndListener write sweep. The animator starts in
 * the constructor, is cancelled on detach and is restarted on attach.
 */
package app.gamepad;

import android.animation.ValueAnimator;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.solsarex.port.LauncherActivity;

/** A spinning, glowing three-blade loading indicator. */
public final class LoadingSpinner extends View {
public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Paint bladePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Path bladePath = new Path();
/**
 * rotation is in degrees and wraps at 360; phase is in radians and wraps near 2π; sweep is degrees
 * per second, so at 18 a full turn takes 20 s.
 */
public float rotation, phase, sweep = 18f;
/**
 * 0 means there is no previous tick, so the next tick only records the time and does not advance
 * anything.
 */
public long lastFrameTime;
/**
 * Any real radius is positive, so -1 forces the path to be built on the first draw.
 */
public float lastRadius = -1f;
public final ValueAnimator spin = ValueAnimator.ofFloat(0f, 1f);

public LoadingSpinner(LauncherActivity activity) {
super(activity);
// The glow's BlurMaskFilter is drawn through this software layer.
setLayerType(LAYER_TYPE_SOFTWARE, null);
bladePaint.setColor(0xFF0A0505);
strokePaint.setStyle(Paint.Style.STROKE);
strokePaint.setColor(0xFF0A0505);
hubPaint.setColor(0xFFB00010);
highlightPaint.setColor(0x55FFFFFF);
// The animated value is never read. This endless animator only serves as a per-frame clock for
// SpinnerUpdater mode 0. It stops while the view is out of its window.
spin.setDuration(1000);
spin.setRepeatCount(ValueAnimator.INFINITE);
spin.setInterpolator(new LinearInterpolator());
spin.addUpdateListener(new SpinnerUpdater(this, 0));
spin.start();
}

@Override
public final void onAttachedToWindow() {
super.onAttachedToWindow();
// The constructor already started the animator, so this only restarts it after a detach.
if (!spin.isStarted()) spin.start();
}

@Override
public final void onDetachedFromWindow() {
spin.cancel();
// Without this reset, the first tick after reattaching would count the whole detached time as dt,
// and the rotor would jump.
lastFrameTime = 0;
super.onDetachedFromWindow();
}

/**
 * Converts polar to screen coordinates with the angle in radians; because screen y points down,
 * growing angles turn clockwise.
 */
public static float polarX(float r, double a) {
return (float) (Math.cos(a) * r);
}
public static float polarY(float r, double a) {
return (float) (Math.sin(a) * r);
}

@Override
public final void onDraw(Canvas canvas) {
// A 200×300 view gives cx 100, cy 150 and r = 100 × 0.66 = 66.
float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.66f;
// A view with zero size draws nothing.
if (r <= 0) return;
if (lastRadius != r) {
// Rebuild the rotor path and ring shader only when the geometry changes.
lastRadius = r;
bladePath.reset();
for (int i = 0; i < 3; i++) {
double a = Math.toRadians(i * 120);
// Each blade is a closed outline of three cubic segments, rotated by 120 degrees.
Path blade = new Path();
double root = a - 0.55, tipA = a - 0.25, tipB = a + 0.10, spar = a + 0.55;
double s1 = a + 0.85, s2 = a + 1.15, s3 = a + 1.40, s4 = a + 0.95;
blade.moveTo(polarX(r * 0.18f, root), polarY(r * 0.18f, root));
blade.cubicTo(polarX(r * 0.45f, tipA), polarY(r * 0.45f, tipA),
polarX(r * 0.70f, tipB), polarY(r * 0.70f, tipB),
polarX(r * 0.8f, spar), polarY(r * 0.8f, spar));
blade.cubicTo(polarX(r * 0.84f, s1), polarY(r * 0.84f, s1),
polarX(r * 0.8f, s2), polarY(r * 0.8f, s2),
polarX(r * 0.66f, s3), polarY(r * 0.66f, s3));
blade.cubicTo(polarX(r * 0.62f, s4), polarY(r * 0.62f, s4),
polarX(r * 0.40f, a + 0.35), polarY(r * 0.40f, a + 0.35),
polarX(r * 0.18f, a + 0.45), polarY(r * 0.18f, a + 0.45));
blade.close();
bladePath.addPath(blade);
}
ringPaint.setShader(new RadialGradient(cx, cy, r,
new int[] {0xFFFF3B3B, 0xFFD3101A, 0xFF7A0008},
new float[] {0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
strokePaint.setStrokeWidth(r * 0.06f);
}
// Pulsing red glow.
float pulse = 0.5f + 0.5f * (float) Math.sin(phase * 2);
glowPaint.setColor(Color.argb((int) (70 * pulse + 90), 255, 30, 30));
glowPaint.setMaskFilter(new BlurMaskFilter(r * 0.22f, BlurMaskFilter.Blur.NORMAL));
canvas.drawCircle(cx, cy, r * (1.02f + 0.05f * pulse), glowPaint);
canvas.drawCircle(cx, cy, r, ringPaint);
// Rotor blades plus small hub pieces, rotated around the center.
canvas.save();
canvas.translate(cx, cy);
canvas.rotate(rotation);
canvas.drawPath(bladePath, bladePaint);
canvas.drawCircle(0, 0, r * 0.20f, bladePaint);
canvas.drawCircle(0, 0, r * 0.09f, hubPaint);
canvas.restore();
canvas.drawCircle(cx, cy, r, strokePaint);
canvas.drawCircle(cx - r * 0.35f, cy - r * 0.40f, r * 0.08f, highlightPaint);
}

}
