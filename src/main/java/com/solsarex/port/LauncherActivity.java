/*
 * Builds the launcher screen entirely in code: a left column with a folder status row, a play or
 * choose-folder button and a licenses link, and a scrollable right column of settings cards whose
 * first selections are read from the "naruto" SharedPreferences file. Clicks and value changes go
 * to separate listener objects, each built with this activity and an integer. The chosen game
 * folder comes from the storage tree picker, is turned into a file path and is saved under
 * gameDirectory, the same key the game activity falls back to when its intent carries no folder.
 * refreshFolderState keeps the status text and button label in step with the permission and that
 * folder, and runs again on resume and after each pick.
 */
package com.solsarex.port;

import app.gamepad.GradientTextLayoutListener;
import app.gamepad.LoadingSpinner;
import app.gamepad.MenuClickListener;
import app.gamepad.ParticleBackgroundView;
import app.gamepad.PreferenceChangeListener;
import app.gamepad.PressScaleTouchListener;
import app.gamepad.SegmentedControl;
import app.gamepad.ToggleSwitch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import np.dcc.protect.EntryPoint;

public class LauncherActivity extends Activity {

    static {
        EntryPoint.stub(7);
    }

    /* Labels por perfil, da menor resolução pra maior. */
    public static final String[] resolutionLabels = {"360p", "540p", "720p", "1080p", "2K", "4K"};
    /**
     * The label arrays are parallel and six entries long, so index i names one profile in both;
     * the saved default index 2 shows as "720p" with "padrão" beneath it.
     */
    public static final String[] qualityLabels = {"+FPS", "leve", "padrão", "nítido", "pesado", "+pesado"};
    /* Tamanho de render e fator de escala de cada perfil. */
    public static final String[] resolutionSizes = {"640x360", "960x544", "1280x720", "960x544", "1280x720", "1280x720"};
    public static final int[] scaleFactors = {1, 1, 1, 2, 2, 3};
    public static final String[] antialiasingLabels = {"Off", "FXAA", "FXAA+"};
    /**
     * These values line up with antialiasingLabels by index, as upscalerValues do with
     * upscalerLabels. The saved antialiasing default index 1 gives "FXAA" and "fxaa".
     */
    public static final String[] antialiasingValues = {"off", "fxaa", "fxaa_hq"};
    public static final String[] upscalerLabels = {"Normal", "FSR", "CAS"};
    public static final String[] upscalerValues = {"bilinear", "fsr", "cas"};
    /**
     * This request code is checked in onActivityResult so that results from other launches are
     * ignored.
     */
    private static final int PICK_FOLDER = 1;
    /**
     * One outline color is shared by every card and by the folder row.
     */
    private static final int CARD_OUTLINE = 0x55FF8A00;

    /**
     * Holds the resolution, antialiasing and upscaler cards, which performance mode disables and
     * fades. The screen card and the toggles card are left out, so the performance switch can
     * still be turned back off.
     */
    public final ArrayList<View> dimmableViews = new ArrayList<>();
    /**
     * Every card made by createCard is added here, including the untitled toggles card.
     */
    public final ArrayList<LinearLayout> cards = new ArrayList<>();
    public SharedPreferences prefs;
    /**
     * Display density is set in onCreate; until then it is 0, and dpToPx returns 0 for every
     * input.
     */
    public float density;

    /**
     * The view fields stay null until onCreate builds them, which is why refreshFolderState checks
     * statusText first.
     */
    public TextView statusText;
    public TextView hintText;
    public TextView actionText;
    public LinearLayout folderRow;
    public LoadingSpinner spinner;

    public static boolean isGameDirectory(String directory) {
        // The result is true only when the folder directly holds a regular file named default.xex.
        // A null path, a missing folder, or a default.xex that is itself a directory all give
        // false.
        return directory != null && new File(directory, "default.xex").isFile();
    }

    /**
     * The walk is depth-first. It is needed because setEnabled on a ViewGroup does not reach its
     * children, so without it the controls inside a card would keep taking touches.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                setEnabledRecursive(group.getChildAt(index), enabled);
            }
        }
    }

    /**
     * When enabled is true, the cards are disabled and faded to 35% opacity; when false, they are
     * re-enabled at full opacity. The animated flag chooses a 250 ms fade or an immediate change,
     * and hintText must already exist before this is called.
     */
    public final void applyPerformanceMode(boolean enabled, boolean animated) {
        for (View view : dimmableViews) {
            setEnabledRecursive(view, !enabled);
            float alpha = enabled ? 0.35f : 1.0f;
            if (animated) {
                view.animate().alpha(alpha).setDuration(250).start();
            } else {
                view.setAlpha(alpha);
            }
        }
        hintText.setText(enabled
                ? "⚡ Modo Desempenho ligado: ele escolhe a resolução e os efeitos sozinho."
                : "⚠ FXAA, FXAA+, FSR e CAS deixam a imagem mais bonita, mas pesam bastante. "
                        + "Se o FPS cair, use Off e Normal.");
    }

    public final LinearLayout createTwoColumnRow(LinearLayout first, LinearLayout second) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A zero width with weight 1 on both children splits the row evenly, with a 7 dp gap taken
        // from the first child. MATCH_PARENT height stretches both cards to the height of the
        // taller one.
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        firstParams.rightMargin = dpToPx(7);
        row.addView(first, firstParams);
        row.addView(second, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dpToPx(7);
        row.setLayoutParams(rowParams);
        return row;
    }

    public final LinearLayout createCard(String title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(10));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x99140406, 0x66200608});
        background.setCornerRadius(dpToPx(16));
        // Math.max keeps the outline at least one pixel thick. At density 0.4, dpToPx(1) rounds to
        // 0, so the stroke would vanish without it.
        background.setStroke(Math.max(1, dpToPx(1)), CARD_OUTLINE);
        card.setBackground(background);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dpToPx(7);
        card.setLayoutParams(cardParams);
        // A null title creates a card with no header, which is how the toggles card is built.
        if (title != null) {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextColor(0xFFFFA726);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            titleView.setPadding(dpToPx(2), 0, 0, dpToPx(5));
            card.addView(titleView);
        }
        cards.add(card);
        return card;
    }

    public final LinearLayout createCardWithView(String title, SegmentedControl child) {
        LinearLayout card = createCard(title);
        // The child fills the card's width beneath the optional title.
        card.addView(child, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return card;
    }

    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This file is also where the game activity looks up gameDirectory when its intent carries
        // no folder.
        prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        density = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        // The particle view is added first, so the frame draws it behind the columns.
        root.addView(new ParticleBackgroundView(this));
        LinearLayout columns = new LinearLayout(this);
        columns.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(12));
        root.addView(columns);

        /* Coluna da esquerda: título, pasta do jogo e o botão de ação. */
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        left.setPadding(0, 0, dpToPx(16), 0);
        // The weights 0.8 and 1.2 on zero-width children give the left column 40% of the width and
        // the settings scroll view 60%.
        columns.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.8f));

        TextView title = new TextView(this);
        title.setText("LAUNCHER");
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        title.setGravity(Gravity.CENTER);
        title.addOnLayoutChangeListener(new GradientTextLayoutListener(title));
        left.addView(title);

        folderRow = new LinearLayout(this);
        folderRow.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        GradientDrawable folderBackground = new GradientDrawable();
        folderBackground.setColor(0x66140406);
        folderBackground.setCornerRadius(dpToPx(12));
        folderBackground.setStroke(Math.max(1, dpToPx(1)), CARD_OUTLINE);
        folderRow.setBackground(folderBackground);
        statusText = new TextView(this);
        statusText.setTextColor(0xDDFFFFFF);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        folderRow.addView(statusText);
        // Tapping anywhere in the row, not only on the text, triggers the folder action.
        folderRow.setOnClickListener(new MenuClickListener(this, 1));
        folderRow.setOnTouchListener(new PressScaleTouchListener());
        LinearLayout.LayoutParams folderParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        folderParams.topMargin = dpToPx(16);
        folderParams.bottomMargin = dpToPx(16);
        left.addView(folderRow, folderParams);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionText = new TextView(this);
        actionText.setTextColor(0xFFFFFFFF);
        actionText.setTypeface(Typeface.DEFAULT_BOLD);
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        actionText.setGravity(Gravity.CENTER);
        actionText.setPadding(0, dpToPx(12), 0, dpToPx(12));
        GradientDrawable actionBackground = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFF8A00, 0xFFE8361B});
        actionBackground.setCornerRadius(dpToPx(24));
        actionText.setBackground(actionBackground);
        actionText.setOnClickListener(new MenuClickListener(this, 0));
        actionText.setOnTouchListener(new PressScaleTouchListener());
        actionRow.addView(actionText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        spinner = new LoadingSpinner(this);
        actionRow.addView(spinner, new LinearLayout.LayoutParams(dpToPx(52), dpToPx(52)));
        left.addView(actionRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView licenses = new TextView(this);
        licenses.setText("Licenças");
        licenses.setTextColor(0xAAFFFFFF);
        licenses.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        licenses.setPaintFlags(licenses.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        licenses.setPadding(dpToPx(8), dpToPx(12), dpToPx(8), dpToPx(8));
        licenses.setOnClickListener(new MenuClickListener(this, 2));
        left.addView(licenses);

        /* Coluna da direita: os cartões de configuração. */
        LinearLayout settings = new LinearLayout(this);
        settings.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(settings);
        columns.addView(scroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.2f));

        // The saved resolution index defaults to 2 ("720p"); the quality labels are passed along
        // as second-line captions for each segment.
        SegmentedControl resolution = new SegmentedControl(this, resolutionLabels, qualityLabels,
                prefs.getInt("menu_resolution_v3", 2));
        resolution.setListener(new PreferenceChangeListener(this, 1));
        LinearLayout resolutionCard = createCardWithView("Resolução", resolution);
        settings.addView(resolutionCard);

        // The screen choice is saved under its own key with default 0, "Original".
        SegmentedControl screen = new SegmentedControl(this, new String[]{"Original", "Esticada"}, null,
                prefs.getInt("menu_screen_v3", 0));
        screen.setListener(new PreferenceChangeListener(this, 2));
        SegmentedControl antialiasing = new SegmentedControl(this, antialiasingLabels, null,
                prefs.getInt("menu_antialiasing", 1));
        antialiasing.setListener(new PreferenceChangeListener(this, 3));
        LinearLayout antialiasingCard = createCardWithView("Antisserrilhamento", antialiasing);
        settings.addView(createTwoColumnRow(createCardWithView("Tela", screen), antialiasingCard));

        SegmentedControl upscaler = new SegmentedControl(this, upscalerLabels, null,
                prefs.getInt("menu_upscaling", 0));
        upscaler.setListener(new PreferenceChangeListener(this, 0));
        LinearLayout upscalerCard = createCardWithView("Upscaler", upscaler);
        // Both switches share this untitled card, so it is left out of dimmableViews and stays
        // usable in performance mode.
        LinearLayout toggles = createCard(null);
        boolean performance = prefs.getBoolean("menu_performance", false);
        ToggleSwitch performanceSwitch = new ToggleSwitch(this, performance);
        performanceSwitch.setListener(new PreferenceChangeListener(this, 0));
        toggles.addView(createToggleRow("Modo Desempenho", performanceSwitch));
        ToggleSwitch statsSwitch = new ToggleSwitch(this, prefs.getBoolean("menu_stats", true));
        statsSwitch.setListener(new PreferenceChangeListener(this, 1));
        toggles.addView(createToggleRow("Estatísticas na tela", statsSwitch));
        settings.addView(createTwoColumnRow(upscalerCard, toggles));

        dimmableViews.add(resolutionCard);
        dimmableViews.add(antialiasingCard);
        dimmableViews.add(upscalerCard);
        hintText = new TextView(this);
        hintText.setTextColor(0xCCFFCC80);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hintText.setPadding(dpToPx(4), 0, dpToPx(4), 0);
        settings.addView(hintText);
        // The switch's saved state is applied without animation, so the screen opens already
        // dimmed when performance mode is on. This has to come after hintText is created and the
        // three cards are registered.
        applyPerformanceMode(performance, false);

        setContentView(root);
        // This runs after setContentView so that the status and button text are filled before the
        // first frame.
        refreshFolderState();
    }

    private LinearLayout createToggleRow(String label, ToggleSwitch toggle) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextColor(0xFFFFA726);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // The label takes all spare width, which pushes the switch to the right edge.
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(toggle);
        return row;
    }

    /** Pede a permissão de "acesso a todos os arquivos" do Android; se já houver, abre o seletor de pasta. */
    public final void requestStorageAccess() {
        // The all-files permission screen is started without a request code, so nothing comes back
        // here. onResume re-checks the permission, and the user taps again to reach the folder
        // picker.
        if (!Environment.isExternalStorageManager()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } else {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
        }
    }

    public final int dpToPx(float dp) {
        // The value is rounded to the nearest pixel; for example, 14 dp at density 2.75 gives
        // 38.5, which rounds to 39.
        return Math.round(dp * density);
    }

    public final void refreshFolderState() {
        // This guard returns early when the views are not built yet, so a call before onCreate
        // finishes does nothing instead of failing.
        if (statusText == null) {
            return;
        }

        String directory = prefs.getString("gameDirectory", null);
        // The checks run in order: missing permission first, then no saved folder, then a folder
        // without default.xex, and finally a valid folder.
        if (!Environment.isExternalStorageManager()) {
            statusText.setText("Toque em ESCOLHER PASTA e permita o acesso aos arquivos.");
        } else if (directory == null) {
            statusText.setText("Escolha a pasta que contém o default.xex do jogo.");
        } else if (!isGameDirectory(directory)) {
            statusText.setText("Sem default.xex em " + directory + " (toque para trocar)");
        } else {
            statusText.setText(directory + "  •  toque para trocar");
        }
        // "JOGAR" appears only when the permission is granted and the saved folder passes
        // isGameDirectory; in every other case the button offers "ESCOLHER PASTA".
        actionText.setText(Environment.isExternalStorageManager() && isGameDirectory(prefs.getString("gameDirectory", null))
                ? "JOGAR" : "ESCOLHER PASTA");
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Coming back from the permission settings screen lands here, so the status reflects a
        // permission the user has just granted.
        refreshFolderState();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and empty results leave the saved folder unchanged.
        if (requestCode != PICK_FOLDER || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }

        /* Converte o URI de árvore pra caminho real de arquivo (/storage/.../jogo). */
        String documentId = DocumentsContract.getTreeDocumentId(data.getData());
        // A tree document id has the form volume:relative path. With no colon, path stays null,
        // nothing is saved and only the status is refreshed.
        int colon = documentId.indexOf(':');
        String path = null;
        if (colon >= 0) {
            String volume = documentId.substring(0, colon);
            String subPath = documentId.substring(colon + 1);
            // The volume name is compared without regard to case. For example,
            // "primary:Games/Naruto" maps to the external storage root plus "/Games/Naruto", and
            // "ABCD-1234:Roms" becomes "/storage/ABCD-1234/Roms".
            String root = volume.equalsIgnoreCase("primary")
                    ? Environment.getExternalStorageDirectory().getAbsolutePath()
                    : "/storage/" + volume;
            // An empty relative part, as in "primary:", means the volume root itself was picked.
            path = subPath.isEmpty() ? root : root + "/" + subPath;
        }
        if (path != null) {
            // The path is saved even if it lacks default.xex; refreshFolderState then reports
            // that, and the button stays on the choose-folder label.
            prefs.edit().putString("gameDirectory", path).apply();
        }
        refreshFolderState();
    }
}
