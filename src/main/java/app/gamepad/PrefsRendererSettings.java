package app.gamepad;

import android.content.SharedPreferences;

import com.solsarex.port.NarutoActivity;

// Stretch flag persisted to prefs + pushed native;
// touch forwarded to native.
public final class PrefsRendererSettings implements Callback {
    public final SharedPreferences prefs;
    public PrefsRendererSettings(SharedPreferences prefs) { this.prefs = prefs; }
    /**
     * The flag is persisted even when the native call is unavailable, and a missing native library
     * is silently ignored.
     */
    @Override public void onEnabledChanged(boolean enabled) {
        prefs.edit().putBoolean("stretch", enabled).apply();
        try { NarutoActivity.nativeSetStretch(enabled); } catch (UnsatisfiedLinkError ignored) {}
    }
    /**
     * Touch parameters are forwarded unchanged and in order to the native side.
     */
    @Override public void onBoundsChanged(int action, int pointerId, int x, int y, int rawX, int rawY, int pointerCount) {
        try { NarutoActivity.nativeSetTouch(action, pointerId, x, y, rawX, rawY, pointerCount); } catch (UnsatisfiedLinkError ignored) {}
    }
}
