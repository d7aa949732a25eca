package app.gamepad;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Process;

import com.solsarex.port.LauncherActivity;
import com.solsarex.port.NarutoActivity;

/** Starts the game activity, or runs a deferred stats-view layout step. */
public final class LaunchGameRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public LaunchGameRunnable(Object target, int kind) { this.kind = kind; this.target = target; }

    /**
     * The target must be the type its kind expects: LauncherActivity, NarutoActivity, or
     * StatsOverlay.
     */
    @Override public void run() {
        switch (kind) {
            case 0: startGame((LauncherActivity) target); break;
            case 1: ((NarutoActivity) target).positionStatsView(); break;
            default: ((StatsOverlay) target).keepInParent(); break;
        }
    }

    private static void startGame(LauncherActivity activity) {
        // Kill any leftover :game process before launching a new one.
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                if (info.processName.endsWith(":game")) Process.killProcess(info.pid);
            }
        }
        // gameDirectory is passed as stored, or null if it was never set.
        Intent intent = new Intent(activity, NarutoActivity.class);
        intent.putExtra("gameDirectory", activity.prefs.getString("gameDirectory", null));
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // This undoes the disable done before the spinner sped up, so the button works again when
        // returning.
        activity.actionText.setEnabled(true);
    }
}
