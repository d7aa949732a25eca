/*
 * Fetches native stats, passes them to the activity's stats view and reposts itself on the stats
 * handler every 1000 ms.
 */
package app.gamepad;

import com.solsarex.port.NarutoActivity;

/** Polls native frame stats and feeds the overlay. */
public final class StatsPoller implements Runnable {
    public final NarutoActivity activity;
    public StatsPoller(NarutoActivity activity) { this.activity = activity; }
    @Override public void run() {
        float[] values;
        // Without the native library, it returns before reposting, so polling stops.
        try { values = NarutoActivity.nativeStatsValues(); } catch (UnsatisfiedLinkError e) { return; }
        activity.statsView.setValues(values);
        activity.statsHandler.postDelayed(this, 1000);
    }
}
