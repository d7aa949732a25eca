package com.solsarex.port;

import app.gamepad.GamepadView;
import app.gamepad.LaunchGameRunnable;
import app.gamepad.PrefsRendererSettings;
import app.gamepad.StatsOverlay;
import app.gamepad.StatsPoller;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.libsdl.app.SDLActivity;

public class NarutoActivity extends SDLActivity {
    public static native void nativeSetTouch(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger);
    /* Default Activity for Naruto */
    /* Preferences key for the stretch option. */
    private static final String KEY_STRETCH = "stretch";

    /* Retorna a pasta escolhida no launcher (ou nenhum argumento). */
    @Override
    public String[] getArguments() {
        // A folder passed in the intent wins over the one saved by the launcher. If neither
        // exists, the game starts with no arguments.
        String directory = getIntent().getStringExtra("gameDirectory");
        if (directory == null) {
            directory = getSharedPreferences("naruto", MODE_PRIVATE)
                    .getString("gameDirectory", null);
        }
        return directory != null ? new String[]{directory} : new String[0];
    }

    @Override
    public String[] getLibraries() {
        /* libffmpeg is optional: if it fails to load, go on without it. */
        try {
            // This is loaded before SDL loads "main".
            System.loadLibrary("ffmpeg");
        } catch (UnsatisfiedLinkError ignored) {
        }
        return new String[]{"main"};
    }
    /** Overlay de estatísticas; atualizado pelo statsUpdater no statsHandler. */
    public StatsOverlay statsView;
    public final Handler statsHandler = new Handler(Looper.getMainLooper());
    private final Runnable statsUpdater = new StatsPoller(this);
 
    public static native float[] nativeStatsValues();
    public static native void nativeSetStretch(boolean enabled);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With broken libraries, nothing below runs, so no native call is made and the stats
        // poller is never posted.
        if (SDLActivity.mBrokenLibraries){
            return;
        }

        /* On-screen gamepad over the SDL surface. */
        SharedPreferences prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        boolean stretch = prefs.getBoolean(KEY_STRETCH, false);
        // A missing native symbol must not abort startup. The gamepad still receives the stretch
        // flag.
        try {
            nativeSetStretch(stretch);
        } catch (UnsatisfiedLinkError ignored) {
        }
        GamepadView gamepad = new GamepadView(this, new PrefsRendererSettings(prefs), stretch);
        // The gamepad is added before the stats overlay, so the overlay is drawn above it.
        addContentView(gamepad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        statsView = new StatsOverlay(this, prefs);
        statsView.setVisibility(View.INVISIBLE);
        // Sizes in dp are scaled by density. Collapsed is 74x30 and full is 230x100, so at density 3
        // the full overlay is 690x300 px.
        addContentView(statsView, new FrameLayout.LayoutParams(
                Math.round((statsView.collapsed ? 74 : 230) * statsView.density),
                Math.round((statsView.collapsed ? 30 : 100) * statsView.density),
                Gravity.TOP | Gravity.START));
        /* Position the overlay once the view has been measured */
        statsView.post(new LaunchGameRunnable(this, 1));
        // The first poll runs one second after creation. onDestroy removes it so that no update
        // runs after the activity is gone.
        statsHandler.postDelayed(statsUpdater, 1000);
    }

    public void positionStatsView() {
        ViewGroup parent = (ViewGroup) statsView.getParent();
        /* Default: centered horizontally, at 1/6 of the height. */
        statsView.setX((parent.getWidth() - statsView.getWidth()) / 2.0f);
        statsView.setY(parent.getHeight() / 6.0f);
        /* The saved position wins over the default */
        // -1 means "never saved". Both coordinates must be saved for the stored position to be
        // used.
        float savedX = statsView.prefs.getFloat("stats_x", -1.0f);
        float savedY = statsView.prefs.getFloat("stats_y", -1.0f);
        if (savedX >= 0.0f && savedY >= 0.0f) {
            statsView.setX(savedX);
            statsView.setY(savedY);
            statsView.keepInParent();
        }
    }

    @Override
    public void onDestroy() {
        statsHandler.removeCallbacks(statsUpdater);
        super.onDestroy();
    }

}
