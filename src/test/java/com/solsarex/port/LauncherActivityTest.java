/*
 * Drives LauncherActivity through its real views with Ui taps and waits, and checks its status
 * texts, the "naruto" preferences it saves, the naruto.ini it writes and the activities it starts.
 * setUp pauses the choreographer, so animations and delayed launches advance only through Ui.wait.
 * open, gameFolder and allFilesAccess are static because NarutoActivityTest reuses them to reach
 * the game screen. Each test sets files, preferences and the all-files app-op, then taps a view or
 * calls refreshFolderState so the launcher reads them again.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.gamepad.LoadingSpinner;
import app.gamepad.ParticleBackgroundView;
import app.gamepad.SegmentedControl;
import app.gamepad.ToggleSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The same preferences file that the launcher and gameFolder write, read back to check what a
     * tap saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Registers a shared storage root, so Environment.getExternalStorageDirectory points
        // somewhere gameFolder can create folders.
        ShadowEnvironment.addExternalDir("sdcard");
        // Time passes only when a test lets it, as on a screen.
        ShadowChoreographer.setPaused(true);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("naruto", Activity.MODE_PRIVATE);
    }

    static LauncherActivity open() {
        // setup() takes the activity to resumed and visible; the 20 ms wait then runs one 16 ms
        // frame step plus 4 ms, so the first frames are drawn.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Ui.wait(20);
        return launcher;
    }

    /** A folder holding default.xex, saved as the launcher's pick. */
    static String gameFolder(String name) throws Exception {
        // mkdirs and createNewFile return false instead of throwing when the folder or file
        // already exists, so calling this twice with one name works.
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        folder.mkdirs();
        new File(folder, "default.xex").createNewFile();
        // commit writes synchronously, so the launcher sees the path the next time it reads the
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("naruto", Activity.MODE_PRIVATE)
                .edit().putString("gameDirectory", folder.getPath()).commit();
        return folder.getPath();
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package; the tests use
     * MODE_ALLOWED and MODE_ERRORED to grant and refuse all-files access.
     */
    static void allFilesAccess(int mode) {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    private List<String> config(LauncherActivity launcher) throws Exception {
        // The launcher writes naruto.ini to its app-specific external files directory;
        // readAllLines throws NoSuchFileException if the file was never written.
        return Files.readAllLines(new File(launcher.getExternalFilesDir(null), "naruto.ini").toPath());
    }

    private List<String> launch() throws Exception {
        // The tap writes the file at once, and the tap's short wait ends long before the delayed
        // game start.
        LauncherActivity launcher = open();
        Ui.tap(launcher.actionText);
        return config(launcher);
    }

    @Test
    public void opensWithEveryPart() {
        LauncherActivity launcher = open();
        View screen = launcher.getWindow().getDecorView();
        // The first TextView in tree order is the title, whose paint carries a shader. With no
        // folder saved and no app-op set, the status asks for a folder, which matches the
        // allowed-access text.
        assertEquals(1, Ui.find(screen, ParticleBackgroundView.class).size());
        TextView title = Ui.find(screen, TextView.class).get(0);
        assertEquals("LAUNCHER", title.getText().toString());
        assertNotNull(title.getPaint().getShader());
        assertTrue(launcher.folderRow.isShown());
        assertEquals("Escolha a pasta que contém o default.xex do jogo.", launcher.statusText.getText().toString());
        // The order of these four controls and two toggles is what the settings test relies on.
        assertEquals(4, Ui.find(screen, SegmentedControl.class).size());
        assertEquals(2, Ui.find(screen, ToggleSwitch.class).size());
        assertEquals("ESCOLHER PASTA", launcher.actionText.getText().toString());
        assertTrue(launcher.spinner.isShown());
        assertTrue(Ui.find(screen, TextView.class).stream().anyMatch(view -> "Licenças".contentEquals(view.getText())));
    }

    @Test
    public void spinnerStopsWhenItLeavesTheScreen() {
        // lastFrameTime reads 0 while the spinner's frame loop is stopped. Detaching the spinner
        // stops the loop, reattaching restarts it, and destroying the activity stops it again.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.wait(20);
        LoadingSpinner spinner = controller.get().spinner;
        ViewGroup parent = (ViewGroup) spinner.getParent();
        parent.removeView(spinner);
        // 50 ms is three 16 ms frames plus 2 ms, enough for a running loop to record a frame time.
        Ui.wait(50);
        assertEquals(0, spinner.lastFrameTime);
        parent.addView(spinner);
        Ui.wait(50);
        assertTrue(spinner.lastFrameTime > 0);

        controller.pause().stop().destroy();
        Ui.wait(50);
        assertEquals(0, spinner.lastFrameTime);
    }

    @Test
    public void choosingTheFolderAsksForAccessThenSavesThePickedPath() throws Exception {
        // With access refused, tapping the folder row opens this package's all-files settings
        // screen instead of the picker.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        LauncherActivity launcher = open();
        Ui.tap(launcher.folderRow);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.solsarex.port", settings.getData().toString());

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        Ui.tap(launcher.folderRow);
        // Once access is allowed, the same tap starts the tree picker for a result.
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // gameFolder also saves the path, so the preferences are cleared to show that the picker
        // result alone saves it.
        String folder = gameFolder("Games/Jogo");
        prefs.edit().clear().commit();
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/Jogo")));
        assertEquals(folder, prefs.getString("gameDirectory", null));
        assertEquals(folder + "  •  toque para trocar", launcher.statusText.getText().toString());
        assertEquals("JOGAR", launcher.actionText.getText().toString());
    }

    @Test
    public void statusRowTellsEachOfTheFourStates() throws Exception {
        LauncherActivity launcher = open();
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        // refreshFolderState reads the app-op and the preferences again without reopening the
        // activity.
        launcher.refreshFolderState();
        assertEquals("Toque em ESCOLHER PASTA e permita o acesso aos arquivos.", launcher.statusText.getText().toString());
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        launcher.refreshFolderState();
        assertEquals("Escolha a pasta que contém o default.xex do jogo.", launcher.statusText.getText().toString());
        // /nada holds no default.xex, so the status names the path and the action stays ESCOLHER
        // PASTA.
        prefs.edit().putString("gameDirectory", "/nada").commit();
        launcher.refreshFolderState();
        assertEquals("Sem default.xex em /nada (toque para trocar)", launcher.statusText.getText().toString());
        assertEquals("ESCOLHER PASTA", launcher.actionText.getText().toString());
        String folder = gameFolder("Jogo");
        launcher.refreshFolderState();
        assertEquals(folder + "  •  toque para trocar", launcher.statusText.getText().toString());
        assertEquals("JOGAR", launcher.actionText.getText().toString());
    }

    @Test
    public void pickerResultsThatSaveNothingOrAnotherVolume() {
        LauncherActivity launcher = open();
        // Access counts as allowed when no app-op is set, so this tap starts the picker.
        Ui.tap(launcher.folderRow);
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-ABCD:Games"));
        // A cancelled result saves nothing, even with a valid URI.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_CANCELED, picked);
        assertNull(prefs.getString("gameDirectory", null));
        // A document id with no colon gives no volume, so nothing is saved.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "semvolume")));
        assertNull(prefs.getString("gameDirectory", null));
        // A volume other than primary, such as 1234-ABCD:Games, maps to /storage/1234-ABCD/Games,
        // and that path is saved even though no default.xex is there.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals("/storage/1234-ABCD/Games", prefs.getString("gameDirectory", null));
        assertEquals("Sem default.xex em /storage/1234-ABCD/Games (toque para trocar)", launcher.statusText.getText().toString());
    }

    @Test
    public void settingsSaveTheirPreferencesAndPerformanceModeDimsTheManualCards() {
        LauncherActivity launcher = open();
        View screen = launcher.getWindow().getDecorView();
        List<SegmentedControl> controls = Ui.find(screen, SegmentedControl.class);
        // The keys are listed in the same order as the four controls appear on screen.
        String[] keys = {"menu_resolution_v3", "menu_screen_v3", "menu_antialiasing", "menu_upscaling"};
        for (int index = 0; index < keys.length; index++) {
            SegmentedControl control = controls.get(index);
            // A tap one pixel from the right edge selects the last segment, so each key must hold
            // labels.length - 1; the key is passed as the assertion message.
            Ui.tap(control, control.getWidth() - 1, control.getHeight() / 2f);
            assertEquals(keys[index], control.labels.length - 1, prefs.getInt(keys[index], -1));
        }
        List<ToggleSwitch> toggles = Ui.find(screen, ToggleSwitch.class);
        // The second toggle is statistics, and one tap stores menu_stats as false.
        Ui.tap(toggles.get(1));
        assertFalse(prefs.getBoolean("menu_stats", true));

        // The first toggle is performance mode; 300 ms lets the dimming animation finish before
        // alpha is read.
        Ui.tap(toggles.get(0));
        Ui.wait(300);
        assertTrue(prefs.getBoolean("menu_performance", false));
        assertEquals(3, launcher.dimmableViews.size());
        for (View card : launcher.dimmableViews) {
            assertFalse(card.isEnabled());
            assertEquals(0.35f, card.getAlpha(), 0.001f);
        }
        assertTrue(launcher.hintText.getText().toString().startsWith("⚡ Modo Desempenho ligado"));
        // Turning the mode off enables the cards again at full alpha, and the hint switches to the
        // warning text.
        Ui.tap(toggles.get(0));
        Ui.wait(300);
        assertTrue(launcher.dimmableViews.get(0).isEnabled());
        assertEquals(1f, launcher.dimmableViews.get(0).getAlpha(), 0.001f);
        assertTrue(launcher.hintText.getText().toString().startsWith("⚠"));
    }

    @Test
    public void opensWithSavedPerformanceModeDimmed() {
        prefs.edit().putBoolean("menu_performance", true).commit();
        LauncherActivity launcher = open();
        // With the mode already saved, the card is at 0.35 within the 20 ms open, and the disabled
        // resolution control ignores a tap, so its key stays unset.
        SegmentedControl resolution = Ui.find(launcher.dimmableViews.get(0), SegmentedControl.class).get(0);
        assertFalse(resolution.isEnabled());
        assertEquals(0.35f, launcher.dimmableViews.get(0).getAlpha(), 0.001f);
        Ui.tap(resolution, 1, 1);
        assertEquals(-1, prefs.getInt("menu_resolution_v3", -1));
    }

    @Test
    public void playWritesTheConfigAndStartsTheGame() throws Exception {
        String folder = gameFolder("Jogo");
        // Screen choice 1 is expected to come out as stretch = 1 in the config and also to be
        // saved as the stretch preference.
        prefs.edit().putInt("menu_screen_v3", 1).commit();
        // Only the process named with the :game suffix is expected to be killed before the game
        // starts; the launcher's own process stays alive.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.solsarex.port:game", 4242, null);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.solsarex.port", 4343, null);
        LauncherActivity launcher = open();
        shadowOf(launcher.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(game, other));

        Ui.tap(launcher.actionText);
        // Ten lines in a fixed order: folder, stretch, performance mode, the render settings, then
        // stats.
        assertEquals(Arrays.asList("game_directory = " + folder, "stretch = 1", "performance_mode = 0",
                "render_size = 1280x720", "resolution_scale = 1", "shading_rate = off", "shadow_blur = 1",
                "antialiasing = fxaa", "upscaling = bilinear", "show_stats = 1"), config(launcher));
        assertTrue(prefs.getBoolean("stretch", false));
        // While the launch is pending, the action is disabled and nothing has started, yet after
        // about 400 ms the spinner's sweep has grown past its resting 18.
        assertFalse(launcher.actionText.isEnabled());
        Ui.wait(400);
        assertTrue(launcher.spinner.sweep > 18f);
        assertNull(shadowOf(launcher).getNextStartedActivity());

        Ui.wait(400);
        // By about 800 ms the game activity has started with the folder as an extra, and the
        // spinner and the action are reset.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NarutoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(folder, started.getStringExtra("gameDirectory"));
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(ShadowProcess.wasKilled(4343));
        assertEquals(18f, launcher.spinner.sweep, 0f);
        assertTrue(launcher.actionText.isEnabled());
    }

    @Test
    public void playKeepsOtherLinesOfAnExistingConfig() throws Exception {
        gameFolder("Jogo");
        File config = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "naruto.ini");
        // The existing lines are a comment, an unknown key, a stretch line and a line with an
        // empty key.
        Files.write(config.toPath(), "# comentário\nvolume = 7\nstretch = 1\n=solto\n".getBytes(StandardCharsets.UTF_8));
        List<String> lines = launch();
        // Lines the launcher doesn't own keep their order at the top, the keyless one included.
        // The old stretch line is dropped and the ten written lines follow, so stretch sits at
        // index 4 and the total is 3 + 10 = 13.
        assertEquals(Arrays.asList("# comentário", "volume = 7", "=solto"), lines.subList(0, 3));
        assertEquals("stretch = 0", lines.get(4));
        assertEquals(13, lines.size());
    }

    @Test
    public void performanceModeWritesItsFixedValues() throws Exception {
        gameFolder("Jogo");
        prefs.edit().putBoolean("menu_performance", true).putInt("menu_resolution_v3", 5)
                .putInt("menu_antialiasing", 2).putInt("menu_upscaling", 1).putBoolean("menu_stats", false).commit();
        // subList(2, 10) skips game_directory and stretch and takes the eight lines this mode
        // sets; show_stats = 0 follows menu_stats being false.
        assertEquals(Arrays.asList("performance_mode = 1", "render_size = 960x544", "resolution_scale = 1",
                "shading_rate = 2x2", "shadow_blur = 0", "antialiasing = off", "upscaling = bilinear", "show_stats = 0"),
                launch().subList(2, 10));
    }

    @Test
    public void outOfRangeSettingsAreClamped() throws Exception {
        gameFolder("Jogo");
        // 9, -3 and 7 lie outside the controls' ranges. The expected lines show them clamped:
        // resolution to 1280x720 at scale 3, antialiasing to off, upscaling to cas.
        prefs.edit().putInt("menu_resolution_v3", 9).putInt("menu_antialiasing", -3).putInt("menu_upscaling", 7).commit();
        List<String> lines = launch();
        assertEquals(Arrays.asList("render_size = 1280x720", "resolution_scale = 3"), lines.subList(3, 5));
        assertEquals(Arrays.asList("antialiasing = off", "upscaling = cas"), lines.subList(7, 9));
    }

    @Test
    public void playWithoutAccessOrDefaultXexAsksForAccessInstead() throws Exception {
        prefs.edit().putString("gameDirectory", Environment.getExternalStorageDirectory().getPath()).commit();
        LauncherActivity launcher = open();
        // The storage root holds no default.xex, so the action opens the tree picker instead of
        // starting a game.
        Ui.tap(launcher.actionText);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(launcher).getNextStartedActivity().getAction());

        gameFolder("Jogo");
        // Now the folder is valid but access is refused, so the tap goes to the settings screen.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        Ui.tap(launcher.actionText);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(launcher).getNextStartedActivity().getAction());
        // Even after a full second no game starts and no naruto.ini exists.
        Ui.wait(1000);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(new File(launcher.getExternalFilesDir(null), "naruto.ini").exists());
    }

    @Test
    public void licencesLinkShowsTheLicencesFile() {
        LauncherActivity launcher = open();
        // The link is found by its visible text; get throws if no such view exists.
        TextView link = Ui.find(launcher.getWindow().getDecorView(), TextView.class).stream()
                .filter(view -> "Licenças".contentEquals(view.getText())).findFirst().get();
        Ui.tap(link);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's TextViews are searched for the one holding the licence text, which must
        // name both SDL2 and FFmpeg.
        String text = Ui.find(dialog.getWindow().getDecorView(), TextView.class).stream()
                .map(view -> view.getText().toString()).filter(shown -> shown.contains("SDL2")).findFirst().get();
        assertTrue(text.contains("FFmpeg"));
    }
}
