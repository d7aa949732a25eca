package app.gamepad;

import android.content.SharedPreferences;

import com.solsarex.port.NarutoActivity;

// Stretch flag persisted to prefs + pushed native;
// pad state forwarded to native.
public final class PrefsRendererSettings implements Callback {
    public final SharedPreferences prefs;
    public PrefsRendererSettings(SharedPreferences prefs) { this.prefs = prefs; }
    /**
     * The flag is persisted even when the native call is unavailable, and a missing native library
     * is silently ignored.
     */
    @Override public void onStretchChanged(boolean stretch) {
        prefs.edit().putBoolean("stretch", stretch).apply();
        try { NarutoActivity.nativeSetStretch(stretch); } catch (UnsatisfiedLinkError ignored) {}
    }
    /**
     * The pad state is forwarded unchanged and in order to the native side.
     */
    @Override public void onPadChanged(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger) {
        try { NarutoActivity.nativeSetTouch(buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger); } catch (UnsatisfiedLinkError ignored) {}
    }
}
