/*
 * Saves settings choices to shared preferences with one key per kind. For toggles, kind 0 is
 * performance and any other kind is stats; for segmented choices, kinds 1, 2 and 3 are resolution,
 * screen and antialiasing, and any other kind is upscaling. These keys are the ones
 * MenuClickListener reads when launching.
 */
package app.gamepad;

import com.solsarex.port.LauncherActivity;

/** Writes each settings toggle/segmented choice into menu_* prefs keys. */
public final class PreferenceChangeListener implements OnToggleListener, OnIntChangedListener {
    public final int kind;
    public final LauncherActivity activity;

    public PreferenceChangeListener(LauncherActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override public void onToggled(boolean isOn) {
        switch (kind) {
            case 0:
                activity.prefs.edit().putBoolean("menu_performance", isOn).apply();
                // Performance also makes the activity apply the mode immediately; apply() saves in
                // the background.
                activity.applyPerformanceMode(isOn, true); break;
            default:
                activity.prefs.edit().putBoolean("menu_stats", isOn).apply(); break;
        }
    }
    @Override public void onIntChanged(int index) {
        switch (kind) {
            case 1: activity.prefs.edit().putInt("menu_resolution_v3", index).apply(); break;
            case 2: activity.prefs.edit().putInt("menu_screen_v3", index).apply(); break;
            case 3: activity.prefs.edit().putInt("menu_antialiasing", index).apply(); break;
            default: activity.prefs.edit().putInt("menu_upscaling", index).apply(); break;
        }
    }
}
