/*
 * A draggable HUD showing FPS and three ring gauges for CPU, GPU and RAM. setValues supplies the
 * numbers, takes a RAM sample at the same time, and hides the view when given null. onDraw draws
 * either a collapsed pill with FPS only or the full panel. Touches either drag the view, with the
 * new position saved to prefs, or toggle collapse with a tap. A tap anywhere expands the collapsed
 * view, and a tap in the top-right corner collapses the panel. The collapsed state is saved under
 * stats_collapsed and read back in the constructor.
 */
package app.gamepad;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solsarex.port.NarutoActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Draggable HUD overlay showing FPS plus CPU/GPU/RAM gauges. */
public final class StatsOverlay extends View {
public final SharedPreferences prefs;
public final ActivityManager activityManager;
public final float density;
public float[] values; // [fps, cpuPct, cpuMhz, gpuPct, gpuMhz]
/**
 * -1 means unknown, and the gauge then shows "--".
 */
public float ramPercent = -1f, ramMb = -1f;
/**
 * One MemoryInfo is reused for every sample, so none is allocated per update.
 */
public final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Paint ringTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final Paint closeDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
public final RectF bounds = new RectF();
public boolean collapsed;
public float dragOffsetX, dragOffsetY;
public float touchDownX, touchDownY;
/**
 * dragging lasts from DOWN to UP or CANCEL; moved becomes true once the finger passes dragSlop and
 * stays true until the next DOWN.
 */
public boolean dragging, moved;

/**
 * 8 dp, so for example 22 px at density 2.75.
 */
public final float dragSlop;
public StatsOverlay(NarutoActivity activity, SharedPreferences prefs) {
super(activity);
this.prefs = prefs;
activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
density = activity.getResources().getDisplayMetrics().density;
dragSlop = 8 * density;
collapsed = prefs.getBoolean("stats_collapsed", false);
backgroundPaint.setColor(0x99000000);
ringTrackPaint.setStyle(Paint.Style.STROKE);
ringTrackPaint.setColor(0x40FFFFFF);
arcPaint.setStyle(Paint.Style.STROKE);
arcPaint.setStrokeCap(Paint.Cap.ROUND);
textPaint.setColor(0xFFFFFFFF);
textPaint.setTextAlign(Paint.Align.CENTER);
textPaint.setFakeBoldText(true);
textPaint.setShadowLayer(2f, 1f, 1f, 0xFF000000);
closeDotPaint.setColor(0x40FFFFFF);
}

public void setValues(float[] v) {
values = v;
// With null, no sampling happens and the view is only hidden.
if (v != null) {
if (activityManager != null) {
// Refresh RAM usage together with the other values.
activityManager.getMemoryInfo(memoryInfo);
if (memoryInfo.totalMem > 0) {
// Device-wide used share: 8 GB total with 2 GB available gives 75. If totalMem is 0, the previous
// value is kept.
ramPercent = 100f * (memoryInfo.totalMem - memoryInfo.availMem) / memoryInfo.totalMem;
}
}
// Process resident set size from /proc/self/statm (pages * 4 KiB) in MB.
try (BufferedReader in = new BufferedReader(
new FileReader("/proc/self/statm"))) {
// The second field is the resident page count; for example, 51200 pages gives 200 MB.
String[] sz = in.readLine().trim().split("\\s+");
ramMb = Long.parseLong(sz[1]) * 4096f / (1024f * 1024f);
} catch (IOException | RuntimeException e) {
ramMb = -1;
}
}
setVisibility(v != null ? VISIBLE : GONE);
invalidate();
}

public static String formatFrequency(String label, float mhz) {
// Zero or a negative value shows as unknown. For example, 1850 gives "CPU 1.85 GHz" and 850 gives
// "CPU 850 MHz".
if (mhz <= 0) return label.concat(" -- MHz");
return mhz >= 1000 ? String.format("%s %.2f GHz", label, mhz / 1000f)
: String.format("%s %.0f MHz", label, mhz);
}

private void setCollapsed(boolean c) {
collapsed = c;
prefs.edit().putBoolean("stats_collapsed", c).apply();
ViewGroup.LayoutParams lp = getLayoutParams();
if (lp != null) {
// The collapsed size is 74×30 dp and the expanded size is 230×100 dp; this is applied only once
// the view has layout params.
lp.width = Math.round((collapsed ? 74 : 230) * density);
lp.height = Math.round((collapsed ? 30 : 100) * density);
setLayoutParams(lp);
}
// The LaunchGameRunnable in mode 2 runs on a later pass of the UI thread, after this layout change
// is queued.
post(new LaunchGameRunnable(this, 2));
invalidate();
}

/** Clamp the overlay to its parent's bounds. */
public final void keepInParent() {
if (!(getParent() instanceof ViewGroup)) return;
ViewGroup parent = (ViewGroup) getParent();
// A width of 0 means the parent has not been laid out, so clamping would wrongly pin the view at
// 0.
if (parent.getWidth() == 0) return;
// max is applied after min, so a view wider than its parent lands at 0. In a 1000 px parent, a 230
// px view at x 900 moves to 770.
float x = Math.max(0, Math.min(getX(), parent.getWidth() - getWidth()));
float y = Math.max(0, Math.min(getY(), parent.getHeight() - getHeight()));
setX(x);
setY(y);
}

public final void drawGauge(Canvas canvas, float cx, float cy, float r, float percent, String label) {
float ringWidth = 5f * density;
ringTrackPaint.setStrokeWidth(ringWidth);
arcPaint.setStrokeWidth(ringWidth);
bounds.set(cx - r, cy - r, cx + r, cy + r);
canvas.drawOval(bounds, ringTrackPaint);

if (percent >= 0) {
// The hue goes from 120 (green) at 0% to 0 (red) at 100%; 50% gives 60, which is yellow.
float t = Math.max(0f, Math.min(1f, percent / 100f));
arcPaint.setColor(Color.HSVToColor(new float[] {120f * (1f - t), 0.85f, 1f}));
// The arc starts at the top and runs clockwise: 25% sweeps 90°, and values over 100 are capped at
// a full ring. A negative percent draws only the track.
canvas.drawArc(bounds, -90f, 360f * Math.min(percent, 100f) / 100f, false, arcPaint);
}
textPaint.setTextSize(12f * density);
String main = percent >= 0 ? String.format("%.0f%%", percent) : "--";
canvas.drawText(main, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
textPaint.setTextSize(9.5f * density);
// The label sits 13 dp below the bottom of the ring.
canvas.drawText(label, cx, cy + r + 13f * density, textPaint);
}

@Override
public final void onDraw(Canvas canvas) {
if (values == null) return;
float w = getWidth(), h = getHeight();
String fps = values[0] >= 0 ? String.format("%.0f FPS", values[0]) : "-- FPS";
bounds.set(0, 0, w, h);

// The collapsed pill fills the whole view, with fully rounded ends.
if (collapsed) {
float r = h / 2f;
canvas.drawRoundRect(bounds, r, r, backgroundPaint);
textPaint.setTextSize(13f * density);
canvas.drawText(fps, w / 2f, h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f,
textPaint);
return;
}
float r = 12f * density;
canvas.drawRoundRect(bounds, r, r, backgroundPaint);

textPaint.setTextSize(13f * density);
canvas.drawText(fps, w / 2f, 17f * density, textPaint);

// The "–" dot marks the corner that onTouchEvent treats as the collapse target, the last 34 dp by
// the top 30 dp.
float dotCx = w - 16f * density, dotCy = 14f * density;
canvas.drawCircle(dotCx, dotCy, 9f * density, closeDotPaint);
textPaint.setTextSize(14f * density);
canvas.drawText("–", dotCx, dotCy - (textPaint.descent() + textPaint.ascent()) / 2f,
textPaint);

float rr = 20f * density;
// Gauge centres sit at 4 + 26 + 20 = 50 dp, so the rings span 30–70 dp and the labels sit near 83
// dp, inside the 100 dp panel.
float cy = 4f * density + (26f * density + rr);
drawGauge(canvas, w * 0.18f, cy, rr, values[1], formatFrequency("CPU", values[2]));
drawGauge(canvas, w * 0.50f, cy, rr, values[3], formatFrequency("GPU", values[4]));
// RAM: percentage plus the app's resident size in MB.
String ramLabel = ramMb >= 1024f ? String.format("RAM %.1f GB", ramMb / 1024f)
: ramMb >= 0 ? String.format("RAM %.0f MB", ramMb) : "RAM --";
// For example, 1536 MB shows "RAM 1.5 GB" and 800 MB shows "RAM 800 MB".
drawGauge(canvas, w * 0.82f, cy, rr, ramPercent, ramLabel);
}

@Override
public final boolean onTouchEvent(MotionEvent event) {
switch (event.getActionMasked()) {
case MotionEvent.ACTION_DOWN:
dragging = true;
moved = false;
touchDownX = event.getRawX();
touchDownY = event.getRawY();
// Keeping the offset between the finger and the view's corner stops the view from jumping under
// the finger once a drag begins.
dragOffsetX = event.getRawX() - getX();
dragOffsetY = event.getRawY() - getY();
break;
case MotionEvent.ACTION_MOVE:
if (dragging) {
// Slop is measured from the DOWN point, so small jitter still counts as a tap.
if (Math.abs(event.getRawX() - touchDownX) > dragSlop
|| Math.abs(event.getRawY() - touchDownY) > dragSlop) {
moved = true;
}
if (moved) { setX(event.getRawX() - dragOffsetX); setY(event.getRawY() - dragOffsetY); keepInParent(); }
}
break;
case MotionEvent.ACTION_UP:
case MotionEvent.ACTION_CANCEL:
if (dragging) {
dragging = false;
if (moved) {
// After a drag, the final clamped position is stored under stats_x and stats_y.
prefs.edit().putFloat("stats_x", getX()).putFloat("stats_y", getY()).apply();
} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
if (collapsed) setCollapsed(false);
else if (event.getX() > getWidth() - 34f * density && event.getY() < 30f * density)
setCollapsed(true);
}
}
break;
}
// Every event is consumed so that MOVE and UP keep arriving for the gesture.
return true;
}
}
