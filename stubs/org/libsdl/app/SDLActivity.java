package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Arrays;

/**
 * Stand-in for SDL's Java host of the game, which can't be had here. It does the host's part the
 * project relies on and no more: it loads the game's native libraries, shows a black surface under
 * the project's overlays and takes the game's arguments. It runs no game.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    public static boolean mBrokenLibraries;

    protected String[] getArguments() {
        return new String[0];
    }

    protected String[] getLibraries() {
        return new String[]{"main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (String library : getLibraries()) {
                System.loadLibrary(library);
            }
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            // The real host shows an error dialog here and starts nothing.
            mBrokenLibraries = true;
            Log.e(TAG, "Failed to load the libraries", e);
            return;
        }
        FrameLayout surface = new FrameLayout(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
        // The arguments are only logged here, unlike SDL, which passes them to the game's native
        // main function on a thread of its own.
        Log.v(TAG, "Running the game with arguments " + Arrays.toString(getArguments()));
    }
}
