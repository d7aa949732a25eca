/*
 * Handles launcher taps, chosen by kind. Kind 0 checks for all-files access and a valid saved game
 * directory, falling back to the storage request if either is missing. Otherwise it builds
 * renderer settings from saved preferences, merges them into an ini file in the app's external
 * files directory, disables the button and plays the spinner acceleration, whose end runs
 * LaunchGameRunnable. Kind 1 only requests storage access, and any other kind shows the bundled
 * license text in a scrolling dialog. The ini write finishes on this thread before the animation
 * starts, so the file is complete before the launch runnable can run.
 */
package app.gamepad;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsarex.port.LauncherActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Launcher button taps: start the game, request storage access, show licenses. */
public final class MenuClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 launches, 1 requests storage, any other value shows
     * licenses.
     */
    public final int kind;
    public final LauncherActivity activity;

    public MenuClickListener(LauncherActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override public void onClick(View view) {
        switch (kind) {
            case 0:
                // Without storage access or a valid game directory, ask for access instead.
                if (Environment.isExternalStorageManager() && LauncherActivity.isGameDirectory(activity.prefs.getString("gameDirectory", null))) {
                    // Keeps the saved index within 0..5 before it indexes resolutionSizes and
                    // scaleFactors; for example, a stored 7 becomes 5 and a stored -1 becomes 0.
                    int resolution = Math.max(0, Math.min(5, activity.prefs.getInt("menu_resolution_v3", 2)));
                    // Any nonzero screen choice means stretch; the same flag is saved again under
                    // the plain "stretch" key below.
                    boolean stretch = activity.prefs.getInt("menu_screen_v3", 0) != 0;
                    boolean performance = activity.prefs.getBoolean("menu_performance", false);
                    // LinkedHashMap keeps insertion order, so the keys reach the ini file in
                    // exactly the order they are put here.
                    Map<String, String> entries = new LinkedHashMap<>();
                    entries.put("game_directory", activity.prefs.getString("gameDirectory", null));
                    entries.put("stretch", stretch ? "1" : "0");
                    entries.put("performance_mode", performance ? "1" : "0");
                    // Performance mode writes fixed values and ignores the saved resolution,
                    // antialiasing and upscaling choices.
                    if (performance) {
                        entries.put("render_size", "960x544"); entries.put("resolution_scale", "1");
                        entries.put("shading_rate", "2x2"); entries.put("shadow_blur", "0");
                        entries.put("antialiasing", "off"); entries.put("upscaling", "bilinear");
                    } else {
                        entries.put("render_size", LauncherActivity.resolutionSizes[resolution]);
                        entries.put("resolution_scale", String.valueOf(LauncherActivity.scaleFactors[resolution]));
                        entries.put("shading_rate", "off"); entries.put("shadow_blur", "1");
                        // Antialiasing and upscaling indices are clamped into 0..2, the same way
                        // as resolution.
                        entries.put("antialiasing", LauncherActivity.antialiasingValues[Math.max(0, Math.min(2, activity.prefs.getInt("menu_antialiasing", 1)))]);
                        entries.put("upscaling", LauncherActivity.upscalerValues[Math.max(0, Math.min(2, activity.prefs.getInt("menu_upscaling", 0)))]);
                    }
                    entries.put("show_stats", activity.prefs.getBoolean("menu_stats", true) ? "1" : "0");
                    // commit() writes synchronously, so the stretch flag is stored before the game
                    // activity is started.
                    activity.prefs.edit().putBoolean("stretch", stretch).commit();
                    File externalFilesDir = activity.getExternalFilesDir(null);
                    if (externalFilesDir != null) {
                        // Keep unrelated lines of an existing naruto.ini, replace the keys written here.
                        File config = new File(externalFilesDir, "naruto.ini");
                        // Holds the old lines that are kept; it stays empty when there is no file
                        // yet, so only the new keys get written.
                        ArrayList<String> lines = new ArrayList<>();
                        if (config.isFile()) {
                            try (BufferedReader reader = new BufferedReader(new FileReader(config))) {
                                String line; while ((line = reader.readLine()) != null) {
                                    // A key is the trimmed text before the first '='; a line with
                                    // no '=' or starting with '=' has no key and is kept. For
                                    // example, " render_size =1280x720" yields "render_size" and
                                    // is dropped because it is rewritten below.
                                    int equals = line.indexOf('='); String key = equals > 0 ? line.substring(0, equals).trim() : null;
                                    if (key == null || !entries.containsKey(key)) lines.add(line);
                                }
                            } catch (IOException ignored) { lines.clear(); }
                        }
                        // New values are appended after the kept lines in "key = value" form.
                        for (Map.Entry<String, String> entry : entries.entrySet()) lines.add(entry.getKey() + " = " + entry.getValue());
                        // FileWriter truncates the file before writing; a write failure is ignored
                        // and the launch still goes ahead.
                        try (Writer out = new FileWriter(config)) { for (String line : lines) { out.write(line); out.write('\n'); } }
                        catch (IOException ignored) {}
                    }
                    // Disabling the button blocks a second launch while the spinner speeds up.
                    activity.actionText.setEnabled(false);
                    // Kind 0 makes the runnable end any leftover game process, start the game
                    // activity and re-enable the button.
                    LaunchGameRunnable startGame = new LaunchGameRunnable(activity, 0);
                    // The spinner's sweep grows from 18 to 1440 over 700 ms. The game starts only
                    // when the animation ends.
                    ValueAnimator animator = ValueAnimator.ofFloat(18f, 1440f);
                    animator.setDuration(700);
                    // The sweep starts slowly and speeds up toward the end of the 700 ms.
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.addUpdateListener(new SpinnerUpdater(activity.spinner, 1));
                    animator.addListener(new SpinnerEndListener(activity.spinner, startGame));
                    animator.start();
                } else {
                    activity.requestStorageAccess();
                }
                break;
            case 1:
                // Goes straight to the storage request with no checks.
                activity.requestStorageAccess(); break;
            default:
                // A missing or unreadable licenses.txt asset leaves the text empty, so the dialog
                // still opens, just blank.
                String text = ""; try (InputStream in = activity.getAssets().open("licenses.txt")) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); } catch (IOException ignored) {}
                TextView licenses = new TextView(activity); licenses.setText(text); licenses.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                licenses.setTextColor(0xDDFFFFFF); licenses.setTypeface(Typeface.MONOSPACE);
                // Padding is 16 dp horizontally and 8 dp vertically, converted with the activity's
                // dpToPx.
                licenses.setPadding(activity.dpToPx(16), activity.dpToPx(8), activity.dpToPx(16), activity.dpToPx(8));
                ScrollView scrollView = new ScrollView(activity); scrollView.addView(licenses);
                // The positive button has no listener, so tapping it only dismisses the dialog.
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Licenças de código aberto").setView(scrollView).setPositiveButton("Fechar", null).show();
                break;
        }
    }
}
